/*
 * Applies the campaign state-change logic of CampaignStateChangeServiceImpl to discount campaigns,
 * supplying the "discountCampaignServiceMongo" bean as its campaign service.
 */
package su.obvaza.loyalty.service.impl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import su.obvaza.loyalty.service.CampaignService;

@Service
public class DiscountCampaignStateChanger extends CampaignStateChangeServiceImpl {

    @Autowired
    @Qualifier("discountCampaignServiceMongo")
    private CampaignService campaignService;

    @Override
    CampaignService getCampaignService() {
        return campaignService;
    }
}
