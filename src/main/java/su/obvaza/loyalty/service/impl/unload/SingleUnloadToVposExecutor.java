/*
 * Unloads campaigns to the default store through the Vpos chain, on the calling thread. exec keeps
 * the campaigns whose target matches the shop by code or by label, while execToDefaultShop loads
 * the campaigns stored under the shop's code. Both paths end in internalExec, which builds the
 * five loyalty systems and runs one SingleUnloaderToVpos. Unlike the Cs executors, neither path
 * records tag or scheme state.
 */
package su.obvaza.loyalty.service.impl.unload;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import su.obvaza.loyalty.domain.CampaignMetaInfo;
import su.obvaza.loyalty.domain.LoyaltySystem;
import su.obvaza.loyalty.domain.LoyaltyUser;
import su.obvaza.loyalty.service.CampaignMetaInfoService;
import su.obvaza.loyalty.service.discountscheme.LoyaltySchemeBuilder;
import su.obvaza.loyalty.service.impl.rest.api.ShopsController;
import su.obvaza.loyalty.service.impl.rest.api.model.ShopInfoDto;
import su.obvaza.loyalty.util.service.PropertyService;

@Component
public class SingleUnloadToVposExecutor implements UnloadExecutor, UnloadExecutorHelper<SingleUnloaderToVpos> {

    @Autowired
    protected PropertyService propertyService;

    @Autowired
    private ShopsController shopsController;

    protected LoyaltyUser apiUser;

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
        List<CampaignMetaInfo> campaigns = campaignMetaInfos.stream()
                .filter(cmi -> Objects.equals(cmi.getId().getTargetLabelCode(), shopsController.getDefaultStoreCode())
                        ? shop.getShopCode().equals(cmi.getId().getTargetLabelCode())
                        : shop.getShopLabels().stream().anyMatch(label -> label.getCode()
                            .equals(cmi.getId().getTargetLabelCode())))
                .collect(Collectors.toList());
        internalExec(shop, campaigns);
    }

    public void execToDefaultShop(){
        ShopInfoDto shop = shopsController.getShopByCode(shopsController.getDefaultStoreCode(), apiUser);
        // Campaigns come from the service by shop code instead of being filtered from a list the
        // caller passes in.
        List<CampaignMetaInfo> campaigns = campaignMetaInfoService.findCampaignsByTargetLabelCode(shop.getShopCode());
        internalExec(shop, campaigns);
    }

    /**
     * Shared by both entry points. It builds the systems fresh on each call and runs the unloader
     * to completion before returning.
     */
    private void internalExec(ShopInfoDto shop, List<CampaignMetaInfo> campaigns){
        LoyaltySystem discountSystem = builder.buildDiscountYaml();
        LoyaltySystem secondTreeSystem = builder.buildSecondDiscountYaml();
        LoyaltySystem bonusSystem = builder.buildBonusYaml();
        LoyaltySystem bonusPeriodicSystem = builder.buildBonusAccrueYaml();
        LoyaltySystem limitSystem = builder.buildLimitYaml();

        SingleUnloaderToVpos unloader = getUnloader(UnloadContext.builder()
                .shop(shop)
                .campaignMetaInfoService(campaignMetaInfoService)
                .campaigns(campaigns)
                .discountSystem(discountSystem)
                .secondTreeSystem(secondTreeSystem)
                .bonusPeriodicSystem(bonusPeriodicSystem)
                .bonusSystem(bonusSystem)
                .limitSystem(limitSystem)
                .build());
        // run is called directly, so an UnloadDiscountException from a failed chain reaches the
        // caller.
        unloader.run();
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

    @Override
    public SingleUnloaderToVpos getUnloader(UnloadContext unloadContext) {
        // Asks the bean factory for an unloader, passing the context as the constructor argument.
        return beanFactory.getBean(SingleUnloaderToVpos.class, unloadContext);
    }

    private void initApiUser() {
        String login = propertyService.getProperty("api.username");
        String password = propertyService.getProperty("api.password");

        apiUser = LoyaltyUser.builder().userName(login).password(password).build();
    }
}
