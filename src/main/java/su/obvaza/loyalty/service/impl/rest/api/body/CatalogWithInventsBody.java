package su.obvaza.loyalty.service.impl.rest.api.body;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import su.obvaza.loyalty.service.impl.rest.api.model.Catalog;
import su.obvaza.loyalty.service.impl.rest.api.model.InventCatalog;

/**
 * Body of the catalogs upload: the catalogs and the items of all of them.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CatalogWithInventsBody {
    private List<Catalog> catalogs;
    /**
     * Items of all catalogs in one list; pk.catalogId ties each item to its catalog.
     */
    private List<InventCatalog> invents;
}
