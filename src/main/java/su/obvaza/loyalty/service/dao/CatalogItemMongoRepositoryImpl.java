package su.obvaza.loyalty.service.dao;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

import su.obvaza.loyalty.domain.catalogs.CatalogItem;

/**
 * Чтение позиций каталога. Бин внедряется по классу; по имени он же служит собственной реализацией
 * CatalogItemMongoRepository.
 */
@Repository
public class CatalogItemMongoRepositoryImpl {

    @Autowired
    private MongoOperations mongoTemplate;

    /**
     * Все позиции каталога.
     * @param catalogId - id каталога в базе (Catalog.id).
     * @return - позиции каталога.
     */
    public List<CatalogItem> findCatalogItemsByCatalogId(String catalogId) {
        // An unknown id gives an empty list, not null; a null catalogId matches items whose
        // catalogId is null or missing.
        return mongoTemplate.find(new Query(Criteria.where("catalogId").is(catalogId)), CatalogItem.class);
    }
}
