package su.obvaza.loyalty.service.impl.rest.api.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Key of a catalog item on the cash server: the catalog number and the product code.
 */
@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
public class InventCatalogPK {
    /**
     * A String here, whereas Catalog.catalogId is an Integer; convert when matching them.
     */
    private String catalogId;
    private String tmcCode;
}
