/*
 * Runs the shared state-change flow for coupon campaigns by giving it the coupon campaign service.
 */
package su.obvaza.loyalty.service.impl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import su.obvaza.loyalty.service.CampaignService;

@Service
public class CouponCampaignStateChanger extends CampaignStateChangeServiceImpl {

    /**
     * Spring resolves this CampaignService field to the bean named like the field, the coupon
     * campaign service.
     */
    @Autowired
    private CampaignService couponCampaignServiceMongo;

    @Override
    CampaignService getCampaignService(){
        return couponCampaignServiceMongo;      
        
    }

}
