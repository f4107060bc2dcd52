/*
 * Tests for campaign scheduling. A Quartz job moves active campaigns whose end date has passed to
 * END_TIME. removeExpiredCampaign deletes closed campaigns and ones that ended long ago.
 * RemovalCampaignScheduler registers a removal job on a cron from properties. Campaigns are
 * written straight to Mongo by save, with ids starting with a random tag for each test instance,
 * so the After method deletes only this test's campaigns and queue rows. Tests that trigger jobs
 * poll Mongo for up to ten seconds because the jobs run on scheduler threads.
 */
package su.obvaza.loyalty.service.impl.schedulingservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.quartz.CronTrigger;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

import su.obvaza.loyalty.TestApp;
import su.obvaza.loyalty.domain.BonusCampaign;
import su.obvaza.loyalty.domain.Campaign;
import su.obvaza.loyalty.domain.CampaignMetaInfo;
import su.obvaza.loyalty.domain.CampaignResultImpact;
import su.obvaza.loyalty.domain.CampaignState;
import su.obvaza.loyalty.domain.CouponCampaign;
import su.obvaza.loyalty.domain.DiscountCampaign;
import su.obvaza.loyalty.domain.DiscountRatePercent;
import su.obvaza.loyalty.domain.LimitCampaign;
import su.obvaza.loyalty.domain.catalogs.Catalog;
import su.obvaza.loyalty.domain.catalogs.CatalogItem;
import su.obvaza.loyalty.service.impl.CatalogServiceMongo;
import su.obvaza.loyalty.util.service.PropertyService;

/**
 * Плановое удаление завершённых акций; перевод активных акций в "Завершена" по времени.
 */
public class QuartzSchedulingServiceTest {

    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3600_000L;

    private final QuartzSchedulingService service = TestApp.bean(QuartzSchedulingService.class);
    private final MongoTemplate mongo = TestApp.bean(MongoTemplate.class);
    /**
     * A new tag for each test instance; it holds only letters, digits and hyphens, so it can be
     * used as a regex prefix as it stands.
     */
    private final String tag = "quartz-" + UUID.randomUUID();

    @After
    public void removeCampaigns() {
        // Anchored regex on the id prefix, so only campaigns saved by this test match.
        Query mine = new Query(Criteria.where("_id").regex("^" + tag));
        // Each campaign type is removed through its own mapping.
        for (Class<?> type : new Class<?>[]{DiscountCampaign.class, BonusCampaign.class, LimitCampaign.class, CouponCampaign.class}) {
            mongo.remove(mine, type);
        }
        // Queue rows are matched on the campaignId inside their composite id.
        mongo.remove(new Query(Criteria.where("_id.campaignId").regex("^" + tag)), CampaignMetaInfo.class);
    }

    @Test
    public void expiredActiveCampaignsBecomeEndTime() throws Exception {
        long now = System.currentTimeMillis();
        // Ended two days ago while still active, so it should move to END_TIME.
        DiscountCampaign expired = save(new DiscountCampaign(), "expired", CampaignState.ACTIVE, new Date(now - 48 * HOUR));
        BonusCampaign bonus = save(new BonusCampaign(), "bonus", CampaignState.ACTIVE, new Date(now - 48 * HOUR));
        // Ended only an hour ago; the test expects it to stay active.
        DiscountCampaign recent = save(new DiscountCampaign(), "recent", CampaignState.ACTIVE, new Date(now - HOUR));
        // Active draft with no end date, tied to the expired campaign by parentId; the test
        // expects it deleted.
        DiscountCampaign draft = save(new DiscountCampaign(), "expired-draft", CampaignState.DRAFT_ACTIVE, null);
        draft.setParentId(expired.getId());
        // Saved again because the parent was set after save had already written the draft.
        mongo.save(draft);

        // задание, которое программа ставит в планировщик при старте
        new StdSchedulerFactory().getScheduler().triggerJob(JobKey.jobKey("jobsQuartz", "jobHandleStatusChangeOnTime"));
        // The wait ends when the bonus campaign leaves ACTIVE or after ten seconds.
        long deadline = System.currentTimeMillis() + 10_000;
        while (mongo.findById(bonus.getId(), BonusCampaign.class).getState() == CampaignState.ACTIVE
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }

        assertEquals(CampaignState.END_TIME, mongo.findById(expired.getId(), DiscountCampaign.class).getState());
        assertEquals(CampaignState.END_TIME, mongo.findById(bonus.getId(), BonusCampaign.class).getState());
        assertEquals(CampaignState.ACTIVE, mongo.findById(recent.getId(), DiscountCampaign.class).getState());
        assertNull(mongo.findById(draft.getId(), DiscountCampaign.class));
        // завершённая акция встаёт в очередь выгрузки
        List<CampaignMetaInfo> queued = mongo.find(new Query(Criteria.where("_id.campaignId").is(expired.getId())), CampaignMetaInfo.class);
        assertEquals(1, queued.size());
        assertEquals(CampaignState.END_TIME, queued.get(0).getState());
    }

