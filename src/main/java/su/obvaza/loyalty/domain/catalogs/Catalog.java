package su.obvaza.loyalty.domain.catalogs;

import java.util.List;

import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.Transient;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Каталог товаров акции. Позиции хранятся в своей коллекции (CatalogItem.catalogId = id) и в
 * документ каталога не пишутся; равенство по значению (дубликаты убираются через distinct).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Catalog {
    @Id
    private String id;
    /** Номер каталога на кассовом сервере. */
    private Integer catalogId;
    private String name;
    /**
     * This list is not persisted and must be filled from CatalogItem documents. It still takes
     * part in equals and hashCode, because Lombok skips only Java transient fields.
     */
    @Transient
    private List<CatalogItem> catalogItems;
}
