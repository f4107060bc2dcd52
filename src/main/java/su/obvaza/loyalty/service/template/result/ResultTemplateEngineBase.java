/*
 * Builds a discount campaign from a result template and user inputs, and lists or looks up
 * templates through a ResultTemplateService that each subclass supplies via
 * getResultTemplateService. The fill path validates the inputs and builds one result whose kind
 * depends on the template's result type. It converts the result's parts through
 * ResultTemplateUtils, using the same inputs and template variables, attaches conditions and adds
 * the result to a new DiscountCampaign. getFilledName separately joins the template's live text
 * into a display name. No state is kept between calls, and every lookup goes back to the service.
 */
package su.obvaza.loyalty.service.template.result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import su.obvaza.loyalty.domain.Campaign;
import su.obvaza.loyalty.domain.CampaignResult;
import su.obvaza.loyalty.domain.CampaignResultCoupon;
import su.obvaza.loyalty.domain.CampaignResultImpact;
import su.obvaza.loyalty.domain.CampaignResultKitObject;
import su.obvaza.loyalty.domain.Counter;
import su.obvaza.loyalty.domain.DiscountCampaign;
import su.obvaza.loyalty.domain.DiscountRate;
import su.obvaza.loyalty.domain.DiscountRateCalculatedPercent;
import su.obvaza.loyalty.domain.DiscountRateIndex;
import su.obvaza.loyalty.domain.DiscountRatePercent;
import su.obvaza.loyalty.domain.DiscountRatePrice;
import su.obvaza.loyalty.domain.DiscountRateSum;
import su.obvaza.loyalty.domain.template.ResultTemplate;
import su.obvaza.loyalty.domain.template.TemplateVariable;
import su.obvaza.loyalty.domain.template.VariableType;
import su.obvaza.loyalty.service.ResultTemplateEngine;
import su.obvaza.loyalty.service.ResultTemplateService;
import su.obvaza.loyalty.service.exeptions.ClientException;
import su.obvaza.loyalty.service.impl.ValidationService;
import su.obvaza.loyalty.service.misc.TemplateStringFiller;

public abstract class ResultTemplateEngineBase implements ResultTemplateEngine {

  private static final Logger log = LoggerFactory.getLogger(ResultTemplateEngineBase.class);

  public abstract ResultTemplateService getResultTemplateService();

  @Override
  public List<ResultTemplate> getActiveTemplates() {
    // The service's map values are copied into a new list here and in the two methods below, so
    // callers can change the returned list without touching the map.
    return new ArrayList<>(getResultTemplateService().getTemplates().values());
  }

  @Override
  public List<ResultTemplate> getAllTemplates() {
    return new ArrayList<>(getResultTemplateService().getAllTemplates().values());
  }

  @Override
  public List<ResultTemplate> getCompositeTemplates() {
    return new ArrayList<>(getResultTemplateService().getCompositeTemplates().values());
  }

  @Override
  public ResultTemplate getTemplate(String templateId) {
    return getResultTemplateService().getTemplate(templateId);
  }

  @Override
  public Map<String, TemplateVariable> getVariables(String templateId) {
    // Callers get a new empty map instead of null when the template declares no variables.
    Map<String, TemplateVariable> result = getResultTemplateService().getTemplate(templateId).getVariables();
    if (result == null) {
      result = new HashMap<>();
    }
    return result;
  }

  @Override
  public Map<String, TemplateVariable> getLiveText(String templateId) {
    // Unlike getVariables, null live text is passed through unchanged; getFilledName handles that
    // case itself.
    return getResultTemplateService().getTemplate(templateId).getLiveText();
  }

  @Override
  public Campaign fill(String templateId, Map<String, String> inputs) throws ClientException {
    ResultTemplate template = getTemplate(templateId);
    // A missing id is logged and turned into a ClientException before the template-based overload
    // runs.
    if (template == null) {
      log.error("Result template not found {}", templateId);
      throw new ClientException("Result template not found " + templateId);
    }
    return fill(template, inputs);
  }

