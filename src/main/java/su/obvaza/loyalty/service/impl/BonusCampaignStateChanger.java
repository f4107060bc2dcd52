/*
 * Binds CampaignStateChangeServiceImpl to bonus campaigns by returning the CampaignService bean
 * chosen by the qualifier bonusCampaignServiceMongo, Spring's default name for
 * BonusCampaignServiceMongo.
 */
package su.obvaza.loyalty.service.impl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import su.obvaza.loyalty.service.CampaignService;

@Service
public class BonusCampaignStateChanger extends CampaignStateChangeServiceImpl {

    @Autowired
    @Qualifier("bonusCampaignServiceMongo")
    private CampaignService campaignService;

    @Override
    CampaignService getCampaignService() {
        return campaignService;
    }
}
