/*
 * Pushes loyalty data to a cash server: catalogs in size-limited batches, catalog removals and the
 * discount scheme, then a generation command. Separately, it saves counters and deletes them
 * locally once they are saved. exchangeDiscountAndCatalogs first fetches the server info and stops
 * if it is missing or fails the discount API version check, then calls runCSExchange. The outcome
 * goes into one static UnloadStatus shared by every instance: it is cleared on success and flagged
 * on any runtime exception, which is then rethrown.
 */
package su.obvaza.loyalty.service.impl;

import java.beans.ConstructorProperties;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.xml.ws.Holder;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import su.obvaza.loyalty.domain.CampaignMetaInfo;
import su.obvaza.loyalty.domain.CounterToUnload;
import su.obvaza.loyalty.domain.LoyaltyUser;
import su.obvaza.loyalty.domain.ServerInfo;
import su.obvaza.loyalty.domain.catalogs.Catalog;
import su.obvaza.loyalty.domain.catalogs.CatalogItem;
import su.obvaza.loyalty.service.dao.CatalogItemMongoRepository;
import su.obvaza.loyalty.domain.utils.UnloadStatus;
import su.obvaza.loyalty.service.ServiceLoyaltyException;
import su.obvaza.loyalty.service.discountscheme.CSDiscountSchemeFactory;
import su.obvaza.loyalty.service.impl.rest.api.CatalogsController;
import su.obvaza.loyalty.service.impl.rest.api.CountersController;
import su.obvaza.loyalty.service.impl.unload.UnloadExecutor;
import su.obvaza.loyalty.util.LoyaltyPropertyProfileAware;
import su.obvaza.loyalty.util.service.PropertyService;

@Service
public class DiscountUnloadService extends LoyaltyPropertyProfileAware implements Serializable {

    private static final Logger log = LoggerFactory.getLogger(DiscountUnloadService.class);
    /**
     * Upper bound on catalogs plus their items gathered into one unload batch, 250000 when the
     * property is not set; a batch can still end up above it, see unloadCatalogs.
     */
    @Value("${catalog.unload.maximum.objects:250000}")
    private Integer maximumCatalogObjects;
    @Autowired
    private CatalogsController catalogs;
    @Autowired
    private CSDiscountSchemeFactory discountSchemaFactory;
    @Autowired
    private RestCampaignDataService restCampaignDataService;
    @Autowired
    private PropertyService propertyService;
    @Autowired
    private CatalogItemMongoRepository catalogItemMongoRepository;
    @Autowired
    private CountersController countersController;
    @Autowired
    private CounterToUnloadMongoRepositoryService counterToUnloadMongoRepositoryService;

    /**
     * Set by resetProfile and overwritten at the start of every exchangeDiscountAndCatalogs call;
     * left null by resetProfile when fetching fails.
     */
    private ServerInfo propertiesChangedCheckCsInfo;

    // Disc system unloading status
    private static final UnloadStatus lastDiscountUnloadStatus = new UnloadStatus("", false);

    /**
     * Refreshes the cached server info on profile reset; a fetch failure leaves the field null
     * instead of failing the reset.
     */
    @Override
    public void resetProfile() {
        // Устанавливаем версию СГУ
        try {
            propertiesChangedCheckCsInfo = restCampaignDataService.getServerInfo();
        } catch (ServiceLoyaltyException e) {
            propertiesChangedCheckCsInfo = null;
        }
    }

    /**
     * Any RuntimeException, including those from the version checks below, marks the shared status
     * as failed before it is rethrown, so getLastDiscountUnloadStatus reports the error even if a
     * caller handles the exception.
     */
    public void exchangeDiscountAndCatalogs(List<Catalog> catalogsToRemove, List<Catalog> catalogsToUnload, boolean unloadSchema,
                                            List<CampaignMetaInfo> campaignMetaInfos, LoyaltyUser user) {

        try {
            // Устанавливаем версию СГУ
            try {
                propertiesChangedCheckCsInfo = restCampaignDataService.getServerInfo();
            } catch (ServiceLoyaltyException e) { // без версии СГУ выгрузку не проводим
                // Unlike resetProfile, a fetch failure here aborts the exchange, and the outer
                // catch still records the failure.
                throw new IllegalStateException("Unable to determine cash server version to use proper CS api.");
            }

            // A null result and a server that fails verificationRestApiVersionDiscount both stop
            // the exchange before anything is sent.
            if (propertiesChangedCheckCsInfo == null) {
                throw new IllegalArgumentException("Failed to get CS's version. Discount and catalogs will not be downloaded");
            }
            // устаревшую версию СГУ не поддерживаем: не выгружаем ни скидочную схему, ни каталоги
            if (!propertiesChangedCheckCsInfo.verificationRestApiVersionDiscount()) {
                throw new IllegalArgumentException("This version CS deprecated and not supported. Discount and catalogs will not be downloaded");
            }
            runCSExchange(catalogsToRemove, catalogsToUnload, unloadSchema, campaignMetaInfos, user);
            setLastDiscountUnloadStatus("", Boolean.FALSE);
        } catch (RuntimeException e) {
            setLastDiscountUnloadStatus("Произошла ошибка выгрузки системы лояльности.", Boolean.TRUE);
            throw e;
        }

    }

    /**
     * Does nothing for a null or empty list; local counters are deleted only when save returns
     * true, so on false they stay and can be sent again later.
     */
    public void exchangeCounters(List<CounterToUnload> counters) {
        if (!CollectionUtils.isEmpty(counters)) {
            boolean countersUnloaded = countersController.save(counters); // метод по выгрузке счетчиков из ЦС
            if (countersUnloaded) { // если все счетчики были выгружены
                counterToUnloadMongoRepositoryService.deleteCounters(counters); // удаляем счетчики
            }
        }
    }

