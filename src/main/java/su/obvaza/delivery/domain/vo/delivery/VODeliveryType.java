/*
 * Binds a delivery type's id and name from JSON, ignoring unknown properties; Lombok-generated
 * getId, setId and getName satisfy VOEntity.
 */
package su.obvaza.delivery.domain.vo.delivery;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.NoArgsConstructor;
import su.obvaza.delivery.domain.spec.VOEntity;

/**
 * Delivery type (channel) of the delivery server.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class VODeliveryType implements VOEntity {
    private Long id;
    private String name;
}
