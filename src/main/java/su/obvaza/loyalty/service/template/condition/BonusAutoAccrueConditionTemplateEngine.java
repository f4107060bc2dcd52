/*
 * Connects the condition template engine base to the MongoDB-backed bonus auto accrue condition
 * template service, picked by bean name.
 */
package su.obvaza.loyalty.service.template.condition;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import su.obvaza.loyalty.service.ConditionTemplateService;

@Service
public class BonusAutoAccrueConditionTemplateEngine extends ConditionTemplateEngineBase {

    /**
     * Several ConditionTemplateService beans exist, so the qualifier names the bonus auto accrue
     * Mongo service's default bean name.
     */
    @Autowired
    @Qualifier("bonusAutoAccrueConditionTemplateServiceMongo")
    private ConditionTemplateService conditionTemplateService;

    @Override
    public ConditionTemplateService getConditionTemplateService() {
        return this.conditionTemplateService;
    }

    /**
     * Replaces the field-injected service; getConditionTemplateService returns whatever was set
     * last.
     */
    public void setConditionTemplateService(ConditionTemplateService conditionTemplateService) {
        this.conditionTemplateService = conditionTemplateService;
    }
}
