package su.obvaza.loyalty.domain.cards;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Организация кассового сервера (rest/dictionaries/organizations). Сервер в ответах называет код
 * "organizationcode", поэтому это имя тоже принимается.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class Organization {
    /**
     * Reads either "code" or "organizationcode", but always writes "code".
     */
    @JsonAlias("organizationcode")
    private String code;
    private String name;
}
