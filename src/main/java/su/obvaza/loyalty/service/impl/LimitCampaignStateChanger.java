/*
 * Binds the shared campaign state-change logic to limit campaigns by returning, from
 * getCampaignService, the campaign service bean qualified as limitCampaignServiceMongo.
 */
package su.obvaza.loyalty.service.impl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import su.obvaza.loyalty.service.CampaignService;

@Service
public class LimitCampaignStateChanger extends CampaignStateChangeServiceImpl {
    @Autowired
    @Qualifier("limitCampaignServiceMongo")
    private CampaignService campaignService;

    @Override
    CampaignService getCampaignService() {
        return campaignService;
    }
}
