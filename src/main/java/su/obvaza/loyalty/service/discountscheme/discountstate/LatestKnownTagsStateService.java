/*
 * Tracks changes to shop labels between runs. A stored snapshot of each shop's labels is compared
 * with the shops currently returned by shopsController. Every label whose shop appeared,
 * disappeared or changed labels is passed to campaignMetaInfoService, and a non-empty result
 * counts as a change of the discount. saveLatestKnownTags replaces the snapshot so later checks
 * compare against it. The API user used to fetch shops is rebuilt from properties whenever its
 * credentials change.
 */
package su.obvaza.loyalty.service.discountscheme.discountstate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import su.obvaza.loyalty.domain.LatestKnownTags;
import su.obvaza.loyalty.domain.LoyaltyUser;
import su.obvaza.loyalty.domain.ShopLabel;
import su.obvaza.loyalty.service.dao.LatestKnownTagsRepository;
import su.obvaza.loyalty.service.CampaignMetaInfoService;
import su.obvaza.loyalty.service.exeptions.ClientException;
import su.obvaza.loyalty.service.impl.rest.api.ShopsController;
import su.obvaza.loyalty.service.impl.rest.api.model.ShopInfoDto;

@Service
public class LatestKnownTagsStateService extends ActivityTrackingDiscountState {
    @Autowired
    private LatestKnownTagsRepository repository;
    @Autowired
    private ShopsController shopsController;
    @Autowired
    private CampaignMetaInfoService campaignMetaInfoService;

    /**
     * Built at startup and rebuilt by the property listener; fillDirtyLabels uses it for every
     * shop query.
     */
    protected LoyaltyUser apiUser;

    @PostConstruct
    private void init() {
        initApiUser();

        // The listener only reacts to api.username or api.password, so the shop query always runs
        // with the latest credentials without a restart.
        propertyService.addPropertyChangeListener(changedProperty -> {
            if (Arrays.asList("api.username", "api.password").contains(changedProperty.getPropertyName()))
                initApiUser();
        });
    }

    private void initApiUser() {
        String login = propertyService.getProperty("api.username");
        String password = propertyService.getProperty("api.password");

        apiUser = LoyaltyUser.builder().userName(login).password(password).build();
    }

    @Override
    protected boolean isChanged() throws ClientException {
        return checkRelevanceTags();
    }

    /**
     * Collects the snapshot into a Set, then deletes the whole repository before saving, so the
     * stored snapshot holds exactly the given shops and no earlier ones.
     */
    public void saveLatestKnownTags(Collection<ShopInfoDto> shops) {
        Collection<LatestKnownTags> latestKnownTags = shops.stream()
                .map(shop -> new LatestKnownTags(shop.getId(), shop.getShopLabels()))
                .collect(Collectors.toSet());

        repository.deleteAll();
        repository.save(latestKnownTags);
    }

    private boolean checkRelevanceTags() throws ClientException {
        List<ShopLabel> dirtyLabels = fillDirtyLabels();

        // Meta info is added on every check, even when the list is empty, and before the result is
        // returned, so this side effect happens each time isChanged runs.
        campaignMetaInfoService.addCampaignMetaInfosOnShopLabelChange(dirtyLabels);

        return CollectionUtils.isNotEmpty(dirtyLabels);
    }

    private List<ShopLabel> fillDirtyLabels() {
        Collection<LatestKnownTags> latestTags = repository.findAll();
        Collection<ShopInfoDto> shops = shopsController.getShops(apiUser);

        List<String> shopIdsFromTag = latestTags.stream().map(LatestKnownTags::getShopId).collect(Collectors.toList());

        // Shops absent from the snapshot count as new, and all their current labels are dirty.
        List<ShopLabel> dirtyLabels = shops.stream().filter(shop -> !shopIdsFromTag.contains(shop.getId())).map(ShopInfoDto::getShopLabels).flatMap(Collection::stream).collect(Collectors.toList());

        // For example, if the snapshot holds shop A with [x, y] and the shops now hold A with [x],
        // the result is [x, x, y]; the list may contain duplicates.
        for (LatestKnownTags latestTag : latestTags) {
            Optional<ShopInfoDto> shopFromCs = shops.stream().filter(shop -> StringUtils.equals(shop.getId(), latestTag.getShopId())).findAny();

            // A shop that is in the snapshot but no longer returned contributes its previously
            // known labels.
            if (!shopFromCs.isPresent()) {
                dirtyLabels.addAll(new ArrayList<>(latestTag.getLabels()));
                continue;
            }

            // Comparison ignores order but counts duplicates; both the current and the previously
            // known labels are added, so a label removed from a still-existing shop is reported.
            if (!CollectionUtils.isEqualCollection(shopFromCs.get().getShopLabels(), latestTag.getLabels())) {
                dirtyLabels.addAll(new ArrayList<>(shopFromCs.get().getShopLabels()));
                dirtyLabels.addAll(new ArrayList<>(latestTag.getLabels()));
            }
        }

        return dirtyLabels;
    }
}
