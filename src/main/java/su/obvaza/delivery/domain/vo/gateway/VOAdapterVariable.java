/*
 * Binds an adapter variable's id, name and string value from JSON, ignoring unknown properties;
 * Lombok accessors cover VOEntity, which has no value getter.
 */
package su.obvaza.delivery.domain.vo.gateway;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.NoArgsConstructor;
import su.obvaza.delivery.domain.spec.VOEntity;

/**
 * Variable of an adapter with its value.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class VOAdapterVariable implements VOEntity {
    private Long id;
    private String name;
    private String value;
}
