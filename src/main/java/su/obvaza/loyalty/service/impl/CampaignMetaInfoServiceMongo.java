/*
 * Keeps campaign meta-info records in a Mongo repository, each pairing a campaign id and a target
 * label code with the campaign's state. Most methods pass straight through to the repository. On a
 * shop label change, active campaigns matching the labels are gathered from six type-specific
 * campaign services, turned into records and saved in one batch. The unloadDiscountByShops
 * property decides whether a campaign yields one record per shop label or a single record whose
 * target code is "All".
 */
package su.obvaza.loyalty.service.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

import su.obvaza.loyalty.domain.AdvertisingCampaign;
import su.obvaza.loyalty.domain.BonusAutoAccrueCampaign;
import su.obvaza.loyalty.domain.BonusCampaign;
import su.obvaza.loyalty.domain.Campaign;
import su.obvaza.loyalty.domain.CampaignMetaInfo;
import su.obvaza.loyalty.domain.CampaignMetaInfoId;
import su.obvaza.loyalty.domain.CouponCampaign;
import su.obvaza.loyalty.domain.DiscountCampaign;
import su.obvaza.loyalty.domain.LimitCampaign;
import su.obvaza.loyalty.domain.LoyaltyUser;
import su.obvaza.loyalty.domain.ShopGroupLabel;
import su.obvaza.loyalty.domain.ShopLabel;
import su.obvaza.loyalty.service.dao.CampaignMetaInfoMongoRepository;
import su.obvaza.loyalty.service.CampaignMetaInfoService;
import su.obvaza.loyalty.service.CampaignService;
import su.obvaza.loyalty.service.CampaignServiceData;
import su.obvaza.loyalty.service.exeptions.ClientException;
import su.obvaza.loyalty.util.LoyaltyPropertyProfileAware;
import su.obvaza.loyalty.util.service.PropertyService;

@Service
public class CampaignMetaInfoServiceMongo extends LoyaltyPropertyProfileAware implements CampaignMetaInfoService {


    /**
     * One service per campaign type; each is queried in turn when shop labels change.
     */
    @Autowired
    private CampaignService<AdvertisingCampaign> advertisingCampaignServiceMongo;
    @Autowired
    private CampaignService<BonusAutoAccrueCampaign> bonusAutoAccrueCampaignServiceMongo;
    @Autowired
    private CampaignService<BonusCampaign> bonusCampaignServiceMongo;
    @Autowired
    private CampaignService<CouponCampaign> couponCampaignServiceMongo;
    @Autowired
    private CampaignService<DiscountCampaign> discountCampaignServiceMongo;
    @Autowired
    private CampaignService<LimitCampaign> limitCampaignServiceMongo;

    @Autowired
    private CampaignMetaInfoMongoRepository campaignMetaInfoRepository;

    @Autowired
    private PropertyService propertyService;

    /**
     * Spring injects a lazily resolving proxy here, so the actual bean is only looked up when
     * group labels are first fetched.
     */
    @Autowired
    @Lazy
    private CampaignServiceData campaignServiceData;

    @Override
    public void addCampaignMetaInfo(CampaignMetaInfo cmi) {
        // Spring Data save replaces a stored document whose id matches, so re-adding a record with
        // the same id overwrites it.
        campaignMetaInfoRepository.save(cmi);
    }

    @Override
    public List<CampaignMetaInfo> findCampaignsByTargetLabelCode(String targetLabelCode) {
        return campaignMetaInfoRepository.findCampaignsByTargetLabelCode(targetLabelCode);
    }

    @Override
    public void deleteCampaignsMetaInfo(List<CampaignMetaInfo> campaigns) {
        campaignMetaInfoRepository.delete(campaigns);
    }

    @Override
    public void deleteAllCampaignsMetaInfo() {
        campaignMetaInfoRepository.deleteAll();
    }

    @Override
    public List<CampaignMetaInfo> getCampaignsMetaInfo() {
        return campaignMetaInfoRepository.findAll();
    }

    /**
     * Does nothing; every field of this class is an injected bean, so there is no
     * profile-dependent state to clear.
     */
    public void resetProfile() {
    }

    @Override
    public Long getCount() {
        return campaignMetaInfoRepository.count();
    }

