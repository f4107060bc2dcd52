/*
 * Tests for the campaign clean-up operations, run against beans from TestApp. The operations drop
 * catalogs, card groups and product groups that no condition or result value refers to. They give
 * a fresh UUID id to each counter flagged for regeneration and rewrite the expressions that named
 * it. They also renumber campaign catalogs whose number is already taken on the server. Each test
 * builds a DiscountCampaign in memory with the catalog, condition and values helpers, calls one
 * operation, then asserts on the same objects, because the operations change the campaign in
 * place.
 */
package su.obvaza.loyalty.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.Test;

import su.obvaza.loyalty.TestApp;
import su.obvaza.loyalty.domain.CampaignCondition;
import su.obvaza.loyalty.domain.CampaignProductGroup;
import su.obvaza.loyalty.domain.CampaignResultImpact;
import su.obvaza.loyalty.domain.Counter;
import su.obvaza.loyalty.domain.DiscountCampaign;
import su.obvaza.loyalty.domain.DiscountRate;
import su.obvaza.loyalty.domain.DiscountRatePercent;
import su.obvaza.loyalty.domain.LoyaltyUser;
import su.obvaza.loyalty.domain.SimpleCardGroup;
import su.obvaza.loyalty.domain.catalogs.Catalog;
import su.obvaza.loyalty.domain.catalogs.CatalogItem;
import su.obvaza.loyalty.domain.template.ConditionTemplate;
import su.obvaza.loyalty.domain.template.ResultTemplate;
import su.obvaza.loyalty.service.CampaignChangeOperationsService;
import su.obvaza.loyalty.service.impl.rest.api.CatalogsController;
import su.obvaza.loyalty.service.template.condition.DiscountConditionTemplateEngine;

/**
 * Уборка акции перед сохранением и смена номеров счётчиков и каталогов.
 */
public class CampaignChangeOperationsServiceImplTest {

    /**
     * User passed to the catalog controller and to changeCatalogIdServer; built once and shared by
     * every test.
     */
    private static final LoyaltyUser MANAGER = LoyaltyUser.builder().userName("manager").password("manager").build();

    /**
     * JUnit makes a new instance for each test method, so this bean is looked up again for every
     * test.
     */
    private final CampaignChangeOperationsService operations = TestApp.bean(CampaignChangeOperationsService.class);

    @Test
    public void removesCatalogsNoConditionOrResultUses() throws Exception {
        CatalogServiceMongo catalogs = TestApp.bean(CatalogServiceMongo.class);
        // The three catalogs are stored, not only attached, so the test can check that the unused
        // one is also deleted from storage.
        Catalog byCondition = catalogs.saveCatalog(catalog(701));
        Catalog byResult = catalogs.saveCatalog(catalog(702));
        Catalog unused = catalogs.saveCatalog(catalog(703));

        DiscountCampaign campaign = new DiscountCampaign();
        // The condition refers to catalog 701 by the value under productCatalog in its values map.
        campaign.addCondition(condition("x", values("productCatalog", "701")));
        CampaignResultImpact result = new CampaignResultImpact();
        // The result names 702 under the key gift, and the assertion below still expects 702 to
        // stay, so a matching value keeps a catalog whatever its key.
        result.setValues(values("gift", "702"));
        campaign.addResult(result);
        campaign.setCampaignCatalogs(new ArrayList<>(Arrays.asList(byCondition, byResult, unused)));

        operations.removeExcessCatalogs(campaign);

        // Kept catalogs are compared as a set of numbers, so their order in the campaign list does
        // not matter.
        assertEquals(new HashSet<>(Arrays.asList(701, 702)),
                campaign.getCampaignCatalogs().stream().map(Catalog::getCatalogId).collect(Collectors.toSet()));
        assertNull(catalogs.getCatalog(unused.getId()));
        // The unused catalog's items go with it, not only the catalog record.
        assertTrue(TestApp.bean(CatalogInfoServiceMongo.class).getCatalogItemsByCatalogId(unused.getId()).isEmpty());
        // A kept catalog still has the single item the catalog helper gave it.
        assertEquals(1, catalogs.getCatalog(byCondition.getId()).getCatalogItems().size());
        // The kept catalogs are removed by hand because the store is shared with other tests.
        catalogs.removeCatalog(byCondition.getId());
        catalogs.removeCatalog(byResult.getId());
    }

