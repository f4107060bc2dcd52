/*
 * Binds a content type's id and name from JSON, ignoring unknown properties; Lombok-generated
 * getId, setId and getName satisfy VOEntity.
 */
package su.obvaza.delivery.domain.vo.content;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.NoArgsConstructor;
import su.obvaza.delivery.domain.spec.VOEntity;

/**
 * Content type available for a delivery type.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class VOContentType implements VOEntity {
    private Long id;
    private String name;
}