    @Override
    public void addCampaignMetaInfosOnShopLabelChange(List<ShopLabel> shopLabels) throws ClientException {
        // A null or empty label list skips all six service calls and saves nothing.
        if (CollectionUtils.isNotEmpty(shopLabels)) {
            List<Campaign> campaigns = new ArrayList<>();
            campaigns.addAll(advertisingCampaignServiceMongo.getActiveByShopLabelCodes(shopLabels));
            campaigns.addAll(bonusAutoAccrueCampaignServiceMongo.getActiveByShopLabelCodes(shopLabels));
            campaigns.addAll(bonusCampaignServiceMongo.getActiveByShopLabelCodes(shopLabels));
            campaigns.addAll(couponCampaignServiceMongo.getActiveByShopLabelCodes(shopLabels));
            campaigns.addAll(discountCampaignServiceMongo.getActiveByShopLabelCodes(shopLabels));
            campaigns.addAll(limitCampaignServiceMongo.getActiveByShopLabelCodes(shopLabels));

            // Records for all campaign types are saved in a single batch call.
            campaignMetaInfoRepository.save(getCampaignMetaInfosFromCampaignsInfo(campaigns));
        }
    }

    private List<CampaignMetaInfo> getCampaignMetaInfosFromCampaignsInfo(List<Campaign> campaigns) throws ClientException {
        // With no matching campaigns the credentials and group labels are never loaded and an
        // empty list is returned.
        if (CollectionUtils.isNotEmpty(campaigns)) {
            // The user is built from the api.username and api.password properties and used only to
            // fetch discount groups with their labels.
            LoyaltyUser loyaltyUser = getLoyaltyUser();
            // Group labels are fetched even when the single-shop mode is later chosen, where they
            // go unused.
            List<ShopGroupLabel> shopGroupLabels = campaignServiceData.getDiscountGroupsWithTags(loyaltyUser);

            return fillCampaignMetaInfos(campaigns, shopGroupLabels);
        }
        return Collections.emptyList();
    }

    private List<CampaignMetaInfo> fillCampaignMetaInfos(List<Campaign> campaigns, List<ShopGroupLabel> shopGroupLabels) {
        // BooleanUtils.toBoolean accepts values such as "true", "yes" or "on" in any case; a
        // missing property gives false, which selects the single-shop branch.
        boolean isUnloadByShops = BooleanUtils.toBoolean(propertyService.getProperty("unloadDiscountByShops"));

        // Each campaign maps to a list of records and flatMap joins them: a campaign with no own
        // group labels, checked against two groups holding 3 and 2 labels, yields 5 records.
        if (isUnloadByShops) {
            return campaigns.stream()
                    .map(campaign -> fillByMultiShops(shopGroupLabels, campaign))
                    .flatMap(Collection::stream)
                    .collect(Collectors.toList());
        } else {
            // Single-shop mode yields exactly one record per campaign.
            return campaigns.stream()
                    .map(CampaignMetaInfoServiceMongo::fillBySingleShop)
                    .collect(Collectors.toList());
        }
    }

    private LoyaltyUser getLoyaltyUser() {
        String userName = propertyService.getProperty("api.username");
        String password = propertyService.getProperty("api.password");
        return LoyaltyUser.builder()
                .userName(userName)
                .password(password)
                .build();
    }

    private static List<CampaignMetaInfo> fillByMultiShops(List<ShopGroupLabel> shopGroupLabels, Campaign campaign) {
        // A campaign's own group labels take precedence; only when it has none are the fetched
        // discount group labels used.
        if (campaign.getShopGroupLabels().isEmpty()) {
            return addCampaignMetaInfos(shopGroupLabels, campaign);
        } else {
            return addCampaignMetaInfos(campaign.getShopGroupLabels(), campaign);
        }
    }

    private static List<CampaignMetaInfo> addCampaignMetaInfos(List<ShopGroupLabel> shopGroupLabels, Campaign campaign) {
        // Every label inside every group becomes a record, so a label code present in two groups
        // yields two records with the same campaign id and target code.
        return shopGroupLabels.stream()
                .flatMap(e -> e.getLabels().stream())
                .map(label -> CampaignMetaInfo.builder()
                        .id(CampaignMetaInfoId.builder()
                                .campaignId(campaign.getId())
                                .targetLabelCode(label.getCode())
                                .build())
                        .state(campaign.getState())
                        .build())
                .collect(Collectors.toList());
    }

    private static CampaignMetaInfo fillBySingleShop(Campaign campaign) {
        // The fixed target code "All" stands in for every shop when records are not split by shop.
        return CampaignMetaInfo.builder()
                .id(CampaignMetaInfoId.builder()
                        .campaignId(campaign.getId())
                        .targetLabelCode("All")
                        .build())
                .state(campaign.getState())
                .build();
    }
}