    @Test
    public void dropsCardAndProductGroupsNothingRefersTo() throws Exception {
        DiscountCampaign campaign = new DiscountCampaign();
        // Only cg1 is named by a condition value; cg2 is named nowhere and should go.
        campaign.addCondition(condition("x", values("cards", "cg1")));
        CampaignResultImpact result = new CampaignResultImpact();
        // The result names pg2, so pg1 is the product group with no reference.
        result.setValues(values("group", "pg2"));
        campaign.addResult(result);
        Map<String, List<SimpleCardGroup>> cardGroups = new HashMap<>();
        cardGroups.put("cg1", new ArrayList<>());
        cardGroups.put("cg2", new ArrayList<>());
        campaign.setSimpleCardGroups(cardGroups);
        Map<String, List<CampaignProductGroup>> productGroups = new HashMap<>();
        productGroups.put("pg1", Collections.singletonList(new CampaignProductGroup("1", "Молоко")));
        productGroups.put("pg2", Collections.singletonList(new CampaignProductGroup("2", "Хлеб")));
        campaign.setProductGroups(productGroups);
        // The shop for product groups must survive while at least one product group is kept.
        campaign.setShopIdForProductGroup("1");

        operations.removeExcessCardCroups(campaign);
        operations.removeExcessProductGroups(campaign);

        assertEquals(Collections.singleton("cg1"), campaign.getSimpleCardGroups().keySet());
        assertEquals(Collections.singleton("pg2"), campaign.getProductGroups().keySet());
        assertEquals("1", campaign.getShopIdForProductGroup());

        // ни одна группа товаров не нужна: магазин для групп сбрасывается
        result.setValues(values("group", "none"));
        // After the result points to none, which matches no group, every product group goes and
        // the shop is cleared with them.
        operations.removeExcessProductGroups(campaign);
        assertTrue(campaign.getProductGroups().isEmpty());
        assertNull(campaign.getShopIdForProductGroup());
    }

    @Test
    public void regeneratesFlaggedCounterIdsInExpressions() throws Exception {
        // The old id is not a bare UUID, so the UUID round trip below can only pass if the id was
        // replaced.
        String old = "ctr.(" + UUID.randomUUID() + ")";
        String kept = "keep-" + UUID.randomUUID();
        // Only this counter is flagged for a new id; the fixed counter below has no flag and must
        // keep its id.
        Counter generated = Counter.builder().id(old).isGenerateCounterId(true).build();
        Counter fixed = Counter.builder().id(kept).build();
        CampaignResultImpact result = new CampaignResultImpact();
        DiscountRatePercent rate = new DiscountRatePercent();
        rate.setCalculationType(DiscountRate.CalculationType.CALCULATED);
        rate.setCalculateExpression("counter('" + old + "') * 2");
        result.setRate(rate);
        // The old id appears in three places: the rate expression, a result condition and a
        // campaign condition. Each must be rewritten.
        result.setConditions(new ArrayList<>(Collections.singletonList(condition("counter('" + old + "') > 3", null))));
        result.addCounter(generated);
        result.addCounter(fixed);
        DiscountCampaign campaign = new DiscountCampaign();
        // This expression names both counters, so the rewrite must change only the flagged one's
        // reference.
        campaign.addCondition(condition("counter('" + old + "') < 10 and counter('" + kept + "') < 5", null));
        campaign.addResult(result);

        operations.changeIdCounter(campaign);

        String id = generated.getId();
        // UUID.fromString followed by toString gives back the same text only for a canonical UUID
        // string, so this checks the new id's form.
        assertEquals(id, UUID.fromString(id).toString());
        assertEquals(kept, fixed.getId());
        assertEquals("counter('" + id + "') * 2", rate.getCalculateExpression());
        assertEquals("counter('" + id + "') > 3", result.getConditions().get(0).getExpression());
        // Every reference to the old id is gone, while the kept counter's reference is left as it
        // was.
        assertEquals("counter('" + id + "') < 10 and counter('" + kept + "') < 5", campaign.getCondition(0).getExpression());
    }

