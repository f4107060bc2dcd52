package su.obvaza.delivery.domain.vo.content;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.NoArgsConstructor;
import su.obvaza.delivery.domain.spec.VOEntity;

/**
 * Variable that can be used in a content of a content type.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class VOContentVariable implements VOEntity {
    /**
     * Unknown JSON properties are ignored, so extra server fields do not fail deserialization.
     */
    private Long id;
    private String name;
}
