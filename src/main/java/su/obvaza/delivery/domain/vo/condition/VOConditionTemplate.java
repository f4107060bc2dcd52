/*
 * Binds a condition template's id and name from JSON, ignoring unknown properties;
 * Lombok-generated accessors fulfil the VOEntity contract.
 */
package su.obvaza.delivery.domain.vo.condition;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.NoArgsConstructor;
import su.obvaza.delivery.domain.spec.VOEntity;

/**
 * Condition template available for a delivery type.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class VOConditionTemplate implements VOEntity {
    private Long id;
    private String name;
}
