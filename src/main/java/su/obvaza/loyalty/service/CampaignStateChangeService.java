/*
 * Declares one operation that moves a campaign to a given state on behalf of a user, returning a
 * string result.
 */
package su.obvaza.loyalty.service;

import su.obvaza.loyalty.domain.Campaign;
import su.obvaza.loyalty.domain.CampaignState;
import su.obvaza.loyalty.domain.LoyaltyUser;
import su.obvaza.loyalty.service.exeptions.ChangeStateCatalogException;

public interface CampaignStateChangeService {
    String changeStatus(Campaign campaign, CampaignState state, LoyaltyUser loyaltyUser) throws ChangeStateCatalogException;
}
