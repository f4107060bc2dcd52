/*
 * Binds an adapter with its active flag, source template and variable values from JSON; Lombok
 * accessors satisfy VOEntity.
 */
package su.obvaza.delivery.domain.vo.gateway;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import su.obvaza.delivery.domain.spec.VOEntity;

/**
 * Adapter through which deliveries are sent.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class VOAdapter implements VOEntity {
    private Long id;
    private String name;
    private Boolean active;
    private VOTemplateAdapter templateAdapter;
    /**
     * Starts empty rather than null, so an adapter built in code can take variables at once.
     */
    private List<VOAdapterVariable> actualVariables = new ArrayList<>();
}
