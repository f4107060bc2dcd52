/*
 * Mongo-backed campaign service for BonusCampaign records, built on BaseCampaignServiceMongo,
 * which reaches storage through the repository from getCampaignMongoRepository. Children of a
 * composite campaign are looked up directly in that repository. Group listings hand the inherited
 * active or demo-VPOS campaigns, plus all composite campaigns fetched by findAll on every call, to
 * CampaignGroupsUtils.fillBonusGroups. Collection names for campaigns and templates are fixed
 * strings.
 */
package su.obvaza.loyalty.service.impl;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import su.obvaza.loyalty.domain.BonusCampaign;
import su.obvaza.loyalty.domain.CampaignGroup;
import su.obvaza.loyalty.domain.converter.CampaignGroupsUtils;
import su.obvaza.loyalty.service.dao.BonusCampaignMongoRepository;
import su.obvaza.loyalty.service.dao.CampaignMongoRepository;
import su.obvaza.loyalty.service.dao.CompositeCampaignMongoRepository;

@Service
public class BonusCampaignServiceMongo extends BaseCampaignServiceMongo<BonusCampaign> {

    private static final Logger log = LoggerFactory.getLogger(BonusCampaignServiceMongo.class);

    @Autowired
    private BonusCampaignMongoRepository campaignRepository;

    /**
     * Read only through findAll, to supply composite campaigns to the grouping.
     */
    @Autowired
    private CompositeCampaignMongoRepository compositeCampaignMongoRepository;


    public BonusCampaignServiceMongo() {
        super(BonusCampaign.class);
    }

    @Override
    public CampaignMongoRepository<BonusCampaign, String> getCampaignMongoRepository() {
        return campaignRepository;
    }

    @Override
    public List<BonusCampaign> getCampaignsByCompositeParentId(String id) {
        // Derived repository query on the composite parent id field, so the result may be empty
        // when nothing matches.
        return campaignRepository.findByCompositeParentId(id);
    }

    @Override
    public List<CampaignGroup> getCampaignGroupsWithActiveCampaigns() {
        log.debug("get campaign groups with active campaigns");
        return CampaignGroupsUtils.fillBonusGroups(getActiveCampaigns(), compositeCampaignMongoRepository.findAll());
    }

    @Override
    public List<CampaignGroup> getCampaignGroupsWithCampaignsForDemoVpos() {
        log.debug("get campaign groups with active campaigns");
        return CampaignGroupsUtils.fillBonusGroups(getCampaignsForDemoVpos(), compositeCampaignMongoRepository.findAll());
    }

    @Override
    public String getCampaignsCollectionName() {
        return "bonusCampaign";
    }

    @Override
    public String getCampaignTemplateCollectionName() {
        return "bonusCampaignTemplate";
    }

}
