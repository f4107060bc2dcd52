/*
 * Rate variant holding a fixed BigDecimal price and reporting PRICE from getType; its all-args
 * constructor sets only value, so calculationType starts null.
 */
package su.obvaza.loyalty.domain;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Фиксированная цена.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class DiscountRatePrice extends DiscountRate {
    private BigDecimal value;

    @Override
    public RateType getType() {
        return RateType.PRICE;
    }
}
