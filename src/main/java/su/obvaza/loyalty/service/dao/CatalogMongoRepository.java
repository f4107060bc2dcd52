package su.obvaza.loyalty.service.dao;

import org.springframework.data.mongodb.repository.MongoRepository;

import su.obvaza.loyalty.domain.catalogs.Catalog;

/**
 * Catalogs; their items live in the catalog item collection and are handled by the
 * CatalogMongoRepositoryCustom operations.
 */
public interface CatalogMongoRepository extends MongoRepository<Catalog, String>, CatalogMongoRepositoryCustom {
}