  @Override
  public Campaign fill(ResultTemplate template, Map<String, String> inputs) throws ClientException {
    Campaign campaign = new DiscountCampaign();

    // Inputs are checked before any result object is built.
    ValidationService.checkTemplateInputs(template, inputs);

    CampaignResult result = null;

    // The result stays null for any result type not handled below, and the condition steps further
    // down are then skipped.
    switch (template.getResultType()) {
      case IMPACT:
        CampaignResultImpact impactResult = new CampaignResultImpact();
        // Проверка скидки и наполнение скидки
        DiscountRate rate = null;
        // Each rate starts empty, and its only content is the filled calculation expression, so
        // every impact rate is CALCULATED, even PERCENT or SUM. Kit-item rates built in
        // ResultTemplateUtils get FIXED numeric values instead.
        switch (template.getRateType()) {
          case PERCENT:
            rate = new DiscountRatePercent();
            break;
          case SUM:
            rate = new DiscountRateSum();
            break;
          case INDEX:
            rate = new DiscountRateIndex();
            break;
          case PRICE:
            rate = new DiscountRatePrice();
            break;
          case CALCULATED_PERCENT:
            rate = new DiscountRateCalculatedPercent();
        }
        // A rate type outside these five cases leaves rate null, and the impact result then gets a
        // null rate.
        if (rate != null) {
          rate.setCalculationType(DiscountRate.CalculationType.CALCULATED);
          rate.setCalculateExpression(TemplateStringFiller
                  .fill(template.getCalcExpr(), inputs, template.getVariables()));
        }
        impactResult.setRate(rate);
        // Подарки
        if (CollectionUtils.isNotEmpty(template.getGiftTemplates())) {
          impactResult.setGifts(
              template.getGiftTemplates()
                  .stream()
                  .map(giftTemplate ->
                      ResultTemplateUtils.giftTemplateConverter(
                          giftTemplate, inputs, template.getVariables()
                      )
                  )
                  .collect(Collectors.toList())
          );
        }
        // Счетчики
        buildCounters(template, inputs).ifPresent(counters -> {
          if (CollectionUtils.isNotEmpty(counters)) {
            impactResult.setCounters(counters);
          }
        });

        result = impactResult;
        break;
      case KIT_OBJECT:
        CampaignResultKitObject kitObjectResult = new CampaignResultKitObject();
        // The max-times values and kit items are filled only when the template has kit items, but
        // the counters below are built either way.
        if (CollectionUtils.isNotEmpty(template.getKitItems())) {
          // parseBoolean yields true only for "true" in any letter case; any other filled text,
          // null included, gives false.
          kitObjectResult.setMaxTimesNotSpecified(
              Boolean.parseBoolean(
                  TemplateStringFiller.fill(
                      template.getMaxTimesNotSpecified(), inputs, template.getVariables()
                  )
              )
          );
          // Without a template max-times value, the result's maxtimes is left as created.
          if (template.getMaxTimes() != null) {
            kitObjectResult.setMaxtimes(
              TemplateStringFiller
                .fill(template.getMaxTimes(), inputs, template.getVariables())
            );
          }
          kitObjectResult.setKitItems(
              template.getKitItems()
                  .stream()
                  .map(kitItem ->
                    ResultTemplateUtils.kitItemTemplateConverter(
                        kitItem, inputs, template.getVariables()
                    )
                  )
                  .collect(Collectors.toList())
          );
        }
        // Счетчики
        buildCounters(template, inputs).ifPresent(counters -> {
          if (CollectionUtils.isNotEmpty(counters)) {
            kitObjectResult.setCounters(counters);
          }
        });

        result = kitObjectResult;
        break;
      case COUPON:
        // Coupon results carry only the filled code; no rate, gifts or counters are built for
        // them.
        CampaignResultCoupon couponResult = new CampaignResultCoupon();
        couponResult.setCode(TemplateStringFiller.fill(
            template.getCouponNumber(), inputs, template.getVariables()));

        result = couponResult;
        break;
    }

    // Условия
    if (result != null
        && CollectionUtils.isNotEmpty(template.getConditions())) {
      // When the template also has counter condition templates, the next step rebuilds the list
      // from scratch. It converts these plain conditions a second time and replaces what is set
      // here.
      result.setConditions(
        template.getConditions()
          .stream()
          .map(conditionTemplate ->
            ResultTemplateUtils.conditionTemplateConverter(
              conditionTemplate, inputs, template.getVariables()
            )
          )
          .collect(Collectors.toList())
      );
    }

    // Условия из шаблонов счетчиков
    if (result != null
        && CollectionUtils.isNotEmpty(template.getConditionTemplateCounters())) {
      // When both lists are non-empty, the plain conditions are kept first, followed by the
      // conditions from counter templates.
      result.setConditions(
        Stream.concat(
          CollectionUtils.emptyIfNull(template.getConditions())
            .stream()
            .map(conditionTemplate ->
              ResultTemplateUtils.conditionTemplateConverter(
                conditionTemplate, inputs, template.getVariables()
              )
            ),
          template.getConditionTemplateCounters()
            .stream()
            .map(conditionTemplate ->
              ResultTemplateUtils.conditionTemplateConverter(
                conditionTemplate, inputs, template.getVariables()
              )
            )
        ).collect(Collectors.toList())
      );
    }

    campaign.addResult(result);

    return campaign;
  }

