package su.obvaza.delivery.domain.vo.delivery;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import su.obvaza.delivery.domain.persistence.delivery.DeliveryState;
import su.obvaza.delivery.domain.spec.VOEntity;
import su.obvaza.delivery.domain.vo.content.VOContent;
import su.obvaza.delivery.domain.vo.gateway.VOAdapter;

/**
 * Delivery (mailing) of the delivery server. A draft of an active delivery refers to it by
 * parentId. Equality is by value of all fields.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class VODelivery implements VOEntity {
    private Long id;
    /**
     * Set on a draft of an active delivery to the id of that delivery.
     */
    private Long parentId;
    private String name;
    private String deliveryName;
    private DeliveryState deliveryState;
    private VODeliveryType deliveryType;
    private VOAdapter adapter;
    private LocalDateTime beginDate;
    /**
     * Schedule of the client data check.
     */
    private String cronExpression;
    /**
     * These lists start empty rather than null, but JSON with an explicit null still sets them to
     * null through the setter.
     */
    private List<VOContent> contents = new ArrayList<>();
    private List<VODeliveryVariable> deliveryActualVariables = new ArrayList<>();
}
