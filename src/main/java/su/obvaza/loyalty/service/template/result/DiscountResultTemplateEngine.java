/*
 * Provides the result template service for discount results through its getResultTemplateService
 * override. It takes the bean named discountResultTemplateServiceMongo by constructor injection
 * and holds it unchanged.
 */
package su.obvaza.loyalty.service.template.result;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import su.obvaza.loyalty.service.ResultTemplateService;

@Service
public class DiscountResultTemplateEngine extends ResultTemplateEngineBase {

    private final ResultTemplateService resultTemplateService;

    /**
     * The qualifier picks the implementation by bean name when several ResultTemplateService beans
     * exist.
     */
    public DiscountResultTemplateEngine(@Qualifier("discountResultTemplateServiceMongo")
                                        ResultTemplateService resultTemplateService) {
        this.resultTemplateService = resultTemplateService;
    }

    @Override
    public ResultTemplateService getResultTemplateService() {
        return resultTemplateService;
    }

}
