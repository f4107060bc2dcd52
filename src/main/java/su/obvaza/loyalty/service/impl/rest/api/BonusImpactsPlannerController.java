/*
 * Drives the cash server's bonus scheduler through BonusImpactsPlannerApi and maps each outcome to
 * a simple value. Control calls give true only for a 2xx status, and the status read falls back to
 * UNKNOWN. Impact execution and the current-schedule read catch exceptions and yield false or null
 * instead.
 */
package su.obvaza.loyalty.service.impl.rest.api;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.ui.ModelMap;

import su.obvaza.loyalty.domain.LoyaltyUser;
import su.obvaza.loyalty.domain.Schedule;

@Service
public class BonusImpactsPlannerController extends CsAbstractRestController<BonusImpactsPlannerApi> {

    private static final Logger log = LoggerFactory.getLogger(BonusImpactsPlannerController.class);

    public boolean recreate(LoyaltyUser loyaltyUser) {
        log.debug("Recreate task for artixcs-accounting-impacts-scheduled");
        boolean result = execute(api.recreate(), loyaltyUser).isSuccessful();
        log.debug(result ? "The task scheduled successfully" : "The task not scheduled");
        return result;
    }

    public boolean resume(LoyaltyUser loyaltyUser) {
        log.debug("Resume service artixcs-accounting-impacts-scheduled");
        return execute(api.resume(), loyaltyUser).isSuccessful();
    }

    public boolean pause(LoyaltyUser loyaltyUser) {
        log.debug("Stop service artixcs-accounting-impacts-scheduled");
        return execute(api.pause(), loyaltyUser).isSuccessful();
    }

    public Schedule.WorkingState getStatus(LoyaltyUser loyaltyUser) {
        Schedule.WorkingState status = execute(api.getStatus(), loyaltyUser).body();
        // A non-2xx response has a null body, so it also maps to UNKNOWN; this method never
        // returns null.
        return status == null ? Schedule.WorkingState.UNKNOWN : status;
    }

    public boolean executeImpact(String actionId, String terminalId, String[] tagIds, LoyaltyUser loyaltyUser) {
        log.debug("Begin executing scheduled bonus impact with actionId: {}, terminalId: {}, tagIds: {}", actionId, terminalId, tagIds);
        ModelMap params = new ModelMap();
        // Tag ids travel in the request body as the single map entry tagIds, while the action and
        // terminal go into the path.
        params.addAttribute("tagIds", tagIds);
        boolean result = false;
        // The API method declares throws Exception, so the call is wrapped; any failure is logged
        // at debug level and reported as false.
        try {
            result = execute(api.executeImpact(actionId, terminalId, params), loyaltyUser).isSuccessful();
        }
        catch (Exception e) {
            log.debug("Bonus calculation error: {}", e.getMessage());
        }
        log.debug("Bonus calculation finished, result: {}", result);
        return result;
    }

    public Schedule getCurrentSchedule(LoyaltyUser loyaltyUser) {
        Schedule result;
        try {
            // Null is returned both for a non-2xx response and for an exception, so callers cannot
            // tell the two apart.
            result = execute(api.getCurrentSchedule(), loyaltyUser).body();
        }
        catch (Exception e) {
            log.debug("Error while getting progress: {}", e.getMessage());
            result = null;
        }
        return result;
    }
}
