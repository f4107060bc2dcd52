package su.obvaza.loyalty.service.dao;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

import su.obvaza.loyalty.domain.catalogs.CatalogItem;

/**
 * The signature must match CatalogItemMongoRepositoryImpl, which supplies the query for this
 * method.
 */
public interface CatalogItemMongoRepository extends MongoRepository<CatalogItem, String> {

    /**
     * Позиции каталога; catalogId - это id каталога в базе (Catalog.id).
     * Выполняется CatalogItemMongoRepositoryImpl.
     */
    List<CatalogItem> findCatalogItemsByCatalogId(final String catalogId);
}
