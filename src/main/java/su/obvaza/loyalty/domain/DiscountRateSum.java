/*
 * Rate variant holding a BigDecimal discount amount and reporting SUM from getType; equality
 * covers value together with the inherited calculationType and calculateExpression.
 */
package su.obvaza.loyalty.domain;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Скидка суммой.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class DiscountRateSum extends DiscountRate {
    private BigDecimal value;

    @Override
    public RateType getType() {
        return RateType.SUM;
    }
}
