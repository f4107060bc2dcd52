/*
 * Cash-server card group read from JSON with a nullable integer id and a name; properties not
 * listed here are dropped.
 */
package su.obvaza.loyalty.domain.cards;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Группа карт кассового сервера (rest/dictionaries/cardGroups).
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class CardGroup {
    private Integer idcardgroup;
    private String name;
}
