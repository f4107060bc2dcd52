/*
 * Declares campaign locking keyed by campaign id, with a user login for taking and releasing
 * locks; locks can also be read, checked, listed and counted.
 */
package su.obvaza.loyalty.service;

import java.util.List;

import su.obvaza.loyalty.domain.CampaignLock;
import su.obvaza.loyalty.domain.CampaignLockInfo;

public interface CampaignLockService {

    CampaignLock lockCampaign(final String campaignId, String userLogin, CampaignLockInfo campaignLockInfo);

    CampaignLock getLockCampaign(final String id);

    CampaignLock unlockCampaign(final String id, String userLogin);

    void unlockCampaignByUser(final String userLogin);

    boolean isLockedCampaign(final String id);

    List<CampaignLock> getCampaignsLock();

    Long getCount();
}
