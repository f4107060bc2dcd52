package su.obvaza.loyalty.service.dao;

import java.util.List;

import su.obvaza.loyalty.domain.catalogs.Catalog;

/**
 * Операции над каталогом вместе с его позициями (позиции хранятся отдельно и ссылаются на каталог по catalogId).
 */
public interface CatalogMongoRepositoryCustom {

    /**
     * Сохраняет каталог и его позиции; позиции каталога в базе заменяются переданными.
     * @param catalog - каталог с позициями.
     * @return - сохранённый каталог.
     */
    Catalog saveCatalogWithCatalogItems(Catalog catalog);

    /** Удаляет каталог и все его позиции. */
    void removeCatalogWithItems(String catalogId);

    /** Удаляет каталоги и все их позиции. */
    void removeCatalogWithItemsIn(List<Catalog> catalogs);

    /**
     * Загружает каталог вместе с позициями.
     * @return - каталог или null, если его нет.
     */
    Catalog findCatalogWithCatalogItems(String catalogId);
}
