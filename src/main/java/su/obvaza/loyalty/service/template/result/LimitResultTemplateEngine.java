/*
 * Supplies the base result template engine with the Mongo-backed limit template service rather
 * than any other ResultTemplateService bean.
 */
package su.obvaza.loyalty.service.template.result;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import su.obvaza.loyalty.service.ResultTemplateService;

@Service
public class LimitResultTemplateEngine extends ResultTemplateEngineBase {
    private final ResultTemplateService resultTemplateService;

    /**
     * The qualifier matches Spring's default bean name for LimitResultTemplateServiceMongo.
     */
    public LimitResultTemplateEngine( @Qualifier("limitResultTemplateServiceMongo") ResultTemplateService resultTemplateService ) {
        this.resultTemplateService = resultTemplateService;
    }

    @Override
    public ResultTemplateService getResultTemplateService() {
        return resultTemplateService;
    }
}
