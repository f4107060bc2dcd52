/*
 * Keeps a catalog and its items in two collections, linked by each item's catalogId. Saving writes
 * the catalog first and then replaces its items. Removal deletes the items before the catalog.
 * Loading reads the catalog by id and attaches its items.
 */
package su.obvaza.loyalty.service.dao;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

import su.obvaza.loyalty.domain.catalogs.Catalog;
import su.obvaza.loyalty.domain.catalogs.CatalogItem;

/**
 * Custom part of CatalogMongoRepository: the catalog document and its items are kept in their two
 * collections, linked by CatalogItem.catalogId = Catalog.id.
 */
public class CatalogMongoRepositoryImpl implements CatalogMongoRepositoryCustom {

    private static final String CATALOG_ID = "catalogId";

    @Autowired
    private MongoOperations mongoTemplate;

    @Override
    public Catalog saveCatalogWithCatalogItems(Catalog catalog) {
        // сначала каталог: при сохранении он получает id, на который ссылаются позиции
        mongoTemplate.save(catalog);
        List<CatalogItem> items = catalog.getCatalogItems();
        // A null item list leaves the stored items untouched, while an empty list deletes them
        // all; saving a catalog with an empty list removes every item of that catalog.
        if (items != null) {
            // Old items are removed before the new ones are inserted, so items missing from the
            // list disappear and no item is stored twice.
            mongoTemplate.remove(new Query(Criteria.where(CATALOG_ID).is(catalog.getId())), CatalogItem.class);
            items.forEach(item -> item.setCatalogId(catalog.getId()));
            if (!items.isEmpty()) {
                mongoTemplate.insert(items, CatalogItem.class);
            }
        }
        return catalog;
    }

    @Override
    public void removeCatalogWithItems(String catalogId) {
        mongoTemplate.remove(new Query(Criteria.where(CATALOG_ID).is(catalogId)), CatalogItem.class);
        mongoTemplate.remove(new Query(Criteria.where("id").is(catalogId)), Catalog.class);
    }

    @Override
    public void removeCatalogWithItemsIn(List<Catalog> catalogs) {
        // каталог без id в базе не хранится; null в $in удалил бы позиции без catalogId
        List<String> ids = catalogs.stream()
                .filter(Objects::nonNull)
                .map(Catalog::getId)
                .filter(Objects::nonNull)
                .distinct()
                .collect(Collectors.toList());
        // An empty id list returns early, so no remove query runs with an empty $in.
        if (ids.isEmpty()) {
            return;
        }
        mongoTemplate.remove(new Query(Criteria.where(CATALOG_ID).in(ids)), CatalogItem.class);
        mongoTemplate.remove(new Query(Criteria.where("id").in(ids)), Catalog.class);
    }

    @Override
    public Catalog findCatalogWithCatalogItems(String catalogId) {
        // findById gives null for an unknown id; no item query then runs, and null is returned.
        Catalog catalog = mongoTemplate.findById(catalogId, Catalog.class);
        if (catalog != null) {
            catalog.setCatalogItems(
                    mongoTemplate.find(new Query(Criteria.where(CATALOG_ID).is(catalogId)), CatalogItem.class));
        }
        return catalog;
    }
}
