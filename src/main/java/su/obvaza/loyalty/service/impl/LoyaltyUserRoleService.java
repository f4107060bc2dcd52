/*
 * Builds the two fixed role profiles, a creator and an approver, and returns them in a new list on
 * each call. Each profile pairs a campaign state-transition map, a create flag and the states in
 * which edit and remove are allowed with the same three rules for deliveries. The creator moves
 * drafts into confirmation and back. The approver moves confirmed items to ACTIVE and can later
 * close them or reopen them as DRAFT_ACTIVE. The class cannot be instantiated; the only entry
 * point is the static method.
 */
package su.obvaza.loyalty.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import su.obvaza.delivery.domain.persistence.delivery.DeliveryState;
import su.obvaza.loyalty.domain.CampaignState;
import su.obvaza.loyalty.domain.LoyaltyUserRole;

public abstract class LoyaltyUserRoleService {

    private static final Logger log = LoggerFactory.getLogger(LoyaltyUserRoleService.class);

    /**
     * Throws on any call, including one made through reflection, so the class serves only its
     * static method.
     */
    private LoyaltyUserRoleService() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * The creator is added first and the approver second. The outer list is a mutable ArrayList,
     * but the inner lists come from Arrays.asList, which is fixed-size, or from
     * Collections.emptyList, which is immutable.
     */
    public static List<LoyaltyUserRole> getProfiles() {
        List<LoyaltyUserRole> userRoleList = new ArrayList<>();
        log.debug("User role repository is empty. Create default data");

        //creator role
        Map<CampaignState, List<CampaignState>> creatorStatus = new HashMap<>();
        // Keys are current states and values are the states this role may move a campaign to. For
        // example, the creator can send DRAFT to TO_CONFIRM and pull it back. The DRAFT_ACTIVE
        // pair mirrors this.
        creatorStatus.put(CampaignState.DRAFT, Arrays.asList(CampaignState.TO_CONFIRM));
        creatorStatus.put(CampaignState.TO_CONFIRM, Arrays.asList(CampaignState.DRAFT));
        creatorStatus.put(CampaignState.DRAFT_ACTIVE, Arrays.asList(CampaignState.TO_CONFIRM_DRAFT_ACTIVE));
        creatorStatus.put(CampaignState.TO_CONFIRM_DRAFT_ACTIVE, Arrays.asList(CampaignState.DRAFT_ACTIVE));

        boolean creatorHasCreate = true;
        List<CampaignState> creatorEdit = Arrays.asList(CampaignState.DRAFT, CampaignState.DRAFT_ACTIVE);
        List<CampaignState> creatorRemove = Arrays.asList(CampaignState.DRAFT, CampaignState.DRAFT_ACTIVE);

        //delivery
        Map<DeliveryState, List<DeliveryState>> creatorDeliveryStatus = new HashMap<>();
        // Delivery transitions mirror the campaign ones, with CONFIRM in place of TO_CONFIRM.
        creatorDeliveryStatus.put(DeliveryState.DRAFT, Arrays.asList(DeliveryState.CONFIRM));
        creatorDeliveryStatus.put(DeliveryState.CONFIRM, Arrays.asList(DeliveryState.DRAFT));
        creatorDeliveryStatus.put(DeliveryState.DRAFT_ACTIVE, Arrays.asList(DeliveryState.CONFIRM_DRAFT_ACTIVE));
        creatorDeliveryStatus.put(DeliveryState.CONFIRM_DRAFT_ACTIVE, Arrays.asList(DeliveryState.DRAFT_ACTIVE));

        List<DeliveryState> creatorDeliveryEdit = Arrays.asList(
                DeliveryState.DRAFT,
                DeliveryState.DRAFT_ACTIVE);
        List<DeliveryState> creatorDeliveryRemove = Arrays.asList(
                DeliveryState.DRAFT,
                DeliveryState.DRAFT_ACTIVE);

        // Argument order: name, campaign transitions, create flag, campaign edit and remove lists,
        // then the three delivery counterparts in the same order.
        LoyaltyUserRole creatorRole = new LoyaltyUserRole("creatorRole", creatorStatus, creatorHasCreate, creatorEdit,
                creatorRemove, creatorDeliveryStatus, creatorDeliveryEdit, creatorDeliveryRemove);
        userRoleList.add(creatorRole);

        //approval role
        Map<CampaignState, List<CampaignState>> approverStatus = new HashMap<>();
        // Both confirmation states lead to ACTIVE. ACTIVE can go to CLOSE or back to DRAFT_ACTIVE,
        // which the creator's map then handles again.
        approverStatus.put(CampaignState.TO_CONFIRM, Arrays.asList(CampaignState.ACTIVE));
        approverStatus.put(CampaignState.ACTIVE, Arrays.asList(CampaignState.CLOSE, CampaignState.DRAFT_ACTIVE));
        approverStatus.put(CampaignState.TO_CONFIRM_DRAFT_ACTIVE, Arrays.asList(CampaignState.ACTIVE));

        boolean approverHasCreate = false;
        // An empty list means the approver may edit in no state.
        List<CampaignState> approverEdit = Collections.emptyList();
        // The approver may remove only at END_TIME or CLOSE, states that no creator rule covers.
        List<CampaignState> approverRemove = Arrays.asList(CampaignState.END_TIME, CampaignState.CLOSE);

        //delivery
        Map<DeliveryState, List<DeliveryState>> approverDeliveryStatus = new HashMap<>();
        approverDeliveryStatus.put(DeliveryState.CONFIRM, Arrays.asList(DeliveryState.ACTIVE));
        approverDeliveryStatus.put(DeliveryState.ACTIVE, Arrays.asList(DeliveryState.CLOSE, DeliveryState.DRAFT_ACTIVE));
        approverDeliveryStatus.put(DeliveryState.CONFIRM_DRAFT_ACTIVE, Arrays.asList(DeliveryState.ACTIVE));

        List<DeliveryState> approverDeliveryEdit = Collections.emptyList();
        List<DeliveryState> approverDeliveryRemove = Arrays.asList(DeliveryState.END_TIME, DeliveryState.CLOSE);


        LoyaltyUserRole approverRole = new LoyaltyUserRole("approverRole", approverStatus, approverHasCreate, approverEdit,
                approverRemove, approverDeliveryStatus, approverDeliveryEdit, approverDeliveryRemove);
        userRoleList.add(approverRole);
        return userRoleList;
    }
}
