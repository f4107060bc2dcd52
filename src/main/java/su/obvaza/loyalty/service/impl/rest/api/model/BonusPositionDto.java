package su.obvaza.loyalty.service.impl.rest.api.model;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Bonus earned on a document position to the given card.
 */
@Data
@AllArgsConstructor
public class BonusPositionDto {
    private BigDecimal amount;
    private String cardNumber;
    /**
     * Boolean wrapper, so null can be sent besides true and false.
     */
    private Boolean isPositionBonus;
}