    @Test
    public void serverCatalogIdReplacesIdTakenOnCashServer() throws Exception {
        LoyaltyGenerateIdService ids = TestApp.bean(LoyaltyGenerateIdService.class);
        CatalogsController cs = TestApp.bean(CatalogsController.class);
        // Next number from the SEQUENCE_CATALOG sequence; it is put on the server below, so it
        // counts as taken there.
        int taken = ids.generateId("SEQUENCE_CATALOG");
        // a free id that holds the taken one, as 12 and 123
        int free = Integer.parseInt(taken + "3");
        // The server catalog has the taken number but its own id, so it is a different catalog
        // from the campaign's clash.
        Catalog onServer = catalog(taken);
        onServer.setId("server-" + UUID.randomUUID());
        // The catalog reaches the server through the controller's unload call, which
        // existsCatalogId is then asked about.
        cs.unloadCatalogs(Collections.singletonList(onServer), new ArrayList<>(), MANAGER);

        Catalog clash = catalog(taken);
        Catalog own = catalog(free);
        DiscountCampaign campaign = new DiscountCampaign();
        // The expression lists both numbers, and free begins with the digits of taken. A plain
        // text swap would also break free: with taken 12 and free 123, changing 12 to 57 would
        // turn 123 into 573. The assertion below expects free to stay whole.
        campaign.addCondition(condition("cf.inventQuantInCheckByCatalog([u'" + taken + "',u'" + free + "'],False)",
                values("productCatalog", String.valueOf(taken))));
        CampaignResultImpact result = new CampaignResultImpact();
        DiscountRatePercent rate = new DiscountRatePercent();
        rate.setCalculationType(DiscountRate.CalculationType.CALCULATED);
        // The rate names only the free number, so it must come back unchanged.
        rate.setCalculateExpression("rf.inventSumInCheckByCatalog([u'" + free + "']) * 0.1");
        result.setRate(rate);
        result.setValues(values("catalog", String.valueOf(taken)));
        campaign.addResult(result);
        campaign.setCampaignCatalogs(new ArrayList<>(Arrays.asList(clash, own)));

        // Only catalogs whose number is taken on the server should be renumbered; the campaign
        // objects are changed in place.
        operations.changeCatalogIdServer(campaign, MANAGER);

        int moved = clash.getCatalogId();
        assertNotEquals(taken, moved);
        // The new number must itself be free on the server.
        assertFalse(cs.existsCatalogId(String.valueOf(moved), MANAGER));
        assertEquals(Integer.valueOf(free), own.getCatalogId());
        // Renumbering replaces numbers but neither adds nor drops catalogs.
        assertEquals(2, campaign.getCampaignCatalogs().size());
        assertEquals("cf.inventQuantInCheckByCatalog([u'" + moved + "',u'" + free + "'],False)", campaign.getCondition(0).getExpression());
        assertEquals("rf.inventSumInCheckByCatalog([u'" + free + "']) * 0.1", rate.getCalculateExpression());
        // Condition and result values that named the taken number now name the moved one.
        assertEquals(String.valueOf(moved), campaign.getCondition(0).getValues().get("productCatalog"));
        assertEquals(String.valueOf(moved), result.getValues().get("catalog"));
    }

    @Test
    public void serverCatalogIdRefillsTemplateConditions() throws Exception {
        LoyaltyGenerateIdService ids = TestApp.bean(LoyaltyGenerateIdService.class);
        DiscountConditionTemplateEngine engine = TestApp.bean(DiscountConditionTemplateEngine.class);
        int taken = ids.generateId("SEQUENCE_CATALOG");
        Catalog onServer = catalog(taken);
        onServer.setId("server-" + UUID.randomUUID());
        TestApp.bean(CatalogsController.class).unloadCatalogs(Collections.singletonList(onServer), new ArrayList<>(), MANAGER);

        // Template loaded from the engine by the id 142; the condition's expression is filled from
        // it with the inputs map.
        ConditionTemplate template = engine.getTemplate("142");
        Map<String, String> inputs = values("productCatalog", String.valueOf(taken));
        CampaignCondition condition = condition(engine.fillExpression(template, inputs), inputs);
        // The condition keeps its template, so the operation can fill the expression again from
        // new values.
        condition.setTemplate(template);
        DiscountCampaign campaign = new DiscountCampaign();
        campaign.addCondition(condition);
        // The campaign has no results, only an empty result template, so only the condition can be
        // affected.
        campaign.setResults(new ArrayList<>());
        campaign.setResultTemplate(new ResultTemplate());
        Catalog clash = catalog(taken);
        campaign.setCampaignCatalogs(new ArrayList<>(Collections.singletonList(clash)));

        operations.changeCatalogIdServer(campaign, MANAGER);

        assertNotEquals(Integer.valueOf(taken), clash.getCatalogId());
        Map<String, String> expected = values("productCatalog", String.valueOf(clash.getCatalogId()));
        // The inputs map now holds the new catalog number instead of the taken one.
        assertEquals(expected, condition.getValues());
        // The expression equals what the template yields for the new values, not a text edit of
        // the old expression.
        assertEquals(engine.fillExpression(template, expected), condition.getExpression());
    }

    private static Catalog catalog(int number) {
        // Each catalog gets one item with code 100 followed by the number and price 10, so stored
        // catalogs are not empty.
        CatalogItem item = CatalogItem.builder().code("100" + number).name("Товар").price(10.0).build();
        return Catalog.builder().catalogId(number).name("Каталог " + number)
                .catalogItems(new ArrayList<>(Collections.singletonList(item))).build();
    }

    /**
     * Values may be null; the counter test builds conditions that have only an expression.
     */
    private static CampaignCondition condition(String expression, Map<String, String> values) {
        CampaignCondition condition = new CampaignCondition();
        condition.setExpression(expression);
        condition.setValues(values);
        return condition;
    }

    private static Map<String, String> values(String key, String value) {
        // A mutable HashMap, so an operation can put a new value into a condition's or result's
        // map.
        Map<String, String> values = new HashMap<>();
        values.put(key, value);
        return values;
    }
}
