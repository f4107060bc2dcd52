/*
 * Checks editing locks on campaigns through the CampaignLockService bean from TestApp. The first
 * user to lock a campaign id holds it, and other users' lock and unlock calls get that existing
 * lock back. A bulk unlock by user releases only that user's locks. Campaign and user ids are
 * built from System.nanoTime(), so locks left by earlier runs in the same service do not collide
 * with these.
 */
package su.obvaza.loyalty.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import su.obvaza.loyalty.TestApp;
import su.obvaza.loyalty.domain.CampaignLock;
import su.obvaza.loyalty.domain.CampaignLockInfo;
import su.obvaza.loyalty.service.CampaignLockService;

/**
 * Блокировки акций на время редактирования.
 */
public class CampaignLockServiceImplTest {

    /**
     * The service is one shared bean, so locks outlive a test; this is why the ids are unique and
     * each test releases what it still holds.
     */
    private final CampaignLockService locks = TestApp.bean(CampaignLockService.class);

    /** Блокировку держит первый пользователь: чужие блокировка и снятие возвращают её, своё снятие - снимает. */
    @Test
    public void lockBelongsToFirstUserUntilHeUnlocks() {
        String campaignId = "campaign-" + System.nanoTime();

        CampaignLock lock = locks.lockCampaign(campaignId, "anna", new CampaignLockInfo());
        assertNotNull(lock.getCampaignLockInfo().getTime());
        // A second user's lock call does not create a lock. It returns the one already held, with
        // the same id, so the caller can see that the campaign is taken.
        assertEquals(lock.getId(), locks.lockCampaign(campaignId, "boris", new CampaignLockInfo()).getId());
        assertEquals("anna", locks.getLockCampaign(campaignId).getUserUid());

        assertEquals("anna", locks.unlockCampaign(campaignId, "boris").getUserUid());
        assertTrue(locks.isLockedCampaign(campaignId));

        // A release by the holder returns null, while a refused release returns the lock still
        // held, so null is what signals success.
        assertNull(locks.unlockCampaign(campaignId, "anna"));
        assertFalse(locks.isLockedCampaign(campaignId));
    }

    @Test
    public void unlockByUserReleasesOnlyHisLocks() {
        String user = "user-" + System.nanoTime();
        String first = "a-" + System.nanoTime();
        String second = "b-" + System.nanoTime();
        String other = "c-" + System.nanoTime();
        locks.lockCampaign(first, user, new CampaignLockInfo());
        locks.lockCampaign(second, user, new CampaignLockInfo());
        locks.lockCampaign(other, user + "-other", new CampaignLockInfo());

        locks.unlockCampaignByUser(user);

        assertFalse(locks.isLockedCampaign(first));
        assertFalse(locks.isLockedCampaign(second));
        assertTrue(locks.isLockedCampaign(other));
        // Releases the remaining lock so the shared service keeps nothing from this test.
        locks.unlockCampaign(other, user + "-other");
    }
}
