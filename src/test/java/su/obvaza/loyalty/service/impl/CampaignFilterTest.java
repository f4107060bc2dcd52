/*
 * Exercises campaign selection by CampaignFilter in the discount campaign service. It covers
 * states, codes, name and excluded ids, the two date modes, a single date bound, active campaigns
 * that ended more than a day ago, creation date and loading of catalog items. Each test saves
 * campaigns whose id and code start with a random tag and narrows the filter to those codes
 * through mine. The @After method deletes them by id prefix. Dates come from at, which places them
 * in next month.
 */
package su.obvaza.loyalty.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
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
import su.obvaza.loyalty.domain.catalogs.Catalog;
import su.obvaza.loyalty.domain.catalogs.CatalogItem;

/**
 * Выборка акций по CampaignFilter (BaseCampaignServiceMongo.getCampaignsByFilter).
 */
public class CampaignFilterTest {

    private static final long HOUR = 3600_000L;

    private final DiscountCampaignServiceMongo service = TestApp.bean(DiscountCampaignServiceMongo.class);
    private final MongoTemplate mongo = TestApp.bean(MongoTemplate.class);
    /**
     * JUnit creates a new instance for each test, so each test gets its own tag.
     */
    private final String tag = "filter-" + UUID.randomUUID();

    @After
    public void removeCampaigns() {
        // Runs after each test, also after a failed assertion.
        mongo.remove(new Query(Criteria.where("_id").regex("^" + tag)), DiscountCampaign.class);
    }

    @Test
    public void statesCodesNameAndExcludedIds() {
        DiscountCampaign a = save("a", CampaignState.ACTIVE, null, null);
        DiscountCampaign b = save("b", CampaignState.ACTIVE, null, null);
        save("c", CampaignState.DRAFT, null, null);

        // State ACTIVE leaves out the DRAFT campaign c.
        assertEquals(ids(a, b), ids(service.getCampaignsByFilter(mine()
                .states(Collections.singletonList(CampaignState.ACTIVE)).build())));
        // ids lists campaigns to exclude: with a excluded, only b remains.
        assertEquals(ids(b), ids(service.getCampaignsByFilter(mine()
                .states(Collections.singletonList(CampaignState.ACTIVE)).ids(Collections.singletonList(a.getId())).build())));
        // Without mine: the name holds the random tag, so only a matches.
        assertEquals(ids(a), ids(service.getCampaignsByFilter(CampaignFilter.builder().name(a.getName()).build())));
    }

    @Test
    public void dateIncludeBoundsTakesWholeDays() {
        // The filter day is the 10th at 12:00 next month, used as both start and end.
        Date day = at(10, 12);
        DiscountCampaign endsThatMorning = save("morning", CampaignState.ACTIVE, at(1, 0), at(10, 8));
        save("endsDayBefore", CampaignState.ACTIVE, at(1, 0), at(9, 20));
        DiscountCampaign beginsThatEvening = save("evening", CampaignState.ACTIVE, at(10, 22), at(20, 0));
        save("beginsNextDay", CampaignState.ACTIVE, at(11, 0), at(20, 0));
        DiscountCampaign open = save("open", CampaignState.ACTIVE, null, null);

        // DATE_INCLUDE_BOUNDS widens the bounds to whole days. Ending at 08:00 or beginning at
        // 22:00 on the 10th overlaps. Ending on the 9th or beginning on the 11th does not. A
        // campaign without dates matches too.
        assertEquals(ids(endsThatMorning, beginsThatEvening, open), ids(service.getCampaignsByFilter(mine()
                .dateType(CampaignFilter.DateTypeFilter.DATE_INCLUDE_BOUNDS).startDate(day).endDate(day).build())));
    }

    @Test
    public void dateMatchesBeginOrEndWithinPeriod() {
        DiscountCampaign beginsInside = save("beginsInside", CampaignState.ACTIVE, at(11, 0), at(25, 0));
        DiscountCampaign endsInside = save("endsInside", CampaignState.ACTIVE, at(1, 0), at(12, 0));
        save("spans", CampaignState.ACTIVE, at(1, 0), at(25, 0));
        save("before", CampaignState.ACTIVE, at(1, 0), at(5, 0));

        // DATE matches when begin or end falls inside the 10th 12:00 to the 15th 12:00.
        // beginsInside (11th) and endsInside (12th) match. spans (1st to 25th) and before (1st to
        // 5th) have neither date inside.
        assertEquals(ids(beginsInside, endsInside), ids(service.getCampaignsByFilter(mine()
                .dateType(CampaignFilter.DateTypeFilter.DATE).startDate(at(10, 12)).endDate(at(15, 12)).build())));
    }

