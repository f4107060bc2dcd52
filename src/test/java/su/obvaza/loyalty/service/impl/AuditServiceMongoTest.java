/*
 * Checks that user action records added to a log session reach the store only when the session is
 * flushed. Reverting a session drops its records, so a later flush writes nothing.
 */
package su.obvaza.loyalty.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import su.obvaza.loyalty.TestApp;
import su.obvaza.loyalty.domain.DiscountCampaign;
import su.obvaza.loyalty.domain.LoyaltyUser;
import su.obvaza.loyalty.domain.UserAction;

/**
 * Действия сессии журнала попадают в MongoDB при flush и теряются при revert.
 */
public class AuditServiceMongoTest {

    @Test
    public void sessionIsWrittenOnFlushAndDroppedOnRevert() {
        AuditServiceMongo audit = TestApp.bean(AuditServiceMongo.class);
        LoyaltyUser user = LoyaltyUser.builder().uid("audit-" + System.nanoTime()).userName("manager").build();
        DiscountCampaign campaign = new DiscountCampaign();
        campaign.setId("4242");

        // Any object serves as a session key. A fresh one keeps this session apart from others.
        Object session = new Object();
        audit.startLogSession(session);
        audit.addUserActionRecord(session, user, campaign, DiscountCampaign.class, "Акция создана");
        // Nothing is stored before the flush.
        assertTrue(audit.getUserActions(user).isEmpty());
        audit.flushLogSession(session);

        List<UserAction> actions = audit.getUserActions(user);
        assertEquals(1, actions.size());
        UserAction action = actions.get(0);
        assertEquals("4242", action.getCampaignId());
        assertEquals("manager", action.getUserName());
        assertEquals("Акция создана", action.getAction());

        Object reverted = new Object();
        audit.startLogSession(reverted);
        audit.addUserActionRecord(reverted, user, campaign, DiscountCampaign.class, "Акция удалена");
        audit.revertLogSession(reverted);
        // Flushing after the revert must write nothing, so the user's actions stay as they were
        // after the first flush.
        audit.flushLogSession(reverted);
        assertEquals(actions, audit.getUserActions(user));
    }
}