    /**
     * Throws unless there is a non-empty removal list, a non-empty unload list, or unloadSchema is
     * true. Steps run in a fixed order: upload catalogs, then the scheme, then removals. The
     * generation command comes last and only when catalogs were uploaded or removed, so a
     * scheme-only run sends none.
     */
    private void runCSExchange(List<Catalog> catalogsToRemove, List<Catalog> catalogsToUnload, boolean unloadSchema, List<CampaignMetaInfo> campaignMetaInfos, LoyaltyUser user) {
        log.info("Discount Schema upload to REST CS");

        if ((catalogsToRemove == null || catalogsToRemove.isEmpty()) && (catalogsToUnload == null || catalogsToUnload.isEmpty()) && !unloadSchema) {
            throw new IllegalArgumentException("Attempted to upload catalogs to CS. Catalogs passed are empty though.");
        }

        if (!CollectionUtils.isEmpty(catalogsToUnload)) { // если каталоги выгружаются, то выгружаем
            unloadCatalogs(catalogsToUnload, user);  // выгрузка каталога в cash-server
        }

        if (unloadSchema) {
            yamlToReplace(campaignMetaInfos); // выгрузка скидочной схемы
        }

        if (!CollectionUtils.isEmpty(catalogsToRemove)) { // если каталоги удаляются, то удаляем
            removeCatalogs(catalogsToRemove, user);
        }

        if (!CollectionUtils.isEmpty(catalogsToUnload) || !CollectionUtils.isEmpty(catalogsToRemove)) { // если каталоги выгружаются или удаляются, то запускаем генерацию каталогов
            restCampaignDataService.runGenerateDiscount(user, DiscountUnloadService.RunCommand.INVENT_CATALOG, DiscountUnloadService.RunCommand.CATALOG);
        }
    }

    /**
     * Builds batches using a running count of 1 per catalog plus 1 per item. When a catalog pushes
     * the count above maximumCatalogObjects, that catalog is still added and the batch is sent at
     * once. Example with 250000: catalog A with 100000 items gives 100001 and is held; catalog B
     * with 200000 items gives 300002, so A and B are sent together and the count restarts at 0.
     */
    private void unloadCatalogs(List<Catalog> catalogsToUnload, LoyaltyUser user) {
        List<Catalog> resultCatalogs = new ArrayList<>();
        List<CatalogItem> resultItems = new ArrayList<>();

        Iterator<Catalog> iterator = catalogsToUnload.iterator();

        Holder<Integer> counter = new Holder<>(0);
        while (iterator.hasNext()) {
            final Catalog catalog = iterator.next();
            final List<CatalogItem> items = catalogItemMongoRepository.findCatalogItemsByCatalogId(catalog.getId());
            counter.value += (1 + items.size());
            if (counter.value > maximumCatalogObjects) {
                fillResults(resultCatalogs, catalog, resultItems, items);
                catalogs.unloadCatalogs(resultCatalogs, resultItems, user);

                resultCatalogs.clear();
                resultItems.clear();
                // continue skips the tail check, which is fine because the batch was just sent and
                // emptied, so nothing is left over even when this was the last catalog.
                counter.value = 0;
                continue;
            }
            fillResults(resultCatalogs, catalog, resultItems, items);

            // The tail batch is sent if it holds at least one catalog, even when those catalogs
            // have no items.
            if (!iterator.hasNext() && !resultCatalogs.isEmpty()) {
                catalogs.unloadCatalogs(resultCatalogs, resultItems, user);
            }
        }
    }

    /**
     * Appends the catalog and all of its items to the current batch, so a catalog and its items
     * always travel together.
     */
    private static void fillResults(List<Catalog> resultCatalogs, Catalog catalog, List<CatalogItem> resultItems, List<CatalogItem> items) {
        resultCatalogs.add(catalog);
        resultItems.addAll(items);
    }

    /**
     * Null entries are skipped and the remaining catalog ids go as strings in one call; if every
     * entry was null, no call is made.
     */
    private void removeCatalogs(List<Catalog> catalogsToRemove, LoyaltyUser user) {
        final List<String> catalogIds = catalogsToRemove.stream().filter(Objects::nonNull).map(cat -> cat.getCatalogId().toString()).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(catalogIds)) {
            catalogs.removeCatalogs(catalogIds, user);
        }
    }

    private void yamlToReplace(List<CampaignMetaInfo> campaignMetaInfos) {
        UnloadExecutor unloadExecutor = discountSchemaFactory.getUnloadExecutor();
        unloadExecutor.exec(campaignMetaInfos);
    }

    /**
     * Synchronized on the class, so concurrent writers cannot interleave the flag and description
     * updates.
     */
    private static synchronized void setLastDiscountUnloadStatus(String description, boolean haveErrors) {
        lastDiscountUnloadStatus.setHaveErrors(haveErrors);
        lastDiscountUnloadStatus.setDescription(description);
    }

    /**
     * Returns the shared status object itself rather than a copy, so later exchanges change what
     * an earlier caller holds.
     */
    public static UnloadStatus getLastDiscountUnloadStatus() {
        return lastDiscountUnloadStatus;
    }

    /**
     * Generation commands for the cash server; each constant carries the string returned by
     * getValue.
     */
    public enum RunCommand {
        DISC_SYSTEM("DiscSystem"),
        INVENT_CATALOG("InventCatalog"),
        CATALOG("Catalog");

        private String value;

        @ConstructorProperties("value")
        RunCommand(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