    @Test
    public void removesClosedAndEndedCampaignsOfPurgedTypes() {
        CatalogServiceMongo catalogs = TestApp.bean(CatalogServiceMongo.class);
        // Stored catalog that the closed campaign refers to; it should be deleted along with the
        // campaign.
        Catalog catalog = catalogs.saveCatalog(Catalog.builder().catalogId(1201).name("Каталог")
                .catalogItems(new ArrayList<>(Collections.singletonList(CatalogItem.builder().code("1").build()))).build());
        long now = System.currentTimeMillis();
        // The end date is two days ahead, yet the closed campaign is expected to be removed.
        DiscountCampaign closed = save(new DiscountCampaign(), "closed", CampaignState.CLOSE, new Date(now + 48 * HOUR));
        // The reference carries only the stored catalog's id and number.
        closed.setCampaignCatalogs(Collections.singletonList(Catalog.builder().id(catalog.getId()).catalogId(1201).build()));
        mongo.save(closed);
        // Ended 40 days ago, beyond the 30 days passed below, and with no catalog list.
        LimitCampaign ended = save(new LimitCampaign(), "ended", CampaignState.END_TIME, new Date(now - 40 * 24 * HOUR));
        ended.setCampaignCatalogs(null);
        mongo.save(ended);
        // Ended 3 days ago, within 30 days, so it stays.
        DiscountCampaign justEnded = save(new DiscountCampaign(), "justEnded", CampaignState.END_TIME, new Date(now - 3 * 24 * HOUR));
        DiscountCampaign active = save(new DiscountCampaign(), "active", CampaignState.ACTIVE, new Date(now - 48 * HOUR));
        // A closed coupon campaign is expected to stay.
        CouponCampaign coupon = save(new CouponCampaign(), "coupon", CampaignState.CLOSE, new Date(now - 48 * HOUR));

        service.removeExpiredCampaign(30);

        assertNull(mongo.findById(closed.getId(), DiscountCampaign.class));
        assertNull(catalogs.getCatalog(catalog.getId()));
        assertNull(mongo.findById(ended.getId(), LimitCampaign.class));
        assertNotNull(mongo.findById(justEnded.getId(), DiscountCampaign.class));
        assertNotNull(mongo.findById(active.getId(), DiscountCampaign.class));
        assertNotNull(mongo.findById(coupon.getId(), CouponCampaign.class));
    }

    @Test
    public void removalSchedulerRunsTheJobOnItsCron() throws Exception {
        RemovalCampaignScheduler removal = TestApp.bean(RemovalCampaignScheduler.class);
        // Closed, with no end date, and expected to be removed when the job runs.
        DiscountCampaign closed = save(new DiscountCampaign(), "closed", CampaignState.CLOSE, null);
        Scheduler scheduler = new StdSchedulerFactory().getScheduler();
        JobKey job = JobKey.jobKey("removalCampaignJob");
        // start registers the job; stop in finally removes it from the shared scheduler even when
        // an assertion fails.
        removal.start();
        try {
            // The job's first trigger is a cron trigger whose expression comes from the
            // quartz.cronRemovalCampaign property.
            CronTrigger trigger = (CronTrigger) scheduler.getTriggersOfJob(job).get(0);
            assertEquals(TestApp.bean(PropertyService.class).getProperty("quartz.cronRemovalCampaign"), trigger.getCronExpression());

            // Fired now rather than waiting for the cron time.
            scheduler.triggerJob(job);
            long deadline = System.currentTimeMillis() + 10_000;
            while (mongo.findById(closed.getId(), DiscountCampaign.class) != null && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
            }
            assertNull(mongo.findById(closed.getId(), DiscountCampaign.class));
        } finally {
            removal.stop();
        }
    }

    /** Действующая акция с одним результатом-скидкой (проходит проверки интерфейса). */
    private <T extends Campaign> T save(T campaign, String name, CampaignState state, Date end) {
        // The id starts with the tag, which lets the After method find and delete it.
        campaign.setId(tag + "-" + name);
        campaign.setCode(campaign.getId());
        campaign.setName(tag + " " + name);
        campaign.setState(state);
        // The campaign began ten days ago.
        campaign.setBegin(new Date(System.currentTimeMillis() - 240 * HOUR));
        campaign.setEnd(end);
        campaign.setActualWithAll(false);
        CampaignResultImpact result = new CampaignResultImpact();
        result.setRate(new DiscountRatePercent());
        // One impact result with a percent rate, in a mutable list.
        campaign.setResults(new ArrayList<>(Collections.singletonList(result)));
        // Empty catalog list; callers may replace it and save again.
        campaign.setCampaignCatalogs(new ArrayList<>());
        mongo.save(campaign);
        return campaign;
    }
}
