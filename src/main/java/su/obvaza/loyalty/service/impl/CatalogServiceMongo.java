/*
 * Reads, saves and removes a catalog together with its items through the MongoDB catalog
 * repository.
 */
package su.obvaza.loyalty.service.impl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import su.obvaza.loyalty.domain.catalogs.Catalog;
import su.obvaza.loyalty.service.dao.CatalogMongoRepository;

@Service
public class CatalogServiceMongo {

    @Autowired
    private CatalogMongoRepository catalogMongoRepository;

    public Catalog getCatalog(String catalogId){
        // Loads the catalog along with its items in one repository call.
        return catalogMongoRepository.findCatalogWithCatalogItems(catalogId);
    }

    public Catalog saveCatalog(Catalog catalog){
        // Returns what the repository gives back from the save, not the object passed in.
        return catalogMongoRepository.saveCatalogWithCatalogItems(catalog);
    }

    public void removeCatalog(String catalogId){
        // Deletes the catalog and its items by the catalog id.
        catalogMongoRepository.removeCatalogWithItems(catalogId);
    }
}
