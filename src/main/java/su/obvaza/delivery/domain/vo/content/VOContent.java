/*
 * Binds a delivery content's id and message text from JSON, ignoring unknown properties; Lombok
 * adds accessors and value equality.
 */
package su.obvaza.delivery.domain.vo.content;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Content (message text) of a delivery.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class VOContent {
    private Long id;
    private String text;
}
