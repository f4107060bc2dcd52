/*
 * Checks that CatalogServiceMongo stores a catalog and its items together, and that
 * CatalogInfoServiceMongo finds the same items by catalog id. removeCatalog must delete the
 * catalog and its items while leaving another catalog's items alone. Saving a catalog again must
 * replace its item list rather than add to it. Catalog numbers 801, 802 and 803 are fixed, and
 * each test removes what it saved.
 */
package su.obvaza.loyalty.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import su.obvaza.loyalty.TestApp;
import su.obvaza.loyalty.domain.catalogs.Catalog;
import su.obvaza.loyalty.domain.catalogs.CatalogItem;

/**
 * Каталог акции и его позиции лежат в двух коллекциях и удаляются вместе.
 */
public class CatalogServiceMongoTest {

    private final CatalogServiceMongo catalogs = TestApp.bean(CatalogServiceMongo.class);
    private final CatalogInfoServiceMongo items = TestApp.bean(CatalogInfoServiceMongo.class);

    @Test
    public void catalogIsStoredAndRemovedWithItsItems() {
        // A second catalog is kept so that removal can be shown to affect only the removed
        // catalog's items: after the removal, codes 11 and 12 must still be there.
        Catalog kept = catalogs.saveCatalog(catalog(801, "11", "12"));
        Catalog removed = catalogs.saveCatalog(catalog(802, "21", "22", "23"));

        Catalog loaded = catalogs.getCatalog(removed.getId());
        assertEquals(Integer.valueOf(802), loaded.getCatalogId());
        assertEquals(new HashSet<>(Arrays.asList("21", "22", "23")), codes(loaded.getCatalogItems()));
        // The codes read through the catalog and through the item service must match, which ties
        // the two services to the same items.
        assertEquals(codes(loaded.getCatalogItems()), codes(items.getCatalogItemsByCatalogId(removed.getId())));

        catalogs.removeCatalog(removed.getId());

        assertNull(catalogs.getCatalog(removed.getId()));
        assertTrue(items.getCatalogItemsByCatalogId(removed.getId()).isEmpty());
        assertEquals(new HashSet<>(Arrays.asList("11", "12")), codes(items.getCatalogItemsByCatalogId(kept.getId())));
        catalogs.removeCatalog(kept.getId());
    }

    @Test
    public void savingAgainReplacesItems() {
        Catalog catalog = catalogs.saveCatalog(catalog(803, "31", "32"));
        // The list is replaced with the single item 33, so after saving again the expected codes
        // are {33}, not {31, 32, 33}.
        catalog.setCatalogItems(new ArrayList<>(Collections.singletonList(CatalogItem.builder().code("33").build())));
        catalogs.saveCatalog(catalog);

        assertEquals(Collections.singleton("33"), codes(catalogs.getCatalog(catalog.getId()).getCatalogItems()));
        catalogs.removeCatalog(catalog.getId());
    }

    /**
     * Builds an unsaved catalog with one item per code. Each item is named after its code and
     * priced at 1.5.
     */
    private static Catalog catalog(int number, String... codes) {
        List<CatalogItem> list = Arrays.stream(codes)
                .map(code -> CatalogItem.builder().code(code).name("Товар " + code).price(1.5).build())
                .collect(Collectors.toList());
        return Catalog.builder().catalogId(number).name("Каталог " + number).catalogItems(list).build();
    }

    /**
     * Compares codes as a set, so item order does not matter.
     */
    private static java.util.Set<String> codes(List<CatalogItem> list) {
        return list.stream().map(CatalogItem::getCode).collect(Collectors.toSet());
    }
}
