/*
 * Integration tests for DiscountExchangeService, which builds the loyalty scheme from stored
 * campaigns and sends it, with catalogs and counters, to the cash server. Here the cash server is
 * CashServerStub, which records what it is sent. Each test saves campaigns through the Mongo
 * campaign services; saving puts rows in the unload queue that queued reads. The test then runs
 * the unload directly or through a Quartz job and checks the YAML parts of the scheme, the saved
 * properties and the queue. Names, conditions and catalog numbers carry System.nanoTime, so data
 * from other tests in the shared store does not match.
 */
package su.obvaza.loyalty.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.quartz.JobKey;
import org.quartz.impl.StdSchedulerFactory;
import org.yaml.snakeyaml.Yaml;

import com.fasterxml.jackson.databind.node.ObjectNode;

import su.obvaza.loyalty.TestApp;
import su.obvaza.loyalty.domain.AdvertisingCampaign;
import su.obvaza.loyalty.domain.BonusCampaign;
import su.obvaza.loyalty.domain.Campaign;
import su.obvaza.loyalty.domain.CampaignCondition;
import su.obvaza.loyalty.domain.CampaignMetaInfo;
import su.obvaza.loyalty.domain.CampaignResult;
import su.obvaza.loyalty.domain.CampaignResultImpact;
import su.obvaza.loyalty.domain.CampaignResultMessage;
import su.obvaza.loyalty.domain.CampaignState;
import su.obvaza.loyalty.domain.CatalogRemovalMetaInfo;
import su.obvaza.loyalty.domain.Counter;
import su.obvaza.loyalty.domain.DiscountCampaign;
import su.obvaza.loyalty.domain.DiscountRate;
import su.obvaza.loyalty.domain.DiscountRatePercent;
import su.obvaza.loyalty.domain.LoyaltyUser;
import su.obvaza.loyalty.domain.ShopGroupLabel;
import su.obvaza.loyalty.domain.ShopLabel;
import su.obvaza.loyalty.domain.catalogs.Catalog;
import su.obvaza.loyalty.domain.catalogs.CatalogItem;
import su.obvaza.loyalty.service.CampaignMetaInfoService;
import su.obvaza.loyalty.service.dao.CatalogRemovalMetaInfoMongoRepository;
import su.obvaza.loyalty.service.impl.model.SystemBase64Utils;
import su.obvaza.loyalty.service.impl.rest.api.CatalogsController;
import su.obvaza.loyalty.service.impl.rest.api.CountersController;
import su.obvaza.loyalty.stubs.CashServerStub;
import su.obvaza.loyalty.util.service.PropertyService;

/** Unload of the scheme, catalogs and counters to the cash server, also by Quartz. */
public class DiscountExchangeServiceTest {

    /**
     * User passed to every exchange and controller call.
     */
    private static final LoyaltyUser API = LoyaltyUser.builder().userName("api").password("api").build();

    @Test
    public void activeCampaignsReachCashServerOnce() throws Exception {
        // The tag makes this test's condition text and catalog number unique in the shared store.
        long tag = System.nanoTime();
        // The catalog number is the tag mod one billion so it fits an int; a tag of 12345678901234
        // gives 678901234.
        Catalog catalog = TestApp.bean(CatalogServiceMongo.class).saveCatalog(Catalog.builder()
                .catalogId((int) (tag % 1_000_000_000)).name("Каталог " + tag)
                .catalogItems(Collections.singletonList(CatalogItem.builder().code("T" + tag).price(10.0).build()))
                .build());
        DiscountCampaign discount = campaign(new DiscountCampaign(), "check['sum'] >= " + tag, "7");
        discount.setCampaignCatalogs(Collections.singletonList(catalog));
        Counter counter = new Counter();
        counter.setId("cnt-" + tag);
        // The counter is attached to the first result, so unloading the campaign should also
        // create it on the server.
        discount.getResults().get(0).setCounters(Collections.singletonList(counter));
        TestApp.bean(DiscountCampaignServiceMongo.class).saveCampaign(discount);
        BonusCampaign bonus = campaign(new BonusCampaign(), "card['type'] == 'b" + tag + "'", "check['sum'] * 0.1");
        // The bonus campaign is marked actual with all; the test expects it in the group named
        // additional, while the discount campaign lands in default.
        bonus.setActualWithAll(true);
        TestApp.bean(BonusCampaignServiceMongo.class).saveCampaign(bonus);

        exchange().synchronizeDiscountAndCatalogsDelayed(API);

        // Last scheme the stub received; each part is a YAML string under its system key.
        ObjectNode scheme = CashServerStub.lastSystemLoyalty();
        assertNotNull(scheme);
        String discountYaml = CashServerStub.schemePart(scheme, "discountSystem");
        String bonusYaml = CashServerStub.schemePart(scheme, "bonusEarnSystem");
        assertEquals("default", groupOf(discountYaml, discount.getId()));
        assertTrue(discountYaml, discountYaml.contains("check['sum'] >= " + tag));
        assertEquals("additional", groupOf(bonusYaml, bonus.getId()));
        assertTrue(bonusYaml, bonusYaml.contains("card['type'] == 'b" + tag + "'"));

        PropertyService properties = TestApp.bean(PropertyService.class);
        // The last YAML sent for each system is kept in properties, here compared with what
        // reached the stub.
        assertEquals(discountYaml, properties.getProperty("last.discount.scheme"));
        assertEquals(bonusYaml, properties.getProperty("last.bonusearn.scheme"));
        // A successful run empties the queue for these campaigns.
        assertEquals(0, queued(discount.getId(), bonus.getId()).size());
        // The campaign's catalog and its result's counter both reached the server.
        assertTrue(TestApp.bean(CatalogsController.class).existsCatalogId(String.valueOf(catalog.getCatalogId()), API));
        assertTrue(TestApp.bean(CountersController.class).isExist(counter.getId()));

        // nothing changed: nothing is sent (rows other tests queued by shops for labels of other
        // shops are never consumed in single-shop mode, so they are dropped first)
        CampaignMetaInfoService queue = TestApp.bean(CampaignMetaInfoService.class);
        // Clears the whole queue so that leftover rows from other tests cannot make this run send
        // anything.
        queue.deleteCampaignsMetaInfo(queue.getCampaignsMetaInfo());
        exchange().synchronizeDiscountAndCatalogsDelayed(API);
        // assertSame checks that the stub still holds the very same object, so no new scheme was
        // sent.
        assertSame(scheme, CashServerStub.lastSystemLoyalty());
    }

