/*
 * Spring service that gives ConditionTemplateEngineBase its message template store. With no
 * qualifier, Spring chooses among the ConditionTemplateService beans by the field name
 * messageConditionTemplateServiceMongo, so renaming the field changes which bean is injected.
 */
package su.obvaza.loyalty.service.template.condition;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import su.obvaza.loyalty.service.ConditionTemplateService;

@Service
public class MessageConditionTemplateEngine extends ConditionTemplateEngineBase {

  @Autowired
  private ConditionTemplateService messageConditionTemplateServiceMongo;

  @Override
  public ConditionTemplateService getConditionTemplateService() {
    return messageConditionTemplateServiceMongo;
  }

  /**
   * Replaces the injected store.
   */
  public void setConditionTemplateService(ConditionTemplateService conditionTemplateService) {
    this.messageConditionTemplateServiceMongo = conditionTemplateService;
  }

}
