/*
 * Exercises the bonus schedule and planner controllers of the test application as a manager user.
 * The schedule test stores two auto-accrue campaigns directly in MongoDB, then saves, updates and
 * deletes a schedule through the controller and checks which campaigns it carries. The planner
 * test drives its running and paused states in order, executes one impact and reads it back
 * through the scheduled impact controller. Users with the manager name but a wrong password show
 * how refusals surface.
 */
package su.obvaza.loyalty.service.impl.rest.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.springframework.data.mongodb.core.MongoTemplate;

import su.obvaza.loyalty.TestApp;
import su.obvaza.loyalty.domain.AccountingScheduledImpact;
import su.obvaza.loyalty.domain.BonusAutoAccrueCampaign;
import su.obvaza.loyalty.domain.Campaign;
import su.obvaza.loyalty.domain.CampaignState;
import su.obvaza.loyalty.domain.LoyaltyUser;
import su.obvaza.loyalty.domain.Schedule;
import su.obvaza.loyalty.service.ServiceLoyaltyException;

/**
 * Периодические начисления бонусов: расписания, планировщик и плановые начисления на КС.
 */
public class BonusImpactScheduleControllerTest {

    private final BonusImpactScheduleController schedules = TestApp.bean(BonusImpactScheduleController.class);
    /**
     * Credentials passed to every controller call; the stranger users below differ from it only in
     * password.
     */
    private final LoyaltyUser manager = LoyaltyUser.builder().userName("manager").password("manager").build();

    /** Расписание получает из Mongo только активные акции автоначисления из своего списка кодов. */
    @Test
    public void schedulesCarryTheirActiveCampaigns() throws Exception {
        MongoTemplate mongo = TestApp.bean(MongoTemplate.class);
        // nanoTime makes the codes unique, so find can pick this schedule out of all stored ones
        // by a campaign code.
        String code = "schedule-" + System.nanoTime();
        BonusAutoAccrueCampaign active = campaign(code + "-active", CampaignState.ACTIVE);
        BonusAutoAccrueCampaign draft = campaign(code + "-draft", CampaignState.DRAFT);
        mongo.save(active);
        mongo.save(draft);
        try {
            long count = schedules.getCount(manager);
            Schedule schedule = new Schedule();
            schedule.setType("BONUSES_IMPACTS");
            // The list mixes an active code, a draft code and a code with no campaign; only the
            // active campaign is expected back.
            schedule.setCampaignCodes(List.of(code + "-active", code + "-draft", code + "-missing"));
            schedules.save(schedule, manager);
            assertEquals(count + 1, (long) schedules.getCount(manager));

            Schedule stored = find(code + "-active");
            assertEquals(List.of(code + "-active"), campaignCodes(stored));

            // With only the draft code left, the stored schedule is expected to carry no
            // campaigns.
            stored.setCampaignCodes(List.of(code + "-draft"));
            schedules.update(stored.getId(), stored, manager);
            assertTrue(campaignCodes(find(code + "-draft")).isEmpty());

            schedules.delete(stored.getId(), manager);
            assertEquals(count, (long) schedules.getCount(manager));
            // повторное удаление КС отклоняет, и вызывающий об этом узнаёт
            assertThrows(ServiceLoyaltyException.class, () -> schedules.delete(stored.getId(), manager));
        } finally {
            // The campaigns were saved directly, so they are removed here even when an assertion
            // fails.
            mongo.remove(active);
            mongo.remove(draft);
        }
    }

    /** Планировщик запускается, ставится на паузу и выполняет начисление, которое видно в плановых. */
    @Test
    public void plannerRunsPausesAndExecutesImpacts() {
        BonusImpactsPlannerController planner = TestApp.bean(BonusImpactsPlannerController.class);
        AccountScheduledImpactController impacts = TestApp.bean(AccountScheduledImpactController.class);

        // recreate leaves the planner RUNNING; pause and resume below rely on that starting state.
        assertTrue(planner.recreate(manager));
        assertEquals(Schedule.WorkingState.RUNNING, planner.getStatus(manager));
        assertTrue(planner.pause(manager));
        assertEquals(Schedule.WorkingState.PAUSED, planner.getStatus(manager));
        // While paused the planner reports no current schedule.
        assertNull(planner.getCurrentSchedule(manager));
        assertTrue(planner.resume(manager));
        assertEquals(Schedule.WorkingState.RUNNING, planner.getStatus(manager));

        String action = "action-" + System.nanoTime();
        long count = impacts.getCount(manager);
        assertTrue(planner.executeImpact(action, "101", new String[]{"tag1", "tag2"}, manager));
        assertEquals(count + 1, (long) impacts.getCount(manager));
        // The impact is picked by its actionId property among the first 1000 records, so it must
        // fall within that page.
        AccountingScheduledImpact impact = impacts.getByPage(0, 1000, manager).stream()
                .filter(i -> action.equals(i.getProperties().get("actionId"))).findFirst().orElse(null);
        assertNotNull(impact);
        assertEquals(List.of("tag1", "tag2"), impact.getProperties().get("tagIds"));

        // A wrong password makes recreate return false and the status UNKNOWN instead of throwing.
        LoyaltyUser stranger = LoyaltyUser.builder().userName("manager").password("wrong").build();
        assertFalse(planner.recreate(stranger));
        assertEquals(Schedule.WorkingState.UNKNOWN, planner.getStatus(stranger));
    }

    /**
     * Throws AssertionError, so a schedule that was not stored fails the test at once.
     */
    private Schedule find(String campaignCode) {
        return schedules.getSchedulesByPage(0, 1000, manager).stream()
                .filter(s -> s.getCampaignCodes() != null && s.getCampaignCodes().contains(campaignCode))
                .findFirst().orElseThrow(AssertionError::new);
    }

    private static List<String> campaignCodes(Schedule schedule) {
        // Reads the campaigns the stored schedule carries, not the codes it was given.
        return schedule.getCampaigns().stream().map(Campaign::getCode).collect(Collectors.toList());
    }

    private static BonusAutoAccrueCampaign campaign(String code, CampaignState state) {
        BonusAutoAccrueCampaign campaign = new BonusAutoAccrueCampaign();
        campaign.setCode(code);
        campaign.setName("Автоначисление " + code);
        campaign.setState(state);
        return campaign;
    }
}
