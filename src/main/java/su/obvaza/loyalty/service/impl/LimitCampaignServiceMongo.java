/*
 * Supplies the limit-campaign details to the shared Mongo campaign service base: the entity class,
 * the repository, the collection names, and how active and demo campaigns are grouped.
 * Composite-parent lookups are not offered for this campaign type.
 */
package su.obvaza.loyalty.service.impl;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import su.obvaza.loyalty.domain.CampaignGroup;
import su.obvaza.loyalty.domain.LimitCampaign;
import su.obvaza.loyalty.domain.converter.CampaignGroupsUtils;
import su.obvaza.loyalty.service.dao.CampaignMongoRepository;
import su.obvaza.loyalty.service.dao.LimitCampaignMongoRepository;

@Service
public class LimitCampaignServiceMongo extends BaseCampaignServiceMongo<LimitCampaign> {
    private static final Logger log = LoggerFactory.getLogger(LimitCampaignServiceMongo.class);
    @Autowired
    private LimitCampaignMongoRepository campaignRepository;

    protected LimitCampaignServiceMongo() {
        // Passes LimitCampaign.class so the base class works on this entity type.
        super(LimitCampaign.class);
    }

    @Override
    public CampaignMongoRepository<LimitCampaign, String> getCampaignMongoRepository() {
        // The raw cast returns the limit repository as the generic campaign repository type the
        // base expects.
        return (CampaignMongoRepository) campaignRepository;
    }

    @Override
    public List<LimitCampaign> getCampaignsByCompositeParentId(String id) {
        // Always throws, so callers must not use composite lookups for limit campaigns.
        throw new UnsupportedOperationException("Limit campaigns not support composite method");
    }

    @Override
    public List<CampaignGroup> getCampaignGroupsWithActiveCampaigns() {
        log.debug("get limit campaign groups with active campaigns");
        // Groups are built by fillLimitGroups from the active campaigns that the base class
        // returns.
        return CampaignGroupsUtils.fillLimitGroups(getActiveCampaigns());
    }

    @Override
    public List<CampaignGroup> getCampaignGroupsWithCampaignsForDemoVpos() {
        log.debug("get campaign groups with active campaigns");
        return CampaignGroupsUtils.fillLimitGroups(getCampaignsForDemoVpos());
    }

    @Override
    public String getCampaignsCollectionName() {
        return "limitCampaign";
    }

    @Override
    public String getCampaignTemplateCollectionName() {
        return "limitCampaignTemplate";
    }
}
