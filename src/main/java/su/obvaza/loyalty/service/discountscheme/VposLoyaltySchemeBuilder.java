/*
 * Builds loyalty schemes for the demo VPos from campaign groups chosen by
 * getCampaignGroupsWithCampaignsForDemoVpos. Everything else is inherited from
 * BaseLoyaltySchemeBuilder, exactly as in LoyaltySchemeBuilder.
 */
package su.obvaza.loyalty.service.discountscheme;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import su.obvaza.loyalty.domain.AdvertisingCampaign;
import su.obvaza.loyalty.domain.BonusAutoAccrueCampaign;
import su.obvaza.loyalty.domain.BonusCampaign;
import su.obvaza.loyalty.domain.Campaign;
import su.obvaza.loyalty.domain.CampaignGroup;
import su.obvaza.loyalty.domain.CouponCampaign;
import su.obvaza.loyalty.domain.DiscountCampaign;
import su.obvaza.loyalty.domain.LimitCampaign;
import su.obvaza.loyalty.service.dao.CouponFormatRepository;
import su.obvaza.loyalty.service.CampaignService;
import su.obvaza.loyalty.util.service.PropertyService;

/**
 * Package-private, so only classes in this package, such as VPosDiscountSchemeFactory, can inject
 * it by its own type.
 */
@Service
class VposLoyaltySchemeBuilder extends BaseLoyaltySchemeBuilder {

    /**
     * Takes the same qualified Mongo campaign services as LoyaltySchemeBuilder and passes them to
     * the parent in the same order, so both builders read one set of campaign data and differ only
     * in group selection.
     */
    @Autowired
    public VposLoyaltySchemeBuilder(@Qualifier(value = "discountCampaignServiceMongo") CampaignService<DiscountCampaign>
                                        discountCampaignService,
                                    @Qualifier(value = "bonusCampaignServiceMongo") CampaignService<BonusCampaign> bonusCampaignService,
                                    @Qualifier(value = "bonusAutoAccrueCampaignServiceMongo") CampaignService<BonusAutoAccrueCampaign>
                                            bonusAutoAccrueCampaignService,
                                    @Qualifier(value = "limitCampaignServiceMongo")
                                            CampaignService<LimitCampaign> limitCampaignService,
                                    @Qualifier(value = "advertisingCampaignServiceMongo") CampaignService<AdvertisingCampaign>
                                            advertisingCampaignService,
                                    @Qualifier(value = "couponCampaignServiceMongo") CampaignService<CouponCampaign>
                                            couponCampaignService,
                                    PropertyService propertyService,
                                    CouponFormatRepository couponFormatRepository) {
        super(discountCampaignService, bonusCampaignService, bonusAutoAccrueCampaignService, limitCampaignService,
                advertisingCampaignService, couponCampaignService, propertyService, couponFormatRepository);
    }

    /**
     * Any typed CampaignService is asked for its demo-VPos groups instead of its active ones; this
     * is the only behaviour this builder changes.
     */
    @Override
    protected <T extends Campaign> List<CampaignGroup> getCampaignGroups(CampaignService<T> service) {
        return service.getCampaignGroupsWithCampaignsForDemoVpos();
    }
}
