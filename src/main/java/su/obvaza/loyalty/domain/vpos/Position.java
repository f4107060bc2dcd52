/*
 * One receipt line with code, name, quantity, price and sums before and after discounts, plus its
 * discounts and earned bonuses. BigDecimal keeps the amounts exact, and unknown JSON fields are
 * ignored when reading.
 */
package su.obvaza.loyalty.domain.vpos;

import java.math.BigDecimal;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Позиция чека со скидками и начисленными бонусами (списки могут быть null).
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class Position {
    private String code;
    private String name;
    private BigDecimal quant;
    private BigDecimal price;
    private BigDecimal sumWithoutDiscounts;
    private BigDecimal sum;
    private List<Discount> discounts;
    private List<EarnedBonuse> earnedBonuses;
}
