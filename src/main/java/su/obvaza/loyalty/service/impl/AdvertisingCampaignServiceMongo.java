/*
 * Mongo-backed campaign service for AdvertisingCampaign records, built on
 * BaseCampaignServiceMongo, which reaches storage through the repository returned by
 * getCampaignMongoRepository. The inherited active and demo-VPOS campaign lists are grouped by
 * CampaignGroupsUtils.fillAdvertisingGroups, which, unlike the bonus services in this package,
 * receives no composite campaigns. Lookup by composite parent is not supported and always throws.
 * The two collection-name methods return fixed names for the campaigns and their templates.
 */
package su.obvaza.loyalty.service.impl;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import su.obvaza.loyalty.domain.AdvertisingCampaign;
import su.obvaza.loyalty.domain.CampaignGroup;
import su.obvaza.loyalty.domain.converter.CampaignGroupsUtils;
import su.obvaza.loyalty.service.dao.AdvertisingCampaignMongoRepository;
import su.obvaza.loyalty.service.dao.CampaignMongoRepository;

@Service
public class AdvertisingCampaignServiceMongo extends BaseCampaignServiceMongo<AdvertisingCampaign> {

    private static final Logger log = LoggerFactory.getLogger(AdvertisingCampaignServiceMongo.class);

    @Autowired
    private AdvertisingCampaignMongoRepository campaignRepository;


    public AdvertisingCampaignServiceMongo() {
        // Hands the element class to the base class, which is generic over the campaign type.
        super(AdvertisingCampaign.class);
    }

    @Override
    public CampaignMongoRepository<AdvertisingCampaign, String> getCampaignMongoRepository() {
        return campaignRepository;
    }

    @Override
    public List<CampaignGroup> getCampaignGroupsWithActiveCampaigns() {
        log.debug("get campaign groups with active campaigns");
        return CampaignGroupsUtils.fillAdvertisingGroups(getActiveCampaigns());
    }

    /**
     * Методы не могут быть вызваны, т.к. это реализация специфических операций над композитными кампаниями
     * реализованы в BonusCampaignService.
     *
     * Получение кампаний составной кампании является операцией над кампанией бонусных скидок.
     */
    @Override
    public List<AdvertisingCampaign> getCampaignsByCompositeParentId(String id) {
        throw new UnsupportedOperationException("Advertising campaigns not support composite method");
    }

    @Override
    public List<CampaignGroup> getCampaignGroupsWithCampaignsForDemoVpos() {
        log.debug("get campaign groups with active campaigns");
        // Same grouping as the active variant, applied to the campaigns the base class selects for
        // demo VPOS.
        return CampaignGroupsUtils.fillAdvertisingGroups(getCampaignsForDemoVpos());
    }

    @Override
    public String getCampaignsCollectionName() {
        return "advertisingCampaign";
    }

    @Override
    public String getCampaignTemplateCollectionName() {
        return "advertisingCampaignTemplate";
    }

}