    @Test
    public void dateWithOneBoundUsesOnlyThatBound() {
        DiscountCampaign beginsInside = save("beginsInside", CampaignState.ACTIVE, at(11, 0), at(25, 0));
        DiscountCampaign endsInside = save("endsInside", CampaignState.ACTIVE, at(1, 0), at(12, 0));

        // With only a start, only begin is compared: beginsInside begins on the 11th, after it,
        // while endsInside began on the 1st.
        assertEquals(ids(beginsInside), ids(service.getCampaignsByFilter(mine()
                .dateType(CampaignFilter.DateTypeFilter.DATE).startDate(at(10, 12)).build())));
        // With only an end, only end is compared: endsInside ends on the 12th, before the 15th
        // 12:00, while beginsInside ends on the 25th.
        assertEquals(ids(endsInside), ids(service.getCampaignsByFilter(mine()
                .dateType(CampaignFilter.DateTypeFilter.DATE).endDate(at(15, 12)).build())));
    }

    @Test
    public void activeAndEndTakesCampaignsEndedMoreThanADayAgo() {
        long now = System.currentTimeMillis();
        // Ended 25 hours ago, more than a day. justEnded ended an hour ago and closed is in state
        // CLOSE, so both are left out.
        DiscountCampaign ended = save("ended", CampaignState.ACTIVE, new Date(now - 72 * HOUR), new Date(now - 25 * HOUR));
        save("justEnded", CampaignState.ACTIVE, new Date(now - 72 * HOUR), new Date(now - HOUR));
        save("closed", CampaignState.CLOSE, new Date(now - 72 * HOUR), new Date(now - 25 * HOUR));

        // getCampaignsActiveAndEnd takes no filter, so the result is narrowed to this test's ids.
        List<DiscountCampaign> found = service.getCampaignsActiveAndEnd().stream()
                .filter(c -> c.getId().startsWith(tag)).collect(Collectors.toList());
        assertEquals(ids(ended), ids(found));
    }

    @Test
    public void createDateAndCatalogItems() {
        CatalogServiceMongo catalogs = TestApp.bean(CatalogServiceMongo.class);
        Catalog catalog = catalogs.saveCatalog(Catalog.builder().catalogId(901).name("Каталог")
                .catalogItems(new ArrayList<>(Collections.singletonList(CatalogItem.builder().code("91").build()))).build());
        DiscountCampaign fresh = save("fresh", CampaignState.ACTIVE, null, null);
        fresh.setCreate(new Date());
        // The campaign stores only a reference to the catalog (id and catalogId), without its
        // items.
        fresh.setCampaignCatalogs(new ArrayList<>(Collections.singletonList(Catalog.builder().id(catalog.getId()).catalogId(901).build())));
        mongo.save(fresh);
        DiscountCampaign old = save("old", CampaignState.ACTIVE, null, null);
        old.setCreate(new Date(System.currentTimeMillis() - 72 * HOUR));
        mongo.save(old);

        // Created within the last hour: fresh (now) matches, old (72 hours ago) does not.
        CampaignFilter.CampaignFilterBuilder filter = mine().createDate(new Date(System.currentTimeMillis() - HOUR));
        List<DiscountCampaign> plain = service.getCampaignsByFilter(filter.build());
        assertEquals(ids(fresh), ids(plain));
        // Without includeCatalogItems, the referenced catalog comes back without items.
        assertNull(plain.get(0).getCampaignCatalogs().get(0).getCatalogItems());

        // includeCatalogItems fills the items from the saved catalog.
        List<DiscountCampaign> full = service.getCampaignsByFilter(filter.includeCatalogItems(true).build());
        assertEquals("91", full.get(0).getCampaignCatalogs().get(0).getCatalogItems().get(0).getCode());
        catalogs.removeCatalog(catalog.getId());
    }

    /** Фильтр по кодам акций этого теста. */
    private CampaignFilter.CampaignFilterBuilder mine() {
        // Codes of every campaign name the tests use, each prefixed with the tag, so results never
        // include other campaigns.
        return CampaignFilter.builder().code(Arrays.asList("a", "b", "c", "morning", "endsDayBefore", "evening",
                "beginsNextDay", "open", "beginsInside", "endsInside", "spans", "before", "fresh", "old").stream()
                .map(name -> tag + "-" + name).collect(Collectors.toList()));
    }

    /** День месяца (в следующем месяце) и час. */
    private static Date at(int day, int hour) {
        // Moves to next month before setting the day, so at(10, 12) is the 10th of next month at
        // 12:00:00.000 local time. Days up to 25 fit every month.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, 1);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    private DiscountCampaign save(String name, CampaignState state, Date begin, Date end) {
        DiscountCampaign campaign = new DiscountCampaign();
        campaign.setId(tag + "-" + name);
        // The code equals the id, which is what mine filters on.
        campaign.setCode(campaign.getId());
        campaign.setName(tag + " " + name);
        campaign.setState(state);
        campaign.setBegin(begin);
        campaign.setEnd(end);
        mongo.save(campaign);
        return campaign;
    }

    /**
     * Sets of ids, so the order the service returns does not matter.
     */
    private static Set<String> ids(Campaign... campaigns) {
        return Arrays.stream(campaigns).map(Campaign::getId).collect(Collectors.toSet());
    }

    private static Set<String> ids(List<? extends Campaign> campaigns) {
        return campaigns.stream().map(Campaign::getId).collect(Collectors.toSet());
    }
}
