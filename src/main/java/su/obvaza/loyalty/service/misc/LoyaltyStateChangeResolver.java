/*
 * Static permission checks deciding what a user may do with campaigns and deliveries in a given
 * state. Each check walks the user's roles and combines them, so a permission granted by any one
 * role is enough. The list-returning methods merge each role's allowed target states without
 * duplicates, in the order first met. The constructor throws, so the class is used only through
 * its static methods.
 */
package su.obvaza.loyalty.service.misc;

import java.util.ArrayList;
import java.util.List;

import su.obvaza.delivery.domain.persistence.delivery.DeliveryState;
import su.obvaza.delivery.domain.vo.delivery.VODelivery;
import su.obvaza.loyalty.domain.CampaignState;
import su.obvaza.loyalty.domain.LoyaltyUser;
import su.obvaza.loyalty.domain.LoyaltyUserRole;

public abstract class LoyaltyStateChangeResolver {

    public LoyaltyStateChangeResolver() {
        // Any subclass constructor must call this one and so throws as well.
        throw new IllegalStateException("Utility class");
    }

    /**
     * Example: if one role maps state S to [X] and another maps S to [X, Y], the result is [X, Y].
     * A user with no roles, or no role mapping S, gets an empty list.
     */
    public static List<CampaignState> canChangeState(CampaignState state, LoyaltyUser user) {
        List<CampaignState> st = new ArrayList<>();
        for (LoyaltyUserRole role : user.getRoles()) {
            if (role.getState().get(state) != null) {
                for (CampaignState newState : role.getState().get(state)) {
                    if (!st.contains(newState)) {
                        st.add(newState);
                    }
                }
            }
        }
        return st;
    }

    /**
     * Returns false for a user with no roles.
     */
    public static boolean canCreate(LoyaltyUser user) {
        for (LoyaltyUserRole role : user.getRoles()) {
            if (role.isCanCreate()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True as soon as one role lists the state among its removable states; false when none does.
     */
    public static boolean canRemove(CampaignState state, LoyaltyUser user) {
        for (LoyaltyUserRole role : user.getRoles()) {
            if (role.getCanRemoveStates().contains(state)) {
                return true;
            }
        }
        return false;
    }

    public static boolean canEdit(CampaignState state, LoyaltyUser user) {
        for (LoyaltyUserRole role : user.getRoles()) {
            if (role.getCanEditStates().contains(state)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Works like canChangeState over each role's delivery transition map, with one extra
     * condition. draftActiveDelivery is read only when an ACTIVE delivery could move to
     * DRAFT_ACTIVE.
     */
    public static List<DeliveryState> canChangeDeliveryState(VODelivery delivery, List<VODelivery> draftActiveDelivery, LoyaltyUser user) {
        List<DeliveryState> st = new ArrayList<>();
        for (LoyaltyUserRole role : user.getRoles()) {
            if (role.getStateDelivery().get(delivery.getDeliveryState()) != null) {
                for (DeliveryState state : role.getStateDelivery().get(delivery.getDeliveryState())) {
                    if (state == DeliveryState.DRAFT_ACTIVE && delivery.getDeliveryState() == DeliveryState.ACTIVE) {
                        // ACTIVE to DRAFT_ACTIVE is offered only while no draft-active delivery
                        // exists; with one or more in the list it is left out for every role.
                        if (draftActiveDelivery.isEmpty() && !st.contains(state)) {
                            st.add(state);
                        }
                    } else if (!st.contains(state)) {
                        st.add(state);
                    }
                }
            }
        }
        return st;
    }

    public static boolean canDeliveryRemove(DeliveryState state, LoyaltyUser user) {
        for (LoyaltyUserRole role : user.getRoles()) {
            if (role.getCanRemoveDeliveryStates().contains(state)) {
                return true;
            }
        }
        return false;
    }

    public static boolean canDeliveryEdit(DeliveryState state, LoyaltyUser user) {
        for (LoyaltyUserRole role : user.getRoles()) {
            if (role.getCanEditDeliveryStates().contains(state)) {
                return true;
            }
        }
        return false;
    }
}
