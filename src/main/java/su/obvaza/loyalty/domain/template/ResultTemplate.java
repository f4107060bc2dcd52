/*
 * Extends the shared template with what a campaign result needs: object, result and rate types, a
 * calculation expression, gifts, kit items, counters, condition lists and tags. Each add method
 * creates its collection on the first call, lists as ArrayList and tags as HashSet, then appends.
 * A collection therefore stays null until something is added or set directly, and readers must
 * check for null. Lombok generates accessors, plus equals, hashCode and toString that include the
 * superclass fields.
 */
package su.obvaza.loyalty.domain.template;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import su.obvaza.loyalty.domain.CampaignObjectType;
import su.obvaza.loyalty.domain.CampaignResult;
import su.obvaza.loyalty.domain.Counter;
import su.obvaza.loyalty.domain.DiscountRate;

/**
 * Шаблон результата акции. Коллекции не создаются заранее: пока ничего не добавлено, они null
 * (builder различает null и пустой список счетчиков).
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class ResultTemplate extends Template {

    private CampaignObjectType objectType;
    private CampaignResult.ResultType resultType;
    private DiscountRate.RateType rateType;
    private String calcExpr;
    private List<GiftTemplate> giftTemplates;
    private List<KitItem> kitItems;
    private String maxTimes;
    /** "true" / "false" */
    private String maxTimesNotSpecified;
    private String couponNumber;
    private List<ConditionTemplate> conditions;
    private List<ConditionTemplate> conditionTemplateCounters;
    private List<Counter> counters;
    private List<CounterTemplate> counterTemplates;
    /**
     * Boxed Boolean, so it can be null as well as true or false, and code that unboxes it must
     * handle null.
     */
    private Boolean generateCounterId;
    private Set<ResultTemplateTag> tags;

    /**
     * Conditions keep insertion order and duplicates, since the list is an ArrayList and add never
     * checks what it already holds.
     */
    public void addCondition(ConditionTemplate condition) {
        if (conditions == null) {
            conditions = new ArrayList<>();
        }
        conditions.add(condition);
    }

    public void addConditionTemplateCounter(ConditionTemplate condition) {
        if (conditionTemplateCounters == null) {
            conditionTemplateCounters = new ArrayList<>();
        }
        conditionTemplateCounters.add(condition);
    }

    public void addCounter(Counter counter) {
        if (counters == null) {
            counters = new ArrayList<>();
        }
        counters.add(counter);
    }

    public void addCounterTemplate(CounterTemplate counterTemplate) {
        if (counterTemplates == null) {
            counterTemplates = new ArrayList<>();
        }
        counterTemplates.add(counterTemplate);
    }

    public void addGiftTemplate(GiftTemplate giftTemplate) {
        if (giftTemplates == null) {
            giftTemplates = new ArrayList<>();
        }
        giftTemplates.add(giftTemplate);
    }

    /**
     * Tags go into a HashSet, so adding the same tag twice keeps one entry, and iteration does not
     * follow the order of addition.
     */
    public void addTag(ResultTemplateTag tag) {
        if (tags == null) {
            tags = new HashSet<>();
        }
        tags.add(tag);
    }

    /**
     * Теги шаблона результата, по ним фильтруются акции (хранятся по имени).
     */
    public enum ResultTemplateTag {
        CARD,
        COUNT,
        COUNTERS,
        EXCEPT,
        GIFTS,
        INDEX,
        PERCENT,
        PRODUCT_GROUP,
        PRODUCT_LIST,
        PRODUCT_OPTION,
        SPECIFIED,
        SUMM,
        VALUT
    }
}
