/*
 * Binds CampaignStateChangeServiceImpl to advertising campaigns by returning, from
 * getCampaignService, the CampaignService bean picked by the qualifier
 * advertisingCampaignServiceMongo, which is Spring's default bean name for
 * AdvertisingCampaignServiceMongo.
 */
package su.obvaza.loyalty.service.impl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import su.obvaza.loyalty.service.CampaignService;

@Service
public class AdvertisingCampaignStateChanger extends CampaignStateChangeServiceImpl {

    @Autowired
    @Qualifier("advertisingCampaignServiceMongo")
    private CampaignService campaignService;

    @Override
    CampaignService getCampaignService() {
        return campaignService;
    }
}
