/*
 * One bonus operation read from or sent as JSON: the card number, a BigDecimal amount and a
 * session id.
 */
package su.obvaza.loyalty.domain.cards.bonuses;

import java.math.BigDecimal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Операция начисления/списания бонусов (rest/v1/assets).
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class Asset {
    private String cardNumber;
    private BigDecimal amount;
    private String sessionId;
}
