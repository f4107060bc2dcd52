/*
 * Multi-shop unloader: it filters each campaign tree by the target shop's labels, encodes the
 * result, stores every scheme under property names suffixed with the shop id, and uploads to that
 * shop over REST followed by a discount-generation command. Unloading to VPos is rejected with
 * UnsupportedOperationException.
 */
package su.obvaza.loyalty.service.discountscheme;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import su.obvaza.loyalty.domain.Campaign;
import su.obvaza.loyalty.domain.CampaignGroup;
import su.obvaza.loyalty.domain.LoyaltySystem;
import su.obvaza.loyalty.domain.ShopLabel;
import su.obvaza.loyalty.service.impl.DiscountUnloadService;
import su.obvaza.loyalty.service.impl.model.EncodedDiscount;
import su.obvaza.loyalty.service.impl.model.SystemBase64Utils;
import su.obvaza.loyalty.service.impl.rest.api.ShopsController;
import su.obvaza.loyalty.service.impl.rest.api.model.ShopInfoDto;

@Component
class DiscountSchemeMultiShop extends DiscountScheme {

    private static final Logger log = LoggerFactory.getLogger(DiscountSchemeMultiShop.class);

    @Autowired private ShopsController shopsController;

    @Override
    public void saveDiscountYamlToProperty(String shopId, EncodedDiscount encodedDiscount) {
        // Keys are suffixed with the shop id, for example "last.discount.date" plus shop "42"
        // gives "last.discount.date.42". Only the second scheme is passed through defaultString,
        // so a null second tree is stored as an encoded empty string; getBytes uses the platform
        // default charset.
        propertyService.setProperty(buildPropertiesName("last.discount.date", shopId), getDateNow());
        propertyService.setProperty(
                buildPropertiesName("last.discount.scheme", shopId),
                SystemBase64Utils.encodeSystem(encodedDiscount.getDiscountSystem().getBytes()));
        propertyService.setProperty(
                buildPropertiesName("last.seconddiscount.scheme", shopId),
                SystemBase64Utils.encodeSystem(
                        StringUtils.defaultString(encodedDiscount.getSecondDiscountSystem()).getBytes()));
        propertyService.setProperty(
                buildPropertiesName("last.bonusearn.scheme", shopId),
                SystemBase64Utils.encodeSystem(encodedDiscount.getBonusEarnSystem().getBytes()));
        propertyService.setProperty(
                buildPropertiesName("last.bonuslimit.scheme", shopId),
                SystemBase64Utils.encodeSystem(encodedDiscount.getBonusLimitSystem().getBytes()));
        propertyService.setProperty(
                buildPropertiesName("last.bonusperiodic.scheme", shopId),
                SystemBase64Utils.encodeSystem(encodedDiscount.getBonusPeriodicSystem().getBytes()));
    }

    private String buildPropertiesName(String nameProperties, String suffix) {
        return nameProperties + "." + suffix;
    }

    @Override
    public boolean unloadToCS(EncodedDiscount encodedDiscount, String shopId) {
        // Generation is started only after the upload returns; any exception from either step
        // produces false instead of propagating.
        try {
            restCampaignDataService.unloadSchema(encodedDiscount.encode(), apiUser, shopId);
            restCampaignDataService.runGenerateDiscount(
                    apiUser, shopId, DiscountUnloadService.RunCommand.DISC_SYSTEM);
        } catch (Exception e) {
            log.error(String.format("Error unloading a discount to shop %s", shopId));
            return false;
        }
        return true;
    }

    @Override
    public void unloadToVPos(EncodedDiscount encodedDiscount) {
        throw new UnsupportedOperationException("Unload by shops don't support for VPos");
    }

    @Override
    public EncodedDiscount buildDiscount(
            LoyaltySystem discountSystem,
            LoyaltySystem secondTreeSystem,
            LoyaltySystem bonusSystem,
            LoyaltySystem bonusPeriodicSystem,
            LoyaltySystem limitSystem,
            ShopInfoDto shopInfo) {

        // The bonus periodic tree is converted unfiltered; the other four are filtered by this
        // shop's labels.
        Collection<ShopLabel> currentShopLabels = shopInfo.getShopLabels();
        LoyaltySystem filteredDiscountSystem =
                filterCampaignsByShopLabels(discountSystem, currentShopLabels);
        LoyaltySystem filteredSecondSystem =
                filterCampaignsByShopLabels(secondTreeSystem, currentShopLabels);
        LoyaltySystem filteredBonusSystem = filterCampaignsByShopLabels(bonusSystem, currentShopLabels);
        LoyaltySystem filteredLimitSystem = filterCampaignsByShopLabels(limitSystem, currentShopLabels);

        String discountYaml = convertLoyaltySystemToYaml(filteredDiscountSystem);
        String secondTreeYaml = convertLoyaltySystemToYaml(filteredSecondSystem);
        String bonusYaml = convertLoyaltySystemToYaml(filteredBonusSystem);
        String bonusPeriodicYaml = convertLoyaltySystemToYaml(bonusPeriodicSystem);
        String limitYaml = convertLoyaltySystemToYaml(filteredLimitSystem);

        return new EncodedDiscount(
                discountYaml, secondTreeYaml, bonusYaml, limitYaml, bonusPeriodicYaml);
    }

    /**
     * Builds a new system from filtered copies, so the source trees stay untouched and can be
     * filtered again for the next shop.
     */
    private LoyaltySystem filterCampaignsByShopLabels(
            LoyaltySystem loyaltySystem, Collection<ShopLabel> labels) {
        if (loyaltySystem == null) {
            return null;
        }

        LoyaltySystem result = new LoyaltySystem();
        for (CampaignGroup campaignGroup : loyaltySystem.getCampaignGroups()) {
            result.addGroup(filterGroup(campaignGroup, labels));
        }

        return result;
    }

    /**
     * Recursively filters child groups with the same labels; a group whose campaigns are all
     * filtered out is still kept.
     */
    private CampaignGroup filterGroup(CampaignGroup group, Collection<ShopLabel> labels) {
        CampaignGroup result = copyGroup(group);
        result.setCampaigns(filterCampaignsGroups(group, labels));

        if (CollectionUtils.isNotEmpty(group.getGroups())) {
            for (CampaignGroup childGroup : group.getGroups()) {
                result.addGroups(filterGroup(childGroup, labels));
            }
        }

        return result;
    }

    /**
     * A campaign is kept when each of its shop-group label sets shares at least one label with the
     * shop; a campaign with no label sets is always kept, because allMatch is true on an empty
     * stream. Example: sets {A,B} and {C} with shop labels {A,C} are kept, but with shop labels
     * {A} the campaign is dropped.
     */
    private List<Campaign> filterCampaignsGroups(CampaignGroup group, Collection<ShopLabel> labels) {
        List<Campaign> filteredCampaigns = new ArrayList<>();

        for (Campaign campaign : group.getCampaigns()) {
            boolean isLabelsMatch =
                    campaign.getShopGroupLabels().stream()
                            .allMatch(groupLabel -> CollectionUtils.containsAny(groupLabel.getLabels(), labels));

            if (isLabelsMatch) {
                filteredCampaigns.add(campaign);
            }
        }

        return filteredCampaigns;
    }

    private CampaignGroup copyGroup(CampaignGroup sourceGroup) {
        CampaignGroup group = new CampaignGroup();
        // Copies the group's properties; the caller then replaces its campaigns with the filtered
        // list.
        group.copyProperties(sourceGroup);
        return group;
    }
}