  /**
   * Fixed template counters are added as the same objects, with no input substitution, followed by
   * counters converted from counter templates. For example, one fixed counter and two counter
   * templates give a list of three in that order. The Optional is never empty; an empty list means
   * neither source had entries.
   */
  private Optional<List<Counter>> buildCounters(ResultTemplate template, Map<String, String> inputs) {
    List<Counter> resultCounters = new ArrayList<>();
    if (CollectionUtils.isNotEmpty(template.getCounters())) {
      resultCounters.addAll(template.getCounters());
    }

    if (CollectionUtils.isNotEmpty(template.getCounterTemplates())) {
      resultCounters.addAll(
          template.getCounterTemplates()
              .stream()
              .map(counterTemplate -> ResultTemplateUtils.counterTemplateConverter(
                  counterTemplate, inputs, template.getVariables()
              ))
              .collect(Collectors.toList())
      );
    }

    return Optional.of(resultCounters);
  }

  @Override
  public String getFilledName(ResultTemplate template, Map<String, String> inputs) throws ClientException {
    // The same input check as in fill runs before the name is assembled.
    ValidationService.checkTemplateInputs(template, inputs);

    StringBuilder sb = new StringBuilder();
    // The delimiter is empty for the first entry and a single space afterwards, so parts are
    // joined with one space and nothing leading or trailing. Parts follow the live-text map's
    // iteration order. A STATIC_TEXT entry contributes its label, and any other entry contributes
    // the input stored under the entry's key. For example, a static label "Discount" followed by a
    // variable keyed "pct" with input "10" gives "Discount 10".
    String delimiter = "";
    if (template.getLiveText() != null) {
      for (Map.Entry<String, TemplateVariable> varEntry : template.getLiveText().entrySet()) {
        TemplateVariable var = varEntry.getValue();
        sb.append(delimiter);
        if (var.getType() == VariableType.STATIC_TEXT) {
          sb.append(var.getLabel());
        } else {
          sb.append(inputs.get(varEntry.getKey()));
        }
        delimiter = " ";
      }
    } else {
      // Null live text yields a fixed placeholder name rather than an error.
      log.warn("Live text is empty. It isn`t normal. Template id: {}", template.getId());
      sb.append("<пустое название>");
    }
    return sb.toString();
  }

}
