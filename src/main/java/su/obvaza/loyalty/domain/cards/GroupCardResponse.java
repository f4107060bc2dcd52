package su.obvaza.loyalty.domain.cards;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Результат групповой операции с одной картой (v2/cards/groupCreate, groupUpdate).
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class GroupCardResponse {
    private String number;
    /**
     * A Boolean, so a missing success flag stays null. message is read together with it for a
     * failed card.
     */
    private Boolean success;
    private String message;
}
