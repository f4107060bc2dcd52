/*
 * Checks two ways ids are kept unique. The first test takes the current catalog sequence value and
 * registers the two following numbers as the manager user through
 * CatalogsController.unloadCatalogs. It then expects generateCatalogId to skip past those numbers
 * while returning a free number unchanged. The second test saves a discount and a bonus campaign
 * holding one counter directly through MongoTemplate. It checks that each repository's counter
 * lookup counts its campaign.
 */
package su.obvaza.loyalty.service.impl;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.junit.Test;
import org.springframework.data.mongodb.core.MongoTemplate;

import su.obvaza.loyalty.TestApp;
import su.obvaza.loyalty.domain.BonusCampaign;
import su.obvaza.loyalty.domain.CampaignResultImpact;
import su.obvaza.loyalty.domain.Counter;
import su.obvaza.loyalty.domain.DiscountCampaign;
import su.obvaza.loyalty.domain.LoyaltyUser;
import su.obvaza.loyalty.domain.catalogs.Catalog;
import su.obvaza.loyalty.service.dao.BonusCampaignMongoRepository;
import su.obvaza.loyalty.service.dao.DiscountCampaignMongoRepository;
import su.obvaza.loyalty.service.impl.rest.api.CatalogsController;

/**
 * Номера каталогов, свободные на КС.
 */
public class LoyaltyGenerateIdServiceTest {

    /**
     * The manager login, passed to the calls that consult the cash server.
     */
    private static final LoyaltyUser MANAGER = LoyaltyUser.builder().userName("manager").password("manager").build();

    @Test
    public void catalogIdSkipsIdsTakenOnCashServer() throws Exception {
        LoyaltyGenerateIdService ids = TestApp.bean(LoyaltyGenerateIdService.class);
        // last is already consumed from the sequence, so last + 1 and last + 2 are the next
        // candidates.
        int last = ids.generateId("SEQUENCE_CATALOG");
        // следующие два номера последовательности уже заняты на КС
        TestApp.bean(CatalogsController.class).unloadCatalogs(Arrays.asList(
                Catalog.builder().id("free-a-" + last).catalogId(last + 1).name("free").build(),
                Catalog.builder().id("free-b-" + last).catalogId(last + 2).name("free").build()),
                new ArrayList<>(), MANAGER);

        // Requesting last + 1 while last + 1 and last + 2 are taken yields last + 3; with last =
        // 40 that is 43.
        assertEquals(Integer.valueOf(last + 3), ids.generateCatalogId(MANAGER, last + 1));
        // last was not registered as taken, so asking for it returns it as is.
        assertEquals(Integer.valueOf(last), ids.generateCatalogId(MANAGER, last));
    }

    /** Уникальность номера счётчика проверяется по счётчикам сохранённых скидочных и бонусных акций. */
    @Test
    public void counterIdLookupSeesCountersOfSavedCampaigns() {
        MongoTemplate mongo = TestApp.bean(MongoTemplate.class);
        // A random UUID, so no other stored campaign already holds this counter.
        String counterId = UUID.randomUUID().toString();
        DiscountCampaign discount = new DiscountCampaign();
        discount.setId("free-" + counterId);
        CampaignResultImpact result = new CampaignResultImpact();
        result.addCounter(Counter.builder().id(counterId).build());
        discount.addResult(result);
        BonusCampaign bonus = new BonusCampaign();
        bonus.setId(discount.getId());
        // The bonus campaign reuses the id and the very results list, so both collections hold the
        // same counter.
        bonus.setResults(discount.getResults());
        mongo.save(discount);
        mongo.save(bonus);
        try {
            // Each repository counts exactly one campaign with the counter; an id that was never
            // stored counts zero.
            assertEquals(Long.valueOf(1), TestApp.bean(DiscountCampaignMongoRepository.class).findCampaignByIdCounter(counterId));
            assertEquals(Long.valueOf(1), TestApp.bean(BonusCampaignMongoRepository.class).findCampaignByIdCounter(counterId));
            assertEquals(Long.valueOf(0), TestApp.bean(DiscountCampaignMongoRepository.class).findCampaignByIdCounter("x" + counterId));
        } finally {
            mongo.remove(discount);
            mongo.remove(bonus);
        }
    }
}
