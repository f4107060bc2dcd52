/*
 * Binds a template adapter's id and name from JSON, ignoring unknown properties; Lombok-generated
 * accessors satisfy VOEntity.
 */
package su.obvaza.delivery.domain.vo.gateway;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.NoArgsConstructor;
import su.obvaza.delivery.domain.spec.VOEntity;

/**
 * Template an adapter is created from.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class VOTemplateAdapter implements VOEntity {
    private Long id;
    private String name;
}
