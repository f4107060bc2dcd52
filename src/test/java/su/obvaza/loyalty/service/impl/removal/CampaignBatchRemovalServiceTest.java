/*
 * Runs the batch removal service against the MongoDB of the test application. Each test saves
 * campaigns whose ids start with a per-instance random tag, builds a request map of filter values,
 * converts it with BatchRemovalFilterConverter and then finds or removes the matching campaigns.
 * Most requests list the test's own ids under _id, so the filter stays within its own documents.
 * The @After hook deletes whatever is left with that prefix from both the discount and the limit
 * collections. Tests cover state and collection filters, catalog removal, the finish date cut-off,
 * a refused date format and a filter with no criteria.
 */
package su.obvaza.loyalty.service.impl.removal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

import su.obvaza.loyalty.TestApp;
import su.obvaza.loyalty.domain.Campaign;
import su.obvaza.loyalty.domain.CampaignState;
import su.obvaza.loyalty.domain.DiscountCampaign;
import su.obvaza.loyalty.domain.LimitCampaign;
import su.obvaza.loyalty.domain.catalogs.Catalog;
import su.obvaza.loyalty.domain.catalogs.CatalogItem;
import su.obvaza.loyalty.service.impl.CatalogServiceMongo;
import su.obvaza.loyalty.service.impl.utils.BatchRemovalFilterConverter;

/**
 * Пакетное удаление акций по фильтру.
 */
public class CampaignBatchRemovalServiceTest {

    /**
     * One hour in milliseconds; the finish date test places campaign ends 48 hours on either side
     * of now.
     */
    private static final long HOUR = 3600_000L;

    private final CampaignBatchRemovalService service = TestApp.bean(CampaignBatchRemovalService.class);
    private final MongoTemplate mongo = TestApp.bean(MongoTemplate.class);
    /**
     * Random per test instance, so ids differ from those of other runs and the cleanup regex
     * matches only this instance's documents.
     */
    private final String tag = "removal-" + UUID.randomUUID();

    @After
    public void removeCampaigns() {
        // The regex is anchored at the start of _id and matches every id that save builds as
        // tag-name.
        Query mine = new Query(Criteria.where("_id").regex("^" + tag));
        mongo.remove(mine, DiscountCampaign.class);
        mongo.remove(mine, LimitCampaign.class);
    }

    @Test
    public void removesCampaignsMatchingFilterAndTheirCatalogs() {
        CatalogServiceMongo catalogs = TestApp.bean(CatalogServiceMongo.class);
        Catalog catalog = catalogs.saveCatalog(Catalog.builder().catalogId(1101).name("Каталог")
                .catalogItems(new ArrayList<>(Collections.singletonList(CatalogItem.builder().code("1").build()))).build());
        DiscountCampaign closed = save(new DiscountCampaign(), "closed", CampaignState.CLOSE, null);
        // The campaign refers to the catalog by id; it is saved again so the stored document
        // carries that reference, which the found partial campaign later hands to removeCatalogs.
        closed.setCampaignCatalogs(Collections.singletonList(Catalog.builder().id(catalog.getId()).catalogId(1101).build()));
        mongo.save(closed);
        DiscountCampaign active = save(new DiscountCampaign(), "active", CampaignState.ACTIVE, null);
        // A CLOSE limit campaign, so it passes the state filter and can be kept out only by the
        // collectionNames filter.
        LimitCampaign limit = save(new LimitCampaign(), "limit", CampaignState.CLOSE, null);

        Map<String, List<String>> request = new HashMap<>();
        // Only closed meets every criterion: active fails the state filter and limit lies outside
        // the listed collection, so exactly one match is expected.
        request.put("state", Arrays.asList("CLOSE", "END_TIME"));
        request.put("_id", Arrays.asList(closed.getId(), active.getId(), limit.getId()));
        request.put("collectionNames", Collections.singletonList("discountCampaign"));

        List<VOPartialCampaign> found = service.findCampaignsMatchingFilter(BatchRemovalFilterConverter.convert(request));
        assertEquals(1, found.size());
        VOPartialCampaign partial = found.get(0);
        assertEquals(closed.getId(), partial.getId());
        assertEquals(CampaignState.CLOSE, partial.getState());
        assertEquals(Campaign.CampaignType.DISCOUNT, partial.getCampaignType());
        assertEquals(catalog.getId(), partial.getCampaignCatalogs().get(0).getId());

        // The count is taken just before removal, so the check below holds whatever else the
        // collection already holds.
        long count = service.getCampaignsCount("discountCampaign");
        service.removeCampaignsMatchingFilter(BatchRemovalFilterConverter.convert(request));
        // Removing campaigns leaves their catalogs; the catalog ids come from the partial campaign
        // found above.
        service.removeCatalogs(partial.getCampaignCatalogs().stream().map(Catalog::getId).collect(Collectors.toList()));

        assertEquals(count - 1, service.getCampaignsCount("discountCampaign").longValue());
        assertNull(mongo.findById(closed.getId(), DiscountCampaign.class));
        assertNotNull(mongo.findById(active.getId(), DiscountCampaign.class));
        assertNotNull(mongo.findById(limit.getId(), LimitCampaign.class));
        assertNull(catalogs.getCatalog(catalog.getId()));
    }

