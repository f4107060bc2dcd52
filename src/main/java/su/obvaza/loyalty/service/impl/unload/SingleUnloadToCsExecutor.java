/*
 * Unloads campaigns to the default store only, on the calling thread. exec fetches that shop and
 * records its tags and the current unload scheme. It keeps the campaigns that target the shop or
 * "All", builds the five loyalty systems, and runs one SingleUnloaderToCs to completion. The API
 * user is built in init and rebuilt whenever a credential property changes.
 */
package su.obvaza.loyalty.service.impl.unload;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import su.obvaza.loyalty.domain.CampaignMetaInfo;
import su.obvaza.loyalty.domain.LoyaltySystem;
import su.obvaza.loyalty.domain.LoyaltyUser;
import su.obvaza.loyalty.service.CampaignMetaInfoService;
import su.obvaza.loyalty.service.discountscheme.LoyaltySchemeBuilder;
import su.obvaza.loyalty.service.discountscheme.discountstate.LatestKnownTagsStateService;
import su.obvaza.loyalty.service.discountscheme.discountstate.TypeUnloadStateService;
import su.obvaza.loyalty.service.impl.rest.api.ShopsController;
import su.obvaza.loyalty.service.impl.rest.api.model.ShopInfoDto;
import su.obvaza.loyalty.util.service.PropertyService;

@Component
public class SingleUnloadToCsExecutor implements UnloadExecutor, UnloadExecutorHelper<SingleUnloaderToCs>{

    @Autowired
    protected PropertyService propertyService;

    @Autowired
    private ShopsController shopsController;

    protected LoyaltyUser apiUser;

    @Autowired
    private LatestKnownTagsStateService latestKnownTagsStateService;

    @Autowired
    private TypeUnloadStateService typeUnloadStateService;

    @Autowired
    private CampaignMetaInfoService campaignMetaInfoService;

    @Autowired
    private BeanFactory beanFactory;

    @Autowired
    private LoyaltySchemeBuilder builder;

    @Override
    public void exec(List<CampaignMetaInfo> campaignMetaInfos) {
        // One shop is fetched by the default store code, with the current API user.
        ShopInfoDto shop = shopsController.getShopByCode(shopsController.getDefaultStoreCode(), apiUser);

        // The tag state is saved for this shop alone, as a one-element list.
        latestKnownTagsStateService.saveLatestKnownTags(Collections.singletonList(shop));
        typeUnloadStateService.writeCurrentUnloadScheme();

        List<CampaignMetaInfo> campaigns = campaignMetaInfos.stream()
                // entries queued for all shops ("All") belong to the one shop unloaded here
                .filter(cmi -> "All".equals(cmi.getId().getTargetLabelCode())
                        || ((StringUtils.defaultIfEmpty(cmi.getId().getTargetLabelCode(), ""))
                        .equals(shopsController.getDefaultStoreCode())
                        ? shop.getShopCode().equals(cmi.getId().getTargetLabelCode())
                        : shop.getShopLabels().stream().anyMatch(label -> label.getCode()
                                .equals(cmi.getId().getTargetLabelCode()))))
                .collect(Collectors.toList());

        // A fresh set of systems is built on every call.
        LoyaltySystem discountSystem = builder.buildDiscountYaml();
        LoyaltySystem secondTreeSystem = builder.buildSecondDiscountYaml();
        LoyaltySystem bonusSystem = builder.buildBonusYaml();
        LoyaltySystem bonusPeriodicSystem = builder.buildBonusAccrueYaml();
        LoyaltySystem limitSystem = builder.buildLimitYaml();

        SingleUnloaderToCs unloader = getUnloader(UnloadContext.builder()
                .shop(shop)
                .campaignMetaInfoService(campaignMetaInfoService)
                .campaigns(campaigns)
                .discountSystem(discountSystem)
                .secondTreeSystem(secondTreeSystem)
                .bonusPeriodicSystem(bonusPeriodicSystem)
                .bonusSystem(bonusSystem)
                .limitSystem(limitSystem)
                .build());
        // run is called directly, not through an executor, so exec returns only after the whole
        // chain has finished.
        unloader.run();
    }

    @Override
    public SingleUnloaderToCs getUnloader(UnloadContext context) {
        // Asks the bean factory for an unloader, passing the context as the constructor argument.
        return beanFactory.getBean(SingleUnloaderToCs.class, context);
    }

    @PostConstruct
    @Override
    public void init() {
        initApiUser();
        // Only changes to the two credential properties rebuild the user.
        propertyService.addPropertyChangeListener((changedProperty) -> {
            if (Arrays.asList("api.username", "api.password").contains(changedProperty.getPropertyName())) {
                initApiUser();
            }
        });
    }

    private void initApiUser() {
        String login = propertyService.getProperty("api.username");
        String password = propertyService.getProperty("api.password");

        apiUser = LoyaltyUser.builder().userName(login).password(password).build();
    }
}
