/*
 * Unloads campaigns to many shops in parallel. exec fetches the shops, updates the stored tag and
 * scheme state, and builds the five loyalty systems once, so every shop shares them. It then
 * groups the campaigns by the shops they target and deletes campaigns that reach no shop. For each
 * shop it hands a MultiUnloaderToCs to a fixed thread pool, unless one for that shop is already
 * waiting. The pool and its queue are created in init and drained in destroy, and the API user is
 * rebuilt whenever its credential properties change.
 */
package su.obvaza.loyalty.service.impl.unload;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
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
public class MultiUnloadToCsExecutor implements UnloadExecutor, UnloadExecutorHelper<MultiUnloaderToCs> {

    private static final Logger log = LoggerFactory.getLogger(MultiUnloadToCsExecutor.class);

    /**
     * Sets the thread count of the pool, 10 when the property is unset.
     */
    @Value("${unload.discount.pools.amount:10}")
    private Integer poolsAmount;

    /**
     * Passed into every unloader's context, 1000 when the property is unset.
     */
    @Value("${unload.retry.delay.time:1000}")
    private Integer delayTime;

    private ExecutorService executor;
    /**
     * This is the pool's own work queue, kept here so pending unloaders can be inspected by shop.
     */
    private BlockingQueue<Runnable> blockingQueue;

    @Autowired
    protected PropertyService propertyService;

    @Autowired
    private ShopsController shopsController;

    @Autowired
    private LatestKnownTagsStateService latestKnownTagsStateService;

    @Autowired
    private TypeUnloadStateService typeUnloadStateService;

    @Autowired
    private CampaignMetaInfoService campaignMetaInfoService;

    @Autowired
    private BeanFactory beanFactory;

    /**
     * Rebuilt by initApiUser at startup and on credential changes, then used when fetching shops.
     */
    protected LoyaltyUser apiUser;

    @Autowired
    private LoyaltySchemeBuilder builder;

    @Override
    public void exec(List<CampaignMetaInfo> campaignMetaInfos) {
        Collection<ShopInfoDto> shops = shopsController.getShops(apiUser);

        // Read before the two state writes below, so those writes can't feed into it.
        boolean isChanged = typeUnloadStateService.isChanged();
        latestKnownTagsStateService.saveLatestKnownTags(shops);
        typeUnloadStateService.writeCurrentUnloadScheme();

        // All five systems are built once per run and the same objects go into every shop's
        // context.
        LoyaltySystem discountSystem = builder.buildDiscountYaml();
        LoyaltySystem secondTreeSystem = builder.buildSecondDiscountYaml();
        LoyaltySystem bonusSystem = builder.buildBonusYaml();
        LoyaltySystem bonusPeriodicSystem = builder.buildBonusAccrueYaml();
        LoyaltySystem limitSystem = builder.buildLimitYaml();

        Map<ShopInfoDto, List<CampaignMetaInfo>> shopCampaignsMap = new HashMap<>();
        List<CampaignMetaInfo> emptyTargetShopsCampaigns = new ArrayList<>();
        // A campaign queued for all shops ("All") goes to every shop; one whose target equals the
        // default store code matches that shop by code; any other target matches shops carrying a
        // label with that code. One campaign may go to many shops.
        for(CampaignMetaInfo cmi : campaignMetaInfos){
            // Example: take shops A with code S1 and B with label L5, and default store code S1.
            // Target "All" lands in both lists, target "S1" only in A's, "L5" only in B's, and
            // "L9" in none.
            List<ShopInfoDto> targetShops = shops.stream()
                    .filter(shop -> "All".equals(cmi.getId().getTargetLabelCode()) || (Objects.equals(cmi.getId().getTargetLabelCode(), shopsController.getDefaultStoreCode())
                            ? shop.getShopCode().equals(cmi.getId().getTargetLabelCode())
                            : shop.getShopLabels().stream().anyMatch(label -> label.getCode().equals(cmi.getId().getTargetLabelCode()))))
                    .collect(Collectors.toList());
            // A campaign that matches no shop is collected for deletion and added to no map entry.
            if (targetShops.isEmpty()){
                emptyTargetShopsCampaigns.add(cmi);
                continue;
            }
            targetShops.forEach(targetShop -> shopCampaignsMap
                    .computeIfAbsent(targetShop, k -> new ArrayList<>())
                    .add(cmi));
        }

        // The delete is called only when at least one campaign matched no shop.
        if (!emptyTargetShopsCampaigns.isEmpty()){
            campaignMetaInfoService.deleteCampaignsMetaInfo(emptyTargetShopsCampaigns);
        }
        shopCampaignsMap.forEach((shop, cmiList) -> {
            // An empty list is skipped unless the unload scheme was reported as changed.
            if (cmiList.isEmpty()){
                if (!isChanged) {
                    return;
                }
            }
            // Each shop gets its own context holding its campaign list and the shared systems, and
            // a new unloader is requested per shop.
            MultiUnloaderToCs unloader = getUnloader(UnloadContext.builder()
                    .shop(shop)
                    .campaignMetaInfoService(campaignMetaInfoService)
                    .campaigns(cmiList)
                    .delayTime(delayTime)
                    .discountSystem(discountSystem)
                    .secondTreeSystem(secondTreeSystem)
                    .bonusPeriodicSystem(bonusPeriodicSystem)
                    .bonusSystem(bonusSystem)
                    .limitSystem(limitSystem)
                    .build());
            // The call returns once the task is queued or started, so exec does not wait for any
            // shop to finish.
            checkInQueueAndExecute(shop, unloader);
        });
    }

    @Override
    public MultiUnloaderToCs getUnloader(UnloadContext context) {
        // Asks the bean factory for an unloader, passing the context as the constructor argument.
        return beanFactory.getBean(MultiUnloaderToCs.class, context);
    }

    /**
     * The scan covers only tasks still waiting in the queue, not ones a thread is running. A shop
     * whose unloader is already running can therefore get another one queued.
     */
    public void checkInQueueAndExecute(ShopInfoDto shop, MultiUnloaderToCs unloader) {
        // Skip the shop when an unloader for it is already waiting in the queue
        if (blockingQueue.stream()
                .filter(e -> Objects.equals(((MultiUnloaderToCs) e).getContext().getShop().getId(), shop.getId()))
                .findFirst().orElse(null) == null) {
            // execute puts the runnable itself into the queue, unlike submit, which would wrap it.
            // That keeps the cast to MultiUnloaderToCs in the scan above valid.
            executor.execute(unloader);
        }
    }

    @PostConstruct
    @Override
    public void init() {
        this.blockingQueue = new LinkedBlockingQueue<>();
        // Core and maximum size are both poolsAmount with zero keep-alive, which gives a fixed
        // pool. Because the LinkedBlockingQueue is unbounded, extra unloaders wait there instead
        // of being rejected.
        this.executor = new ThreadPoolExecutor(poolsAmount, poolsAmount, 0, TimeUnit.MILLISECONDS, blockingQueue);
        initApiUser();
        // Only changes to the two credential properties rebuild the user. Other property changes
        // are ignored.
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

    @PreDestroy
    private void destroy() {
        // shutdown stops new tasks but lets queued and running ones finish.
        executor.shutdown();

        try {
            // If work is still going after 10 seconds, shutdownNow interrupts running unloaders
            // and drops the queued ones.
            if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            // An interrupt while waiting also forces shutdown, and the thread's interrupt flag is
            // restored for the caller.
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