    @Test
    public void unloadQueueIsConsumedByRun() throws Exception {
        long tag = System.nanoTime();
        Catalog catalog = TestApp.bean(CatalogServiceMongo.class).saveCatalog(Catalog.builder()
                .catalogId((int) (tag % 1_000_000_000)).name("Каталог " + tag)
                .catalogItems(Collections.singletonList(CatalogItem.builder().code("T" + tag).price(5.0).build()))
                .build());
        String catalogId = String.valueOf(catalog.getCatalogId());
        DiscountCampaign campaign = campaign(new DiscountCampaign(), "check['sum'] >= " + tag, "3");
        campaign.setCampaignCatalogs(Collections.singletonList(catalog));
        DiscountCampaignServiceMongo service = TestApp.bean(DiscountCampaignServiceMongo.class);
        service.saveCampaign(campaign);
        // Saving the campaign queues exactly one row for it.
        assertEquals(1, queued(campaign.getId()).size());
        exchange().synchronizeDiscountAndCatalogsDelayed(API);
        assertEquals(0, queued(campaign.getId()).size());
        assertTrue(TestApp.bean(CatalogsController.class).existsCatalogId(catalogId, API));

        // Closing and saving again queues the campaign once more, and that row is consumed by the
        // next run.
        campaign.setState(CampaignState.CLOSE);
        service.saveCampaign(campaign);
        assertEquals(1, queued(campaign.getId()).size());
        exchange().synchronizeDiscountAndCatalogsDelayed(API);
        assertEquals(0, queued(campaign.getId()).size());
        String discountYaml = CashServerStub.schemePart(CashServerStub.lastSystemLoyalty(), "discountSystem");
        // The newline makes the match end right after the tag, so a condition with a longer number
        // starting with the same digits is not counted.
        assertFalse(discountYaml, discountYaml.contains("check['sum'] >= " + tag + "\n"));

        // the closed campaign's catalog leaves the cash server a day later, with the next change
        CatalogRemovalMetaInfoMongoRepository removals = TestApp.bean(CatalogRemovalMetaInfoMongoRepository.class);
        // Removal record that closing the campaign left for its catalog; get fails the test if
        // none exists.
        CatalogRemovalMetaInfo removal = removals.findAll().stream()
                .filter(r -> campaign.getId().equals(r.getCampaignMetaInfoId())).findFirst().get();
        // Right after closing, the catalog is still on the server.
        assertTrue(TestApp.bean(CatalogsController.class).existsCatalogId(catalogId, API));
        // The removal time is moved one second into the past so the record is due.
        removal.setTimeToRemove(new Date(System.currentTimeMillis() - 1000));
        removals.save(removal);
        // A new campaign gives the next run a change to send, with its own unique condition.
        service.saveCampaign(campaign(new DiscountCampaign(), "check['sum'] >= " + (tag + 1), "1"));
        exchange().synchronizeDiscountAndCatalogsDelayed(API);
        assertFalse(TestApp.bean(CatalogsController.class).existsCatalogId(catalogId, API));
        // Once the catalog is removed, its removal records for the campaign are deleted.
        assertEquals(0L, removals.countByCampaignMetaInfoId(campaign.getId()));
    }

