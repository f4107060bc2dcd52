/*
 * Cash-server card read from JSON, linking a card id and number to a card group id and a client
 * id; unknown properties are ignored.
 */
package su.obvaza.loyalty.domain.cards;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Карта кассового сервера (rest/dictionaries/cards).
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class Card {
    private String idcard;
    private String number;
    private Integer idcardgroup;
    private String idclient;
}
