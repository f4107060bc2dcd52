/*
 * Rate variant that carries a nullable Integer price index and reports INDEX from getType; the
 * all-args constructor takes only that value, leaving inherited fields null.
 */
package su.obvaza.loyalty.domain;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Цена по индексу (номеру цены).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class DiscountRateIndex extends DiscountRate {
    private Integer value;

    @Override
    public RateType getType() {
        return RateType.INDEX;
    }
}
