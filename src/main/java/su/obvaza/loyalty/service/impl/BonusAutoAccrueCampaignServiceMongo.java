/*
 * Mongo-backed campaign service for BonusAutoAccrueCampaign records, built on
 * BaseCampaignServiceMongo, which reaches storage through the repository from
 * getCampaignMongoRepository. Composite-parent lookups go straight to that repository. Group
 * listings pass the inherited active or demo-VPOS campaigns, together with every composite
 * campaign, to CampaignGroupsUtils.fillBonusAutoAccrueGroups. The composite campaigns are loaded
 * afresh by findAll on each call. The collection-name methods return fixed names for campaigns and
 * templates.
 */
package su.obvaza.loyalty.service.impl;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import su.obvaza.loyalty.domain.BonusAutoAccrueCampaign;
import su.obvaza.loyalty.domain.CampaignGroup;
import su.obvaza.loyalty.domain.converter.CampaignGroupsUtils;
import su.obvaza.loyalty.service.dao.BonusAutoAccrueCampaignMongoRepository;
import su.obvaza.loyalty.service.dao.CampaignMongoRepository;
import su.obvaza.loyalty.service.dao.CompositeCampaignMongoRepository;

@Service
public class BonusAutoAccrueCampaignServiceMongo extends BaseCampaignServiceMongo<BonusAutoAccrueCampaign> {

    private static final Logger log = LoggerFactory.getLogger(BonusAutoAccrueCampaignServiceMongo.class);

    @Autowired
    private BonusAutoAccrueCampaignMongoRepository campaignRepository;

    /**
     * Used only to load all composite campaigns for grouping.
     */
    @Autowired
    private CompositeCampaignMongoRepository compositeCampaignMongoRepository;


    public BonusAutoAccrueCampaignServiceMongo() {
        super(BonusAutoAccrueCampaign.class);
    }

    @Override
    public CampaignMongoRepository<BonusAutoAccrueCampaign, String> getCampaignMongoRepository() {
        return campaignRepository;
    }

    @Override
    public List<BonusAutoAccrueCampaign> getCampaignsByCompositeParentId(String id) {
        // Returns the campaigns whose composite parent id equals the given id, as found by the
        // repository's derived query.
        return campaignRepository.findByCompositeParentId(id);
    }

    @Override
    public List<CampaignGroup> getCampaignGroupsWithActiveCampaigns() {
        log.debug("get campaign groups with active campaigns");
        return CampaignGroupsUtils.fillBonusAutoAccrueGroups(getActiveCampaigns(), compositeCampaignMongoRepository.findAll());
    }

    @Override
    public List<CampaignGroup> getCampaignGroupsWithCampaignsForDemoVpos() {
        log.debug("get campaign groups with active campaigns");
        return CampaignGroupsUtils.fillBonusAutoAccrueGroups(getCampaignsForDemoVpos(), compositeCampaignMongoRepository.findAll());
    }

    @Override
    public String getCampaignsCollectionName() {
        return "bonusAutoAccrueCampaign";
    }

    @Override
    public String getCampaignTemplateCollectionName() {
        return "bonusAutoAccrueCampaignTemplate";
    }

}
