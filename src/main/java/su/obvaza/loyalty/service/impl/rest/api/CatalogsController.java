/*
 * Sends catalog changes for the shop to a remote catalog API: deleting catalogs by id, uploading
 * catalogs together with their items, and checking which catalog ids already exist. Each call goes
 * through the inherited execute with the caller's user and passes the shop code that init reads
 * from a property, so init must run before any of them. unloadCatalogs turns domain catalogs and
 * items into API models inside one request body, and it resolves each item's catalog reference to
 * that catalog's numeric id.
 */
package su.obvaza.loyalty.service.impl.rest.api;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import retrofit2.Response;

import su.obvaza.loyalty.domain.LoyaltyUser;
import su.obvaza.loyalty.domain.catalogs.Catalog;
import su.obvaza.loyalty.domain.catalogs.CatalogItem;
import su.obvaza.loyalty.service.impl.rest.api.body.CatalogWithInventsBody;
import su.obvaza.loyalty.service.impl.rest.api.model.InventCatalog;
import su.obvaza.loyalty.service.impl.rest.api.model.InventCatalogPK;

@Service
public class CatalogsController extends CsAbstractRestController<CatalogsApi> {

    /**
     * Read timeout handed to the parent through getReadTimeout; 600 is used when the property is
     * not set.
     */
    @Value("${catalog.unload.readTimeout:600}")
    private Integer readTimeout;

    private static final Logger log = LoggerFactory.getLogger(CatalogsController.class);
    private static final String CLUSTER_ID = null;
    /**
     * Type value stamped on every uploaded catalog.
     */
    private static final Integer LM_RESERVED_CATALOG_TYPE = 2;

    /**
     * Stays null until init reads it from exchanger.rest.shop.
     */
    private String shopCode;

    public void removeCatalogs(final List<String> catalogsToRemove, LoyaltyUser user) {
        execute(api.deleteCatalogsWithItems(catalogsToRemove, CLUSTER_ID, shopCode), user);
    }


    public void unloadCatalogs(final List<Catalog> catalogs, final List<CatalogItem> items, LoyaltyUser user) {
        List<su.obvaza.loyalty.service.impl.rest.api.model.Catalog> apiCatalogs = new ArrayList<>();
        // Maps each catalog's string id to its numeric catalogId, because items refer to catalogs
        // by the string id. Two catalogs with the same id make toMap throw IllegalStateException.
        Map<String, Integer> catalogsMap = catalogs.stream().collect(Collectors.toMap(Catalog::getId, Catalog::getCatalogId));
        catalogs.forEach(catalog -> {
            su.obvaza.loyalty.service.impl.rest.api.model.Catalog unloadCatalog =
                    su.obvaza.loyalty.service.impl.rest.api.model.Catalog.builder()
                            .name(catalog.getName())
                            .catalogId(catalog.getCatalogId())
                            .type(LM_RESERVED_CATALOG_TYPE)
                            .build();
            apiCatalogs.add(unloadCatalog);
        });

        List<InventCatalog> invents = new ArrayList<>(items.size());
        items.forEach(item -> {
            // For a catalog with id "a1" and catalogId 7, its items get "7". An item whose catalog
            // id is not in the map gets the text "null", since String.valueOf receives a null
            // Integer.
            InventCatalogPK pk = InventCatalogPK.builder()
                    .catalogId(String.valueOf(catalogsMap.get(item.getCatalogId())))
                    .tmcCode(item.getCode())
                    .build();
            InventCatalog inventCatalog = InventCatalog.builder()
                    .tmcPrice(item.getPrice() != null ? BigDecimal.valueOf(item.getPrice().doubleValue()) : null)
                    .percentdiscount(Optional.ofNullable(item.getPercentdiscount()).map(BigDecimal::valueOf).orElse(null))
                    .mincount(Optional.ofNullable(item.getMincount()).map(BigDecimal::valueOf).orElse(null))
                    .maxcount(Optional.ofNullable(item.getMaxcount()).map(BigDecimal::valueOf).orElse(null))
                    .multiplicity(item.getMultiplicity())
                    .pk(pk)
                    .build();
            invents.add(inventCatalog);
        });
        execute(api.saveCatalogWithItems(new CatalogWithInventsBody(apiCatalogs, invents), CLUSTER_ID, shopCode), user);
    }

    public boolean existsCatalogId(final String id, final LoyaltyUser user) {
        // Both null and empty ids are rejected before any request is made.
        if (StringUtils.isEmpty(id)) {
            throw new IllegalArgumentException("Catalog id is empty");
        }
        log.debug("Exist catalog id {}", id);
        Response<Boolean> response = execute(api.existCatalog(id, CLUSTER_ID, shopCode), user);
        // Any non-successful response counts as the catalog not existing.
        if (response.isSuccessful()) {
            return response.body();
        }
        return false;
    }

    public List<Integer> existsCatalogIds(final List<Integer> catalogIds, final LoyaltyUser user) {
        Response<List<Integer>> response = execute(api.getExistsCatalogsIds(catalogIds, CLUSTER_ID, shopCode), user);
        // Returns the server's list as it is, without checking the response status.
        return response.body();
    }

    @Override
    protected void init() {
        // Must run before the API calls, since each of them sends shopCode.
        shopCode = propertyService.getProperty("exchanger.rest.shop");
    }

    @Override
    protected Integer getReadTimeout() {
        return readTimeout;
    }
}
