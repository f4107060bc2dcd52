/*
 * Spring service that ties the result-template engine behaviour of ResultTemplateEngineBase to the
 * auto-accrue bonus template store. The constructor picks the
 * bonusAutoAccrueResultTemplateServiceMongo bean by name, and getResultTemplateService hands that
 * same instance out unchanged.
 */
package su.obvaza.loyalty.service.template.result;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import su.obvaza.loyalty.service.ResultTemplateService;

/**
 * Движок шаблонов результатов
 */

@Service
public class BonusAutoAccrueResultTemplateEngine extends ResultTemplateEngineBase {
    private final ResultTemplateService resultTemplateService;

    @Override
    public ResultTemplateService getResultTemplateService() {
        return resultTemplateService;
    }

    public BonusAutoAccrueResultTemplateEngine(@Qualifier("bonusAutoAccrueResultTemplateServiceMongo") ResultTemplateService resultTemplateService) {
        this.resultTemplateService = resultTemplateService;
    }
}
