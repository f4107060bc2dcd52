/*
 * Impact result that carries a discount rate, gifts and template variable values; equality and
 * toString include the inherited result fields.
 */
package su.obvaza.loyalty.domain;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Результат-воздействие: скидка (бонусы) и подарки.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class CampaignResultImpact extends CampaignResult {
    private DiscountRate rate;
    private List<Gift> gifts;
    /** Значения переменных шаблона результата. */
    private Map<String, String> values;

    /**
     * Always IMPACT, so the class alone decides the result type.
     */
    @Override
    public ResultType getType() {
        return ResultType.IMPACT;
    }
}