    @Test
    public void emptyCatalogReachesCashServer() throws Exception {
        long tag = System.nanoTime();
        CampaignMetaInfoService queue = TestApp.bean(CampaignMetaInfoService.class);
        // The queue is emptied first so this run unloads only this campaign.
        queue.deleteCampaignsMetaInfo(queue.getCampaignsMetaInfo());
        Catalog catalog = TestApp.bean(CatalogServiceMongo.class).saveCatalog(Catalog.builder()
                .catalogId((int) (tag % 1_000_000_000)).name("Каталог " + tag).catalogItems(new ArrayList<>()).build());
        DiscountCampaign campaign = campaign(new DiscountCampaign(), "check['sum'] >= " + tag, "2");
        campaign.setCampaignCatalogs(Collections.singletonList(catalog));
        TestApp.bean(DiscountCampaignServiceMongo.class).saveCampaign(campaign);

        exchange().synchronizeDiscountAndCatalogsDelayed(API);
        assertTrue(TestApp.bean(CatalogsController.class).existsCatalogId(String.valueOf(catalog.getCatalogId()), API));
    }

    @Test
    public void quartzUnloadJobUnloads() throws Exception {
        long tag = System.nanoTime();
        DiscountCampaign discount = campaign(new DiscountCampaign(), "check['sum'] >= " + tag, "5");
        TestApp.bean(DiscountCampaignServiceMongo.class).saveCampaign(discount);

        // Fires the unload job by name jobsQuartz in group jobUnload on the default scheduler,
        // which runs it on its own thread.
        new StdSchedulerFactory().getScheduler().triggerJob(new JobKey("jobsQuartz", "jobUnload"));

        // Polls up to 100 times at 100 ms, about ten seconds, until the campaign's queue row is
        // gone.
        for (int i = 0; i < 100 && !queued(discount.getId()).isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals(0, queued(discount.getId()).size());
        String discountYaml = CashServerStub.schemePart(CashServerStub.lastSystemLoyalty(), "discountSystem");
        assertEquals("default", groupOf(discountYaml, discount.getId()));
    }

    @Test
    public void byShopsEachShopGetsItsCampaigns() throws Exception {
        PropertyService properties = TestApp.bean(PropertyService.class);
        // Old value of the switch, put back in the finally block so other tests see the setting
        // they expect.
        String byShops = properties.getProperty("unloadDiscountByShops");
        // queued for all shops ("All") before unloading by shops was switched on
        long tag = System.nanoTime();
        // With the switch off, this campaign is queued for all shops.
        properties.setProperty("unloadDiscountByShops", "false");
        DiscountCampaign everywhere = campaign(new DiscountCampaign(), "check['sum'] >= " + (tag + 1), "8");
        TestApp.bean(DiscountCampaignServiceMongo.class).saveCampaign(everywhere);
        properties.setProperty("unloadDiscountByShops", "true");
        try {
            DiscountCampaign discount = campaign(new DiscountCampaign(), "check['sum'] >= " + tag, "6");
            // Labels the campaign with SHOP_2 only, in shop group 1; the test expects it only in
            // the scheme sent for shop 2.
            ShopLabel label = new ShopLabel();
            label.setCode("SHOP_2");
            ShopGroupLabel group = new ShopGroupLabel();
            group.setId("1");
            group.addLabel(label);
            discount.setShopGroupLabels(Collections.singletonList(group));
            TestApp.bean(DiscountCampaignServiceMongo.class).saveCampaign(discount);

            exchange().synchronizeDiscountAndCatalogsDelayed(API);

            // one task per shop in a pool
            for (int i = 0; i < 100 && !queued(discount.getId(), everywhere.getId()).isEmpty(); i++) {
                Thread.sleep(100);
            }
            assertEquals(0, queued(discount.getId(), everywhere.getId()).size());
            // Scheme the stub received for shop 2.
            String shop2 = CashServerStub.schemePart(CashServerStub.systemLoyalty("2"), "discountSystem");
            assertEquals("default", groupOf(shop2, discount.getId()));
            // The per-shop property holds the scheme in encoded form; decoding it gives the same
            // YAML shop 2 received.
            assertEquals(shop2, SystemBase64Utils.decodeSystem(properties.getProperty("last.discount.scheme.2").getBytes()));
            String shop1 = CashServerStub.schemePart(CashServerStub.systemLoyalty("1"), "discountSystem");
            // The labelled campaign does not reach shop 1.
            assertFalse(shop1, shop1.contains("check['sum'] >= " + tag));
            // The campaign queued for all shops reaches both shops.
            assertEquals("default", groupOf(shop1, everywhere.getId()));
            assertEquals("default", groupOf(shop2, everywhere.getId()));
        } finally {
            properties.setProperty("unloadDiscountByShops", byShops);
        }
    }

    /** Рекламная акция с сообщением клиенту утверждается, активируется и выгружается с текстом сообщения. */
    @Test
    public void advertisingCampaignWithMessageIsActivatedAndUnloaded() throws Exception {
        String text = "Скидка для вас " + System.nanoTime();
        AdvertisingCampaign campaign = new AdvertisingCampaign();
        campaign.setName("Реклама " + System.nanoTime());
        campaign.setState(CampaignState.DRAFT);
        campaign.setActualWithAll(false);
        // The campaign runs from an hour ago to an hour ahead, so it is current now.
        campaign.setBegin(new Date(System.currentTimeMillis() - 3600_000L));
        campaign.setEnd(new Date(System.currentTimeMillis() + 3600_000L));
        CampaignCondition condition = new CampaignCondition();
        // The condition has a roundValue placeholder; the unloaded text below expects it replaced
        // by 2.
        condition.setExpression("check['sum'] >= round(500.5, ${roundValue})");
        campaign.addCondition(condition);
        CampaignResultMessage message = new CampaignResultMessage();
        message.setType(CampaignResult.ResultType.MESSAGECLIENT);
        message.setMessage(text);
        campaign.addResult(message);
        AdvertisingCampaignServiceMongo service = TestApp.bean(AdvertisingCampaignServiceMongo.class);
        service.saveCampaign(campaign);
        AdvertisingCampaignStateChanger changer = TestApp.bean(AdvertisingCampaignStateChanger.class);

        // The test expects null from each step, first to TO_CONFIRM and then to ACTIVE; each step
        // reloads the campaign from the service.
        assertNull(changer.changeStatus(service.getCampaign(campaign.getId()), CampaignState.TO_CONFIRM, API));
        assertNull(changer.changeStatus(service.getCampaign(campaign.getId()), CampaignState.ACTIVE, API));
        assertEquals(CampaignState.ACTIVE, service.getCampaign(campaign.getId()).getState());

        exchange().synchronizeDiscountAndCatalogsDelayed(API);
        String discountYaml = CashServerStub.schemePart(CashServerStub.lastSystemLoyalty(), "discountSystem");
        // A non-null group means the campaign is listed in the discount system.
        assertNotNull(discountYaml, groupOf(discountYaml, campaign.getId()));
        assertTrue(discountYaml, discountYaml.contains(text));
        assertTrue(discountYaml, discountYaml.contains("check['sum'] >= round(500.5, 2)"));
    }

    private static List<CampaignMetaInfo> queued(String... campaignIds) {
        // Loads the whole queue and keeps rows whose composite id holds one of the given campaign
        // ids.
        List<String> ids = Arrays.asList(campaignIds);
        return TestApp.bean(CampaignMetaInfoService.class).getCampaignsMetaInfo().stream()
                .filter(c -> ids.contains(c.getId().getCampaignId())).collect(Collectors.toList());
    }

    private static DiscountExchangeService exchange() {
        // The service bean is looked up on each call.
        return TestApp.bean(DiscountExchangeService.class);
    }

    /**
     * Sets a unique name, ACTIVE state, one condition and one impact result with a calculated
     * percent rate, and returns the same object so callers keep its concrete type.
     */
    static <T extends Campaign> T campaign(T campaign, String condition, String rateExpression) {
        campaign.setName("Выгрузка " + System.nanoTime());
        campaign.setState(CampaignState.ACTIVE);
        CampaignCondition campaignCondition = new CampaignCondition();
        campaignCondition.setExpression(condition);
        campaign.addCondition(campaignCondition);
        DiscountRate rate = new DiscountRatePercent();
        rate.setCalculationType(DiscountRate.CalculationType.CALCULATED);
        rate.setCalculateExpression(rateExpression);
        CampaignResultImpact result = new CampaignResultImpact();
        result.setRate(rate);
        campaign.addResult(result);
        return campaign;
    }

    /** Name of the top-level group of the yaml that holds the campaign, or null. */
    @SuppressWarnings("unchecked")
    public static String groupOf(String yaml, String campaignId) {
        // The YAML is expected to have a top-level groups list, each group with a name and
        // possibly a campaigns list.
        Map<String, Object> system = new Yaml().load(yaml);
        for (Map<String, Object> group : (List<Map<String, Object>>) system.get("groups")) {
            List<Map<String, Object>> campaigns = (List<Map<String, Object>>) group.get("campaigns");
            // String.valueOf lets ids parsed as numbers match too; groups without a campaigns list
            // are skipped.
            if (campaigns != null && campaigns.stream().anyMatch(c -> campaignId.equals(String.valueOf(c.get("id"))))) {
                return (String) group.get("name");
            }
        }
        return null;
    }
}
