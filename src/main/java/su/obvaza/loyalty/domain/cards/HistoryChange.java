/*
 * Change record read from JSON holding the card id and client id before and after a change, plus
 * the user name, operation and application as plain strings.
 */
package su.obvaza.loyalty.domain.cards;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Запись истории изменений карты или клиента (rest/dictionaries/cardChanged, clientChanged).
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class HistoryChange {
    private String idcardOLD;
    private String idcardNEW;
    private String idclientOLD;
    private String idclientNEW;
    private String userName;
    private String operation;
    private String application;
}
