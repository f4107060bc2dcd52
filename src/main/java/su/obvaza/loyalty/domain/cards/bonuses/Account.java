/*
 * Bonus-server account identified only by its number; unknown JSON properties are ignored, and
 * AccountExtended builds on it.
 */
package su.obvaza.loyalty.domain.cards.bonuses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Счет бонусного сервера (rest/v1/accounts).
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class Account {
    private String number;
}