    @Test
    public void finishDateTakesCampaignsEndedBeforeIt() {
        long now = System.currentTimeMillis();
        DiscountCampaign ended = save(new DiscountCampaign(), "ended", CampaignState.END_TIME, new Date(now - 48 * HOUR));
        DiscountCampaign later = save(new DiscountCampaign(), "later", CampaignState.END_TIME, new Date(now + 48 * HOUR));
        LimitCampaign limit = save(new LimitCampaign(), "limit", CampaignState.END_TIME, new Date(now - 48 * HOUR));

        Map<String, List<String>> request = new HashMap<>();
        request.put("_id", Arrays.asList(ended.getId(), later.getId(), limit.getId()));
        // The cut-off is now in the dd.MM.yyyy - HH:mm form, so ended (48 hours before) falls
        // before it and later (48 hours after) does not; losing seconds does not matter with such
        // a gap.
        request.put("finishDate", Collections.singletonList(new SimpleDateFormat("dd.MM.yyyy - HH:mm").format(new Date(now))));
        // Both collections are listed, so the ended limit campaign is removed as well.
        request.put("collectionNames", Arrays.asList("discountCampaign", "limitCampaign"));

        service.removeCampaignsMatchingFilter(BatchRemovalFilterConverter.convert(request));

        assertNull(mongo.findById(ended.getId(), DiscountCampaign.class));
        assertNull(mongo.findById(limit.getId(), LimitCampaign.class));
        assertNotNull(mongo.findById(later.getId(), DiscountCampaign.class));
    }

    @Test(expected = IllegalArgumentException.class)
    public void finishDateInAnotherFormatIsRefused() {
        Map<String, List<String>> request = new HashMap<>();
        request.put("finishDate", Collections.singletonList("2024-03-05"));
        // The test expects convert itself to throw, before any service call, for a date not in the
        // dd.MM.yyyy - HH:mm form.
        BatchRemovalFilterConverter.convert(request);
    }

    @Test
    public void filterWithoutCriteriaTouchesNothing() {
        DiscountCampaign closed = save(new DiscountCampaign(), "closed", CampaignState.CLOSE, null);
        Map<String, List<String>> request = new HashMap<>();
        request.put("collectionNames", Collections.singletonList("discountCampaign"));

        // With only collectionNames set there is no criterion, and the service neither finds nor
        // removes anything, so the closed campaign survives.
        assertTrue(service.findCampaignsMatchingFilter(BatchRemovalFilterConverter.convert(request)).isEmpty());
        service.removeCampaignsMatchingFilter(BatchRemovalFilterConverter.convert(request));
        assertNotNull(mongo.findById(closed.getId(), DiscountCampaign.class));
    }

    private <T extends Campaign> T save(T campaign, String name, CampaignState state, Date end) {
        campaign.setId(tag + "-" + name);
        campaign.setName(tag + " " + name);
        campaign.setState(state);
        campaign.setEnd(end);
        mongo.save(campaign);
        return campaign;
    }
}
