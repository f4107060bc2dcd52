/*
 * Cash-server card group read from JSON: a nullable integer group id and a name, with unknown
 * properties ignored.
 */
package su.obvaza.loyalty.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * Группа карт кассового сервера.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class SimpleCardGroup {
    private Integer idcardgroup;
    private String name;
}
