/*
 * Bonus card or certificate from the bonus server, holding its own number and the number of the
 * account it belongs to.
 */
package su.obvaza.loyalty.domain.cards.bonuses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Бонусная карта (или сертификат) бонусного сервера (rest/v1/cards).
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class BonusCard {
    private String number;
    private String accountNumber;
}
