/*
 * Discount-campaign variant of BaseCampaignServiceMongo. It gives the base class the
 * DiscountCampaign type, the discount repository and the collection names "discountCampaign" and
 * "discountCampaignTemplate". It also adds discount-specific queries that delegate directly to
 * DiscountCampaignMongoRepository. The two group methods take campaigns from base-class methods,
 * active or demo VPOS, and pass them with every composite campaign to
 * CampaignGroupsUtils.fillDiscountGroups to build campaign groups.
 */
package su.obvaza.loyalty.service.impl;

import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import su.obvaza.loyalty.domain.Campaign;
import su.obvaza.loyalty.domain.CampaignGroup;
import su.obvaza.loyalty.domain.DiscountCampaign;
import su.obvaza.loyalty.domain.converter.CampaignGroupsUtils;
import su.obvaza.loyalty.service.dao.CampaignMongoRepository;
import su.obvaza.loyalty.service.dao.CompositeCampaignMongoRepository;
import su.obvaza.loyalty.service.dao.DiscountCampaignMongoRepository;

@Service
public class DiscountCampaignServiceMongo extends BaseCampaignServiceMongo<DiscountCampaign> {
    private static final Logger log = LoggerFactory.getLogger(DiscountCampaignServiceMongo.class);

    @Autowired
    private DiscountCampaignMongoRepository discountCampaignRepository;

    @Autowired
    private CompositeCampaignMongoRepository compositeCampaignMongoRepository;

    public DiscountCampaignServiceMongo() {
        // Hands the entity class to the base service.
        super(DiscountCampaign.class);
    }

    @Override
    public CampaignMongoRepository<DiscountCampaign, String> getCampaignMongoRepository() {
        // A raw cast adapts the discount repository to the generic repository type the base class
        // expects.
        return (CampaignMongoRepository) discountCampaignRepository;
    }

    @Override
    public List<DiscountCampaign> getCampaignsByCompositeParentId(String id) {
        return discountCampaignRepository.findByCompositeParentId(id);
    }

    /**
     * Passes the shop group name and shop label names unchanged to the repository query.
     */
    public List<Campaign> getActiveByShopGroupAndShopLabelsNames(String shopGrouName, Collection<String> shopLabelsName) {
        return discountCampaignRepository.findActiveByShopGroupAndShopLabelsNames(shopGrouName, shopLabelsName);
    }

    @Override
    public List<CampaignGroup> getCampaignGroupsWithActiveCampaigns() {
        log.debug("get campaign groups with active campaigns");
        List<DiscountCampaign> activeCampaigns = getActiveCampaigns();
        // All composite campaigns are loaded on every call and matched against the active discount
        // campaigns.
        return CampaignGroupsUtils.fillDiscountGroups(
                activeCampaigns,
                compositeCampaignMongoRepository.findAll()
        );
    }

    @Override
    public List<CampaignGroup> getCampaignGroupsWithCampaignsForDemoVpos() {
        log.debug("get campaign groups with active campaigns");
        List<DiscountCampaign> activeCampaigns = getCampaignsForDemoVpos();
        // Same grouping as the active variant, but it starts from the campaigns selected for demo
        // VPOS.
        return CampaignGroupsUtils.fillDiscountGroups(
                activeCampaigns,
                compositeCampaignMongoRepository.findAll()
        );
    }

    @Override
    public String getCampaignsCollectionName() {
        return "discountCampaign";
    }

    @Override
    public String getCampaignTemplateCollectionName() {
        return "discountCampaignTemplate";
    }

    /**
     * Spring Data derives this query from the method name: campaigns whose minPriceIgnored field
     * is true.
     */
    public List<Campaign> getCampaignsMinPriceMinPriceIgnored() {
        return discountCampaignRepository.findByMinPriceIgnoredIsTrue();
    }

}
