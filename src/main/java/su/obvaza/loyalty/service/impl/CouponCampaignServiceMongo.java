/*
 * Gives coupon campaigns their MongoDB service by filling in the typed parts of
 * BaseCampaignServiceMongo: the repository, the collection names and the grouping of campaigns.
 * Active and demo campaigns are fetched by the base class and grouped as coupon groups. It adds a
 * query for active campaigns whose results refer to a given template.
 */
package su.obvaza.loyalty.service.impl;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import su.obvaza.loyalty.domain.CampaignGroup;
import su.obvaza.loyalty.domain.CampaignState;
import su.obvaza.loyalty.domain.CouponCampaign;
import su.obvaza.loyalty.domain.converter.CampaignGroupsUtils;
import su.obvaza.loyalty.service.dao.CampaignMongoRepository;
import su.obvaza.loyalty.service.dao.CouponCampaignMongoRepository;

@Service
public class CouponCampaignServiceMongo extends BaseCampaignServiceMongo<CouponCampaign> {

	private static final Logger log = LoggerFactory.getLogger(CouponCampaignServiceMongo.class);

    @Autowired
	private CouponCampaignMongoRepository campaignRepository;


	/**
	 * Passes the domain class to the base service, which uses it for its typed work.
	 */
	protected CouponCampaignServiceMongo() {
		super(CouponCampaign.class);
	}

	@Override
	public CampaignMongoRepository<CouponCampaign, String> getCampaignMongoRepository() {
		return campaignRepository;
	}
	
	@Override
	public List<CampaignGroup> getCampaignGroupsWithActiveCampaigns() {
		log.debug("get campaign groups with active campaigns");
		// Active campaigns come from the base class and are turned into groups by the coupon
		// grouping helper.
		return CampaignGroupsUtils.fillCouponGroups(getActiveCampaigns());
	}
	
	@Override
	public List<CampaignGroup> getCampaignGroupsWithCampaignsForDemoVpos() {
		log.debug("get campaign groups with active campaigns");		
		// Same grouping as above, applied to the campaigns chosen for the demo, with the same
		// debug message.
		return CampaignGroupsUtils.fillCouponGroups(getCampaignsForDemoVpos());
	}

	@Override
	public List<CouponCampaign> getCampaignsByCompositeParentId(String id) {
		// Coupon campaigns have no composite parents, so this lookup always throws.
		throw new UnsupportedOperationException("Coupon campaigns not support composite method");
	}

	@Override
	public String getCampaignsCollectionName() {
		// Names of the MongoDB collections for coupon campaigns and their templates, returned to
		// the base class.
		return "couponCampaign";
	}

	@Override
	public String getCampaignTemplateCollectionName() {
		return "couponCampaignTemplate";
	}

	public List<CouponCampaign> getActiveCampaignsUsingTemplate(String templateId) {
		// Only the ACTIVE state is matched, and the campaign's results must contain the given
		// template id.
		return campaignRepository.findByStateInAndResultsContainsTemplateId(Collections.singletonList(CampaignState.ACTIVE), templateId);
	}
}
