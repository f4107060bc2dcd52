/*
 * Holds result templates in a plain HashMap keyed by template id and seeds it with one
 * bonus-accrual template for check objects. init must run before any other method, because until
 * then the map field is null and every accessor would throw NullPointerException. The filtering
 * readers build a new map on each call. getAllTemplates returns the live map itself, so a caller's
 * changes reach the stored templates.
 */
package su.obvaza.loyalty.service.template.result;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import su.obvaza.loyalty.domain.CampaignObjectType;
import su.obvaza.loyalty.domain.CampaignResult;
import su.obvaza.loyalty.domain.DiscountRate;
import su.obvaza.loyalty.domain.template.ResultTemplate;
import su.obvaza.loyalty.domain.template.TemplateVariable;
import su.obvaza.loyalty.domain.template.VariableType;
import su.obvaza.loyalty.service.ResultTemplateService;

/**
 * сервис для работы с шаблонами результатов в памяти
 */
public class BonusAutoAccrueResultTemplateServiceImpl implements ResultTemplateService {

  private static final Logger log = LoggerFactory.getLogger(BonusAutoAccrueResultTemplateServiceImpl.class);

  /**
   * Created only by init. Its keys are always each template's own getId value.
   */
  private Map<String, ResultTemplate> templates;

    public void init() {
        templates = new HashMap<>();
        initBasic();
  }

  private void initBasic() {

    String templateName = "Начислить бонусные баллы на карту";

    // Начисление бонусных баллов при автоматическом начислении
    ResultTemplateBuilder builder = ResultTemplateBuilder.getInstance("149", templateName, CampaignObjectType.CHECK).withActive(true);
    // The expression ${sumValue} refers to the DOUBLE variable declared below. The same name is
    // shown as live text after the static sentence.
    builder.withResultType(CampaignResult.ResultType.IMPACT).withRateType(DiscountRate.RateType.SUM);
    builder.withExpression("${sumValue}");

    StringBuilder description = new StringBuilder();
    description.append("На карту будут начислены бонусные баллы при срабатывании акции и запуске периодических начислений");
    builder.withDescription(description.toString());

    builder.addVariable("sumValue", new TemplateVariable(VariableType.DOUBLE));

    builder.addStaticText("На карту покупателя будут начислены бонусные баллы в размере");
    builder.addLiveTextItem("sumValue");
    builder.addTags(ResultTemplate.ResultTemplateTag.SUMM);
    addTemplate(builder.build());
  }

  @Override
  public Map<String, ResultTemplate> getTemplates() {
    // A fresh map is built on every call, so filtering never alters the stored templates.
    HashMap<String, ResultTemplate> activeTemplates = new HashMap<>();
    for (ResultTemplate template : templates.values()) {
      if (template.isActive()) {
        activeTemplates.put(template.getId(), template);
      }
    }
    return activeTemplates;
  }

  @Override
  public Map<String, ResultTemplate> getAllTemplates() {
    return templates;
  }

  @Override
  public ResultTemplate getTemplate(String id) {
    return templates.get(id);
  }

  @Override
  public ResultTemplate save(ResultTemplate template) {
    // HashMap.put returns the template previously held under that id, or null for a new id, not
    // the argument. An existing entry is replaced without the duplicate check that addTemplate
    // makes.
    return templates.put(template.getId(), template);
  }

  @Override
  public void remove(ResultTemplate template) {
    templates.remove(template.getId());
  }

  private void addTemplate(ResultTemplate template) {
    // Used only while seeding. A repeated id is logged with both the old and new versions and
    // aborts init with a RuntimeException instead of overwriting.
    if (!templates.keySet().contains(template.getId())) {
      templates.put(template.getId(), template);
    } else {
      log.error("Duplicate result template old: {}", templates.get(template.getId()));
      log.error("Duplicate result template new: {}", template);
      throw new RuntimeException("Duplicate result template ids");
    }
  }

  @Override
  public String getMaxId() {
    return null;
  }

  @Override
  public Map<String, ResultTemplate> getCompositeTemplates() {
    HashMap<String, ResultTemplate> compositeTemplates = new HashMap<>();
    for (ResultTemplate template : templates.values()) {
      // Keeps active templates whose result type is anything other than KIT_OBJECT. A template
      // with a null result type also passes.
      if (template.isActive() && template.getResultType() != CampaignResult.ResultType.KIT_OBJECT) {
        compositeTemplates.put(template.getId(), template);
      }
    }
    return compositeTemplates;
  }
}
