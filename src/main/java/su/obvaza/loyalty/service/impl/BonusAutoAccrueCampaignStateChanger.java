/*
 * Binds CampaignStateChangeServiceImpl to BonusAutoAccrueCampaignServiceMongo; with no qualifier,
 * the field name bonusAutoAccrueCampaignServiceMongo selects that bean among the CampaignService
 * candidates.
 */
package su.obvaza.loyalty.service.impl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import su.obvaza.loyalty.service.CampaignService;

@Service
public class BonusAutoAccrueCampaignStateChanger extends CampaignStateChangeServiceImpl {

    @Autowired
    private CampaignService bonusAutoAccrueCampaignServiceMongo;

    @Override
    CampaignService getCampaignService() {
        return bonusAutoAccrueCampaignServiceMongo;
    }
}
