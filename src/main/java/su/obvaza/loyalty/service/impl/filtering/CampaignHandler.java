/*
 * Callback that receives each converted campaign, one at a time, as findCampaigns reads it from
 * the cursor.
 */
package su.obvaza.loyalty.service.impl.filtering;

import su.obvaza.loyalty.domain.Campaign;

public interface CampaignHandler {
    void handleCampaign(Campaign campaign);
}
