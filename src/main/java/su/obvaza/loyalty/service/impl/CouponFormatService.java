/*
 * Manages coupon formats in their repository and, when a saved format changes, writes campaign
 * meta info for each active coupon campaign that uses it. save compares the stored format with the
 * new one; only a real change starts the loop over those campaigns. Each campaign gets one meta
 * info entry per shop label, or a single "All" entry, depending on the unloadDiscountByShops
 * property. Most repository and service fields are @Lazy, so they are resolved on first use.
 */
package su.obvaza.loyalty.service.impl;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

import su.obvaza.loyalty.domain.CampaignMetaInfo;
import su.obvaza.loyalty.domain.CampaignMetaInfoId;
import su.obvaza.loyalty.domain.CouponCampaign;
import su.obvaza.loyalty.domain.CouponFormat;
import su.obvaza.loyalty.domain.LoyaltyUser;
import su.obvaza.loyalty.domain.ShopLabel;
import su.obvaza.loyalty.service.dao.CouponFormatRepository;
import su.obvaza.loyalty.service.CampaignMetaInfoService;
import su.obvaza.loyalty.service.CampaignServiceData;
import su.obvaza.loyalty.service.exeptions.ClientException;
import su.obvaza.loyalty.util.service.PropertyService;

@Service
public class CouponFormatService {

    private static final Logger log = LoggerFactory.getLogger(CouponFormatService.class);

    @Autowired
    private PropertyService propertyService;
    
    @Autowired
    @Lazy
    private CouponFormatRepository couponFormatRepository;
    
    @Autowired
    @Lazy
    private CouponCampaignServiceMongo couponCampaignServiceMongo;
    
    @Autowired
    @Lazy
    private CampaignServiceData campaignServiceData; 
    
    @Autowired
    @Lazy
    private CampaignMetaInfoService campaignMetaInfoService;

    /**
     * Runs after injection but currently does no setup.
     */
    @PostConstruct
    public void init(){

    }

    public CouponFormat getCouponFormatById(String id){
        return couponFormatRepository.findOne(id);
    }
    
    public boolean isCouponFormatExist(String id) {
    	// Loads the whole document just to test whether it is there.
    	return couponFormatRepository.findOne(id) != null;
    }
    
    /**
     * Returns the first format marked as default, or null when none is; when several are marked,
     * the rest are ignored.
     */
    public CouponFormat getDefaultCouponFormat() {
    	List<CouponFormat> couponFormats = couponFormatRepository.findByDefaultFormatIsTrue();
    	if (couponFormats.isEmpty()) {
    		return null;
    	}
    	return couponFormats.get(0);
    }

	public List<CouponFormat> findAll() {
		return couponFormatRepository.findAll();
	}

	public CouponFormat findOne(String id) {
		return couponFormatRepository.findOne(id);
	}

	public void delete(String id) {
		couponFormatRepository.delete(id);
	}

	public void delete(CouponFormat couponFormat) {
		couponFormatRepository.delete(couponFormat);
	}

    /**
     * A format without an id, or with an id not yet stored, is saved directly. An existing one
     * whose format value differs from the stored value first writes meta info for the campaigns
     * using it. Objects.equals lets either value be null. The id returned is taken from the saved
     * object.
     */
    public String save(CouponFormat couponFormat) throws ClientException {
		if (couponFormat.getId() != null) {
		    CouponFormat savedFormat = findOne(couponFormat.getId());
		    if (Objects.nonNull(savedFormat) && !Objects.equals(savedFormat.getFormat(), couponFormat.getFormat())) {
			createUnloadForCampaignsUsingFormat(couponFormat);
		    }
		}
		return couponFormatRepository.save(couponFormat).getId();
	}

    private void createUnloadForCampaignsUsingFormat(CouponFormat couponFormat) throws ClientException {
		List<CouponCampaign> campaigns = couponCampaignServiceMongo.getActiveCampaignsUsingTemplate(
				couponFormat.getId());

		if (CollectionUtils.isNotEmpty(campaigns)) {
			// The API credentials from properties become a user used only for the shop group
			// lookup below.
			String userName = propertyService.getProperty("api.username");
			String password = propertyService.getProperty("api.password");
			LoyaltyUser loyaltyUser = LoyaltyUser.builder().userName(userName).password(password).build();

			for (CouponCampaign campaign : campaigns) {

			    // Read again for each campaign, so the by-shop setting decides the output per
			    // campaign.
			    if (BooleanUtils.toBoolean(propertyService.getProperty("unloadDiscountByShops"))) {
					// Campaigns without shop groups get all discount groups with tags; this
					// changes the campaign object in memory only and is not saved here.
					if (campaign.getShopGroupLabels().isEmpty()) {
						campaign.setShopGroupLabels(campaignServiceData.getDiscountGroupsWithTags(loyaltyUser));
					}

					// Flattens every group's labels into one list; a label found in two groups
					// yields two entries.
					List<ShopLabel> shopLabels = campaign.getShopGroupLabels().stream()
							.flatMap(e -> e.getLabels().stream())
							.collect(Collectors.toList());

					for (ShopLabel label : shopLabels) {
						// Each label gives one entry keyed by campaign id and label code, with the
						// campaign's current state; three labels give three entries.
						campaignMetaInfoService.addCampaignMetaInfo(CampaignMetaInfo.builder()
								.id(CampaignMetaInfoId.builder()
										.campaignId(campaign.getId())
										.targetLabelCode(label.getCode())
										.build())
								.state(campaign.getState())
								.build());
					}
				} else {
					// Without per-shop unloading, one entry with target label "All" stands for the
					// whole campaign.
					campaignMetaInfoService.addCampaignMetaInfo(CampaignMetaInfo.builder()
							.id(CampaignMetaInfoId.builder()
									.campaignId(campaign.getId())
									.targetLabelCode("All")
									.build())
							.state(campaign.getState())
							.build());
				}
			}
		}
	}
}
