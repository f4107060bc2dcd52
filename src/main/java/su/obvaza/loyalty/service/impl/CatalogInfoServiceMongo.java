/*
 * Reads the items of one catalog from the MongoDB repository.
 */
package su.obvaza.loyalty.service.impl;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import su.obvaza.loyalty.domain.catalogs.CatalogItem;
import su.obvaza.loyalty.service.dao.CatalogItemMongoRepository;

@Service
public class CatalogInfoServiceMongo {

    @Autowired
    private CatalogItemMongoRepository catalogItemMongoRepository;

    /**
     * Passes the catalog id straight to the repository query and returns its list unchanged.
     */
    public List<CatalogItem> getCatalogItemsByCatalogId(String catalogId){
        return catalogItemMongoRepository.findCatalogItemsByCatalogId(catalogId);
    }
}
