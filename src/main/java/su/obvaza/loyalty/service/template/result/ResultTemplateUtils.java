/*
 * Converts template parts into domain objects for a campaign result: kit items, gifts, conditions
 * and counters. Each converter runs its template strings through TemplateStringFiller with the
 * caller's inputs and variables. Where needed, it then parses the filled text into numbers,
 * booleans or discount rates. conditionTemplateConverter is shared: kit items and counters use it
 * for their nested conditions, and the engine uses it for result conditions. All members are
 * static, and the private constructor prevents instances.
 */
package su.obvaza.loyalty.service.template.result;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

import su.obvaza.loyalty.domain.CampaignCondition;
import su.obvaza.loyalty.domain.CampaignResultKitObjectItem;
import su.obvaza.loyalty.domain.Counter;
import su.obvaza.loyalty.domain.DiscountRate;
import su.obvaza.loyalty.domain.DiscountRateIndex;
import su.obvaza.loyalty.domain.DiscountRatePercent;
import su.obvaza.loyalty.domain.DiscountRatePrice;
import su.obvaza.loyalty.domain.DiscountRateSum;
import su.obvaza.loyalty.domain.Gift;
import su.obvaza.loyalty.domain.lifelimit.LifeLimit;
import su.obvaza.loyalty.domain.template.ConditionTemplate;
import su.obvaza.loyalty.domain.template.CounterTemplate;
import su.obvaza.loyalty.domain.template.GiftTemplate;
import su.obvaza.loyalty.domain.template.KitItem;
import su.obvaza.loyalty.domain.template.TemplateVariable;
import su.obvaza.loyalty.service.misc.TemplateStringFiller;

public class ResultTemplateUtils {

  private ResultTemplateUtils () {};

  public static CampaignResultKitObjectItem kitItemTemplateConverter(
      KitItem kitItemTemplate,
      Map<String, String> inputs,
      Map<String, TemplateVariable> variables) {

    CampaignResultKitObjectItem kitObjectItem = new CampaignResultKitObjectItem();

    // The name falls back to the catalog template when no name is given, so such an item's name is
    // its filled catalog value.
    kitObjectItem.setName(
        TemplateStringFiller
            .fill(kitItemTemplate.getName() != null ? kitItemTemplate
                    .getName() : kitItemTemplate.getCatalog(),
                inputs, variables)
    );

    // The filled count must be numeric text: "2" becomes 2.0, while non-numeric text makes
    // Double.valueOf throw NumberFormatException.
    kitObjectItem.setCount(Double.valueOf(
        TemplateStringFiller.fill(kitItemTemplate.getCount(), inputs, variables)));

    kitObjectItem.setCatalog(
        TemplateStringFiller.fill(kitItemTemplate.getCatalog(), inputs, variables)
    );

    // Если заполнено условие, то формируем его
    kitObjectItem.setConditions(
        Optional.ofNullable(kitItemTemplate.getConditionTemplates())
            .orElse(Collections.emptyList())
            .stream()
            .map(conditionTemplate ->
                conditionTemplateConverter(conditionTemplate, inputs, variables)
            )
            .collect(Collectors.toList())
    );

    // Если определен тип скидки, то скидка должна быть заполнена
    if (kitItemTemplate.getRateType() != null) {
      // A rate type not covered by these cases leaves itemRate null, and the item then gets a null
      // rate.
      DiscountRate itemRate = null;
      // The fixed cases parse the filled value as a BigDecimal, or as an Integer for INDEX, and
      // mark the rate FIXED. For example, value "15" with PERCENT gives a fixed 15 percent rate.
      // Unparseable text throws NumberFormatException.
      switch (kitItemTemplate.getRateType()) {
        case PERCENT:
          itemRate = new DiscountRatePercent(new BigDecimal(TemplateStringFiller.fill(
              kitItemTemplate.getValue(), inputs, variables)));
          itemRate.setCalculationType(DiscountRate.CalculationType.FIXED);
          break;
        case SUM:
          itemRate = new DiscountRateSum(new BigDecimal(TemplateStringFiller.fill(
              kitItemTemplate.getValue(), inputs, variables)));
          itemRate.setCalculationType(DiscountRate.CalculationType.FIXED);
          break;
        case INDEX:
          itemRate = new DiscountRateIndex(Integer.valueOf(
              TemplateStringFiller.fill(kitItemTemplate.getValue(), inputs, variables)
          ));
          itemRate.setCalculationType(DiscountRate.CalculationType.FIXED);
          break;
        case PRICE:
          itemRate = new DiscountRatePrice(new BigDecimal(TemplateStringFiller.fill(
                  kitItemTemplate.getValue(), inputs, variables)));
          itemRate.setCalculationType(DiscountRate.CalculationType.FIXED);
          break;
        // CALCULATED_PERCENT is stored as a plain DiscountRatePercent whose filled value becomes
        // the calculation expression, not a parsed number.
        case CALCULATED_PERCENT:
          itemRate = new DiscountRatePercent();
          itemRate.setCalculationType(DiscountRate.CalculationType.CALCULATED);
          itemRate.setCalculateExpression(TemplateStringFiller.fill(
                  kitItemTemplate.getValue(), inputs, variables));
          break;
      }
      kitObjectItem.setRate(itemRate);
    }
    return kitObjectItem;
  }

