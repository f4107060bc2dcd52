package su.obvaza.loyalty.service.impl.rest.api.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Catalog sent to the cash server; catalogId is the cash server's catalog number.
 */
@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Catalog {
    /**
     * An Integer here, while InventCatalogPK carries the catalog number as a String.
     */
    private Integer catalogId;
    private String name;
    private Integer type;
}
