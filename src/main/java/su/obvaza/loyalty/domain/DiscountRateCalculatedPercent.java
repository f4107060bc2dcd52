/*
 * Rate variant with no value field of its own: getType reports CALCULATED_PERCENT, and only the
 * inherited calculationType and calculateExpression describe it.
 */
package su.obvaza.loyalty.domain;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Процент скидки, вычисляемый выражением.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class DiscountRateCalculatedPercent extends DiscountRate {

    @Override
    public RateType getType() {
        return RateType.CALCULATED_PERCENT;
    }
}