  public static Gift giftTemplateConverter(
      GiftTemplate giftTemplate,
      Map<String, String> inputs,
      Map<String, TemplateVariable> variables) {

    Gift gift = new Gift();

    // canCancel and asGoods default to false when blank. When present, Boolean.valueOf gives true
    // only for filled text equal to "true" ignoring case.
    if (StringUtils.isNotBlank(giftTemplate.getCanCancel())) {
      gift.setCanCancel(Boolean.valueOf(TemplateStringFiller.fill(
          giftTemplate.getCanCancel(),
          inputs,
          variables
      )));
    } else {
      gift.setCanCancel(false);
    }
    // The catalog code stays unset when blank; otherwise the filled text must parse as an Integer.
    if (StringUtils.isNotBlank(giftTemplate.getCatalogCode())) {
      gift.setCatalogCode(
        Integer.valueOf(
            TemplateStringFiller.fill(
                giftTemplate.getCatalogCode(), inputs, variables
            )
        )
      );
    }
    // Without a min count, the filled count is used instead. For example, a blank min count with
    // count "3" gives minCount 3 and count 3.
    if (StringUtils.isNotBlank(giftTemplate.getMinCount())) {
      gift.setMinCount(Integer.valueOf(TemplateStringFiller.fill(
          giftTemplate.getMinCount(),
          inputs,
          variables
      )));
    } else {
      gift.setMinCount(Integer.valueOf(TemplateStringFiller.fill(
          giftTemplate.getCount(),
          inputs,
          variables
      )));
    }
    if (StringUtils.isNotBlank(giftTemplate.getCount())) {
      gift.setCount(Integer.valueOf(TemplateStringFiller.fill(
          giftTemplate.getCount(),
          inputs,
          variables
      )));
    }
    if (StringUtils.isNotBlank(giftTemplate.getAsGoods())) {
      gift.setAsGoods(Boolean.valueOf(TemplateStringFiller.fill(
          giftTemplate.getAsGoods(),
          inputs,
          variables
      )));
    } else {
      gift.setAsGoods(false);
    }

    return gift;
  }

  public static CampaignCondition conditionTemplateConverter(
      ConditionTemplate conditionTemplate,
      Map<String, String> inputs,
      Map<String, TemplateVariable> variables) {

    CampaignCondition condition = new CampaignCondition();

    // Expression and type are set only when the template has them, leaving the new condition's own
    // values otherwise; the description is filled in every case.
    if (conditionTemplate.getExpression() != null) {
      condition.setExpression(TemplateStringFiller.fill(
          conditionTemplate.getExpression(), inputs, variables
      ));
    }

    if (conditionTemplate.getType() != null) {
      condition.setType(conditionTemplate.getType());
    }

    condition.setDescription(TemplateStringFiller.fill(
        conditionTemplate.getDescription(), inputs, variables
    ));

    return condition;
  }

  public static Counter counterTemplateConverter(
      CounterTemplate counterTemplate,
      Map<String, String> inputs,
      Map<String, TemplateVariable> variables) {

    Counter counter = new Counter();

    // The counter id comes from the template's counter id, while setId takes the generated counter
    // id. Both are filled, along with the life-limit variable name and the calculation expression.
    // isGenerateCounterId and position are copied without filling.
    counter.setCounterId(
        TemplateStringFiller.fill(counterTemplate.getCounterId(), inputs, variables));
    counter.setId(
            TemplateStringFiller.fill(counterTemplate.getGeneratedCounterId(), inputs, variables));
    counter.setLifeLimitVarName(
        TemplateStringFiller.fill(counterTemplate.getLifeLimitVarName(), inputs, variables));
    counter.setCalculation(
        TemplateStringFiller.fill(counterTemplate.getExpression(), inputs, variables));
    counter.setIsGenerateCounterId(counterTemplate.getIsGenerateCounterId());
    counter.setPosition(counterTemplate.getPosition());

    // The life limit is copied field by field into a new LifeLimit, so the counter does not hold
    // the template's instance. The values themselves are copied as they are, without input
    // substitution.
    if (counterTemplate.getLifeLimit() != null) {
      LifeLimit lifeLimitTemplate = counterTemplate.getLifeLimit();
      LifeLimit lifeLimit = new LifeLimit();

      lifeLimit.setBeginIntervalCondition(lifeLimitTemplate.getBeginIntervalCondition());
      lifeLimit.setBeginIntervalValue(lifeLimitTemplate.getBeginIntervalValue());
      lifeLimit.setBeginIntervalMetric(lifeLimitTemplate.getBeginIntervalMetric());
      lifeLimit.setBeginDateWithBeginNextMetric(
          lifeLimitTemplate.getBeginDateWithBeginNextMetric());
      lifeLimit.setBeginDateWithBeginCurrentMetric(
          lifeLimitTemplate.getBeginDateWithBeginCurrentMetric());
      lifeLimit.setBeginDateCalculate(lifeLimitTemplate.getBeginDateCalculate());

      lifeLimit.setEndIntervalCondition(lifeLimitTemplate.getEndIntervalCondition());
      lifeLimit.setEndIntervalValue(lifeLimitTemplate.getEndIntervalValue());
      lifeLimit.setEndIntervalMetric(lifeLimitTemplate.getEndIntervalMetric());
      lifeLimit.setEndDateCalculate(lifeLimitTemplate.getEndDateCalculate());

      counter.setLifeLimit(lifeLimit);
    }

    // Nested conditions are converted with the same inputs and variables. A template without
    // conditions leaves the counter's conditions as the new Counter starts them.
    if (CollectionUtils.isNotEmpty(counterTemplate.getConditions())) {
      counter.setConditions(
        counterTemplate.getConditions()
          .stream()
          .map(conditionTemplate ->
            conditionTemplateConverter(conditionTemplate, inputs, variables
          ))
          .collect(Collectors.toList())
      );
    }

    // Qualifiers are passed on as the template returns them, with no filling.
    if (CollectionUtils.isNotEmpty(counterTemplate.getQualifiers())) {
      counter.setQualifiers(
              counterTemplate.getQualifiers()
      );
    }

    return counter;
  }

}
