/*
 * Lombok data holder with a builder and both constructors; the composite key sits in pk, and the
 * price, discount and quantity limits sit beside it.
 */
package su.obvaza.loyalty.service.impl.rest.api.model;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Catalog item sent to the cash server.
 */
@Builder
@Data
@NoArgsConstructor
@AllArgsConstructor
public class InventCatalog {
    private InventCatalogPK pk;
    private BigDecimal tmcPrice;
    private BigDecimal percentdiscount;
    private BigDecimal mincount;
    private BigDecimal maxcount;
    private BigDecimal multiplicity;
}
