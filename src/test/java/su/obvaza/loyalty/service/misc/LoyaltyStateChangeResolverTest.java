/*
 * Checks the role-based permissions that LoyaltyStateChangeResolver grants for campaigns and
 * deliveries. Three users are built when each test instance is created: creator, approver and
 * both. Their roles are looked up by name in the LoyaltyService bean from TestApp. Each test calls
 * the resolver's static methods and compares the returned state lists with List.equals, so both
 * the content and the order of the offered states are fixed by these assertions.
 */
package su.obvaza.loyalty.service.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.stream.Collectors;

import org.junit.Test;

import su.obvaza.delivery.domain.persistence.delivery.DeliveryState;
import su.obvaza.delivery.domain.vo.delivery.VODelivery;
import su.obvaza.loyalty.TestApp;
import su.obvaza.loyalty.domain.CampaignState;
import su.obvaza.loyalty.domain.LoyaltyUser;
import su.obvaza.loyalty.domain.LoyaltyUserRole;
import su.obvaza.loyalty.service.LoyaltyService;

/**
 * Права пользователя по ролям: роли из хранилища ролей, правила - LoyaltyStateChangeResolver.
 */
public class LoyaltyStateChangeResolverTest {

    /**
     * Fields initialise in declaration order, and user() reads roles, so this field must stay
     * above the three user fields or they would see null.
     */
    private final LoyaltyService roles = TestApp.bean(LoyaltyService.class);
    private final LoyaltyUser creator = user("creatorRole");
    private final LoyaltyUser approver = user("approverRole");
    private final LoyaltyUser both = user("creatorRole", "approverRole");

    @Test
    public void defaultRolesAreSeeded() {
        // Comparison is set equality, so the order and duplicates from getRoles() do not matter,
        // but any extra or missing role name fails the test.
        assertEquals(new HashSet<>(Arrays.asList("creatorRole", "approverRole")),
                roles.getRoles().stream().map(LoyaltyUserRole::getName).collect(Collectors.toSet()));
    }

    @Test
    public void creatorEditsDraftsAndApproverActivates() {
        assertTrue(LoyaltyStateChangeResolver.canCreate(creator));
        assertFalse(LoyaltyStateChangeResolver.canCreate(approver));
        // A creator in DRAFT is offered exactly one target, TO_CONFIRM. The approver case below
        // shows that the approver role alone moves TO_CONFIRM only to ACTIVE.
        assertEquals(Collections.singletonList(CampaignState.TO_CONFIRM),
                LoyaltyStateChangeResolver.canChangeState(CampaignState.DRAFT, creator));
        assertEquals(Collections.singletonList(CampaignState.ACTIVE),
                LoyaltyStateChangeResolver.canChangeState(CampaignState.TO_CONFIRM, approver));
        // Holding both roles adds DRAFT ahead of ACTIVE. Because List.equals checks order,
        // reordering the resolver's output breaks this assertion even if the set of states is the
        // same.
        assertEquals(Arrays.asList(CampaignState.DRAFT, CampaignState.ACTIVE),
                LoyaltyStateChangeResolver.canChangeState(CampaignState.TO_CONFIRM, both));
        assertEquals(Arrays.asList(CampaignState.CLOSE, CampaignState.DRAFT_ACTIVE),
                LoyaltyStateChangeResolver.canChangeState(CampaignState.ACTIVE, both));
        assertTrue(LoyaltyStateChangeResolver.canEdit(CampaignState.DRAFT_ACTIVE, creator));
        assertFalse(LoyaltyStateChangeResolver.canEdit(CampaignState.TO_CONFIRM, both));
        // Removing a CLOSE campaign is expected for the approver role but not for the creator
        // role. An ACTIVE campaign is not removable even with both roles.
        assertFalse(LoyaltyStateChangeResolver.canRemove(CampaignState.CLOSE, creator));
        assertTrue(LoyaltyStateChangeResolver.canRemove(CampaignState.CLOSE, approver));
        assertFalse(LoyaltyStateChangeResolver.canRemove(CampaignState.ACTIVE, both));
    }

    /** Черновик активной рассылки предлагается, только пока другого черновика нет. */
    @Test
    public void deliveryDraftOfActiveOnlyWhenNoneExists() {
        VODelivery active = new VODelivery();
        active.setDeliveryState(DeliveryState.ACTIVE);

        // With an empty list of other deliveries, an ACTIVE delivery offers CLOSE and then
        // DRAFT_ACTIVE. With one entry, only CLOSE is offered. That entry is a blank VODelivery,
        // so its presence in the list, not its content, is what this test exercises.
        assertEquals(Arrays.asList(DeliveryState.CLOSE, DeliveryState.DRAFT_ACTIVE),
                LoyaltyStateChangeResolver.canChangeDeliveryState(active, Collections.emptyList(), approver));
        assertEquals(Collections.singletonList(DeliveryState.CLOSE),
                LoyaltyStateChangeResolver.canChangeDeliveryState(active, Collections.singletonList(new VODelivery()), approver));
        assertTrue(LoyaltyStateChangeResolver.canDeliveryEdit(DeliveryState.DRAFT, creator));
        assertFalse(LoyaltyStateChangeResolver.canDeliveryRemove(DeliveryState.ACTIVE, both));
        assertTrue(LoyaltyStateChangeResolver.canDeliveryRemove(DeliveryState.END_TIME, approver));
    }

    /**
     * Each role name is resolved through roles.getRole and added to the new user's role
     * collection. This relies on getRoles() on a fresh LoyaltyUser returning a collection that
     * accepts add.
     */
    private LoyaltyUser user(String... roleNames) {
        LoyaltyUser user = new LoyaltyUser();
        for (String name : roleNames) {
            user.getRoles().add(roles.getRole(name));
        }
        return user;
    }
}
