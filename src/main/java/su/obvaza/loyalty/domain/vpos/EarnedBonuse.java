package su.obvaza.loyalty.domain.vpos;

import java.math.BigDecimal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Бонусы, начисленные на карту за позицию или за чек.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class EarnedBonuse {
    private BigDecimal amount;
    private String cardNumber;
    /**
     * Boxed Boolean: null when missing from the JSON; test with Boolean.TRUE.equals.
     */
    private Boolean isPositionBonus;
}
