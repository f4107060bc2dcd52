/*
 * Manages bonus-impact schedules held on the cash server, fixing the schedule type on every read
 * and running each request through the inherited execute with the caller's user. Write calls fail
 * with ServiceLoyaltyException on any non-2xx status, and the count fails only on 404. Pages read
 * from the server get their matching active campaigns, looked up through
 * BonusAutoAccrueCampaignServiceMongo, before they are returned.
 */
package su.obvaza.loyalty.service.impl.rest.api;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import retrofit2.Response;

import su.obvaza.loyalty.domain.BonusAutoAccrueCampaign;
import su.obvaza.loyalty.domain.CampaignState;
import su.obvaza.loyalty.domain.LoyaltyUser;
import su.obvaza.loyalty.domain.Schedule;
import su.obvaza.loyalty.service.ServiceLoyaltyException;
import su.obvaza.loyalty.service.impl.BonusAutoAccrueCampaignServiceMongo;
import su.obvaza.loyalty.service.impl.CampaignFilter;

@Service
public class BonusImpactScheduleController extends CsAbstractRestController<BonusImpactScheduleApi> {

    /**
     * Type filter sent with the count and page requests, so only bonus-impact schedules are
     * counted or listed.
     */
    private static final String SCHEDULE_TYPE = "BONUSES_IMPACTS";

    @Autowired
    private BonusAutoAccrueCampaignServiceMongo bonusAutoAccrueCampaignServiceMongo;

    public Long getCount(LoyaltyUser user) throws ServiceLoyaltyException{
        Response<Long> response = execute(api.getCount(SCHEDULE_TYPE), user);
        // A 404 is read as a server without schedule support; any other non-2xx code falls through
        // and returns the null body.
        if(response.code() == 404){
            throw new ServiceLoyaltyException("Текущая версия КС не поддерживает работу с периодическими начислениями");
        }
        return response.body();
    }

    /**
     * A rejected save, delete or update is reported to the caller as an exception.
     */
    public void save(Schedule schedule, LoyaltyUser user) throws Exception {
        checkResponse(execute(api.addSchedule(schedule), user));
    }

    public void delete(String id, LoyaltyUser user) throws Exception {
        checkResponse(execute(api.removeSchedule(id), user));
    }

    public void update(String id, Schedule schedule, LoyaltyUser user) throws Exception {
        checkResponse(execute(api.updateSchedule(id, schedule), user));
    }

    private static void checkResponse(Response<?> response) throws ServiceLoyaltyException {
        // Any status outside 200–299 fails, e.g. a 409 yields the message ending in the code 409.
        if (!response.isSuccessful()) {
            throw new ServiceLoyaltyException("Ошибка выполнения запроса к КС, код ответа " + response.code());
        }
    }

    public List<Schedule> getSchedulesByPage(int page, int size, LoyaltyUser user) {
        List<Schedule> schedules = execute(api.getSchedulesByPage(SCHEDULE_TYPE, page, size), user).body();
        // An empty page, or a null body from a non-2xx response, is returned as is with no
        // campaign lookups.
        if (CollectionUtils.isNotEmpty(schedules)) {
            schedules.forEach(schedule -> {
                if (CollectionUtils.isNotEmpty(schedule.getCampaignCodes())) {
                    // Runs one campaign query for each schedule that lists codes and keeps only
                    // ACTIVE campaigns whose code is among them, so a code of an inactive or
                    // unknown campaign simply adds no entry. Schedules without codes keep whatever
                    // campaigns they arrived with.
                    List<BonusAutoAccrueCampaign> campaigns = bonusAutoAccrueCampaignServiceMongo.getCampaignsByFilter(CampaignFilter
                        .builder()
                        .states(Collections.singletonList(CampaignState.ACTIVE))
                        .code(Lists.newArrayList(schedule.getCampaignCodes()))
                        .build());
                    schedule.setCampaigns(campaigns);
                }
            });
        }

        return schedules;
    }
}
