/*
 * Mongo document in loyaltyUserRole describing what a role may do with campaigns and deliveries.
 * It holds maps from each status to the statuses it may move to, a create flag, and lists of
 * statuses in which editing or removal is allowed. The maps and lists are kept as given, with no
 * copying or checks.
 */
package su.obvaza.loyalty.domain;

import java.util.List;
import java.util.Map;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

import lombok.Data;
import lombok.NoArgsConstructor;
import su.obvaza.delivery.domain.persistence.delivery.DeliveryState;

/**
 * Роль пользователя: допустимые переходы статусов акций и доставок, права на создание,
 * редактирование и удаление в зависимости от статуса.
 */
@Document(collection = "loyaltyUserRole")
@Data
@NoArgsConstructor
public class LoyaltyUserRole {
    @Id
    private String id;
    private String name;
    /** Допустимые переходы: из статуса - в статусы. */
    private Map<CampaignState, List<CampaignState>> state;
    private boolean canCreate;
    private List<CampaignState> canEditStates;
    private List<CampaignState> canRemoveStates;
    /**
     * Delivery transitions use the same from-status to allowed-statuses shape as state.
     */
    private Map<DeliveryState, List<DeliveryState>> stateDelivery;
    private List<DeliveryState> canEditDeliveryStates;
    private List<DeliveryState> canRemoveDeliveryStates;

    /**
     * Leaves id null, so the store assigns one on first save; every map and list argument is kept
     * by reference, so later changes to them show up in the role.
     */
    public LoyaltyUserRole(String name, Map<CampaignState, List<CampaignState>> state, boolean canCreate,
                           List<CampaignState> canEditStates, List<CampaignState> canRemoveStates,
                           Map<DeliveryState, List<DeliveryState>> stateDelivery,
                           List<DeliveryState> canEditDeliveryStates, List<DeliveryState> canRemoveDeliveryStates) {
        this.name = name;
        this.state = state;
        this.canCreate = canCreate;
        this.canEditStates = canEditStates;
        this.canRemoveStates = canRemoveStates;
        this.stateDelivery = stateDelivery;
        this.canEditDeliveryStates = canEditDeliveryStates;
        this.canRemoveDeliveryStates = canRemoveDeliveryStates;
    }
}
