/*
 * Stored catalog position with its price, percentage discount, count limits and multiplicity. It
 * links to its catalog through the catalog document's id, which is how Catalog's transient item
 * list is filled.
 */
package su.obvaza.loyalty.domain.catalogs;

import java.math.BigDecimal;

import org.springframework.data.annotation.Id;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Позиция каталога. catalogId - это id документа каталога (Catalog.id), не номер каталога.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CatalogItem {
    @Id
    private String id;
    private String catalogId;
    private String code;
    private String name;
    private Double price;
    private Double percentdiscount;
    private Double mincount;
    private Double maxcount;
    private BigDecimal multiplicity;
}
