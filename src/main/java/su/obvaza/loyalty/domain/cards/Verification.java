/*
 * Cash-server verification entry read from JSON with a nullable integer id and a name; unknown
 * properties are ignored.
 */
package su.obvaza.loyalty.domain.cards;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Верификация кассового сервера (dictionaries/verifications).
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class Verification {
    private Integer id;
    private String name;
}
