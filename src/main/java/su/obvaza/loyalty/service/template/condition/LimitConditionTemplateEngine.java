/*
 * Spring service that gives ConditionTemplateEngineBase the limit template store. The qualifier
 * picks the limitConditionTemplateServiceMongo bean out of the several ConditionTemplateService
 * beans, and the setter lets a caller swap it.
 */
package su.obvaza.loyalty.service.template.condition;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import su.obvaza.loyalty.service.ConditionTemplateService;

@Service
public class LimitConditionTemplateEngine extends ConditionTemplateEngineBase {

  @Autowired
  @Qualifier("limitConditionTemplateServiceMongo")
  private ConditionTemplateService conditionTemplateService;

  @Override
  public ConditionTemplateService getConditionTemplateService() {
    return conditionTemplateService;
  }

  public void setConditionTemplateService(ConditionTemplateService conditionTemplateService) {
    this.conditionTemplateService = conditionTemplateService;
  }

}
