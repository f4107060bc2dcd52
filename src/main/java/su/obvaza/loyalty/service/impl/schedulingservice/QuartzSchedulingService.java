/*
 * Performs timed maintenance over the loyalty campaigns, with one method for each scheduled task.
 * handleStatusChangeOnTime walks six campaign types in a fixed order and moves each campaign its
 * service reports into END_TIME. unload runs the delayed discount and catalog synchronization.
 * Both build a LoyaltyUser from the api.username and api.password properties.
 * removeExpiredCampaign deletes closed campaigns, and ended campaigns older than a day cutoff, for
 * four of the types. The class holds only injected collaborators and no mutable state, so
 * successive runs share nothing but those beans.
 */
package su.obvaza.loyalty.service.impl.schedulingservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import su.obvaza.loyalty.domain.AdvertisingCampaign;
import su.obvaza.loyalty.domain.BonusCampaign;
import su.obvaza.loyalty.domain.Campaign;
import su.obvaza.loyalty.domain.CampaignState;
import su.obvaza.loyalty.domain.DiscountCampaign;
import su.obvaza.loyalty.domain.LimitCampaign;
import su.obvaza.loyalty.domain.LoyaltyUser;
import su.obvaza.loyalty.service.CampaignService;
import su.obvaza.loyalty.service.exeptions.ChangeStateCatalogException;
import su.obvaza.loyalty.service.exeptions.ClientException;
import su.obvaza.loyalty.service.exeptions.ServerException;
import su.obvaza.loyalty.service.impl.AdvertisingCampaignStateChanger;
import su.obvaza.loyalty.service.impl.BonusAutoAccrueCampaignStateChanger;
import su.obvaza.loyalty.service.impl.BonusCampaignStateChanger;
import su.obvaza.loyalty.service.impl.CampaignFilter;
import su.obvaza.loyalty.service.impl.CouponCampaignStateChanger;
import su.obvaza.loyalty.service.impl.DiscountCampaignStateChanger;
import su.obvaza.loyalty.service.impl.DiscountExchangeService;
import su.obvaza.loyalty.service.impl.LimitCampaignStateChanger;
import su.obvaza.loyalty.util.service.PropertyService;

@Service
public class QuartzSchedulingService {

    private static final Logger log = LoggerFactory.getLogger(QuartzSchedulingService.class);

    /**
     * Each qualified CampaignService below is matched, in handleStatusChangeOnTime, with the state
     * changer of the same campaign type.
     */
    @Autowired
    @Qualifier("discountCampaignServiceMongo")
    private CampaignService discountCampaignService;

    @Autowired
    @Qualifier("bonusCampaignServiceMongo")
    private CampaignService bonusCampaignService;

    @Autowired
    @Qualifier("limitCampaignServiceMongo")
    private CampaignService limitCampaignService;

    @Autowired
    @Qualifier("advertisingCampaignServiceMongo")
    private CampaignService advertisingCampaignService;

    @Autowired
    @Qualifier("couponCampaignServiceMongo")
    private CampaignService couponCampaignService;

    @Autowired
    @Qualifier("bonusAutoAccrueCampaignServiceMongo")
    private CampaignService bonusAutoAccrueCampaignService;

    /**
     * The state changers perform the actual transition, and the handling of the LoyaltyUser passed
     * in is left to them.
     */
    @Autowired
    private DiscountCampaignStateChanger discountCampaignStateChanger;

    @Autowired
    private BonusCampaignStateChanger bonusCampaignStateChanger;

    @Autowired
    private LimitCampaignStateChanger limitCampaignStateChanger;

    @Autowired
    private AdvertisingCampaignStateChanger advertisingCampaignStateChanger;

    @Autowired
    private CouponCampaignStateChanger couponCampaignStateChanger;

    @Autowired
    private BonusAutoAccrueCampaignStateChanger bonusAutoAccrueCampaignStateChanger;

    @Autowired
    private DiscountExchangeService discountExchangeService;

    @Autowired
    private PropertyService propertyService;
    /**
     * Spring injects every CampaignService bean here, including the six qualified ones above, and
     * removeExpiredCampaign keeps only those whose getType is in its purge list.
     */
    @Autowired
    private List<CampaignService> campaignServices;

    /**
     * Failures are contained per campaign: a ChangeStateCatalogException is logged and the loop
     * moves on. Any other exception propagates and skips the campaign types that come later in the
     * order.
     */
    public void handleStatusChangeOnTime() {

        // The credentials are read from properties on each call rather than held in a field.
        String userName = propertyService.getProperty("api.username");
        String password = propertyService.getProperty("api.password");
        LoyaltyUser loyaltyUser = LoyaltyUser.builder().userName(userName).password(password).build();

        List<Campaign> campaigns = discountCampaignService.getCampaignsActiveAndEnd();
        for (Campaign campaign : campaigns) {
            // The current state is logged before the change is attempted, so a failed change still
            // leaves a record of the intended transition.
            log.info("Alter status campaign {} : from {} to {}", campaign.getName(), campaign.getState(), CampaignState.END_TIME);
            try {
                discountCampaignStateChanger.changeStatus(campaign, CampaignState.END_TIME, loyaltyUser);
            } catch (ChangeStateCatalogException e) {
                // Only the message is logged, without the stack trace, and processing continues
                // with the next campaign.
                log.error(e.getMessage());
            }
        }

        // The list variable is reused for each type, and each block repeats the same pattern with
        // its own service and changer.
        campaigns = bonusCampaignService.getCampaignsActiveAndEnd();
        for (Campaign campaign : campaigns) {
            log.info("Alter status campaign {} : from {} to {}", campaign.getName(), campaign.getState(), CampaignState.END_TIME);
            try {
                bonusCampaignStateChanger.changeStatus(campaign, CampaignState.END_TIME, loyaltyUser);
            } catch (ChangeStateCatalogException e) {
                log.error(e.getMessage());
            }
        }

        campaigns = limitCampaignService.getCampaignsActiveAndEnd();
        for (Campaign campaign : campaigns) {
            log.info("Alter status campaign {} : from {} to {}", campaign.getName(), campaign.getState(), CampaignState.END_TIME);
            try {
                limitCampaignStateChanger.changeStatus(campaign, CampaignState.END_TIME, loyaltyUser);
            } catch (ChangeStateCatalogException e) {
                log.error(e.getMessage());
            }
        }

        campaigns = advertisingCampaignService.getCampaignsActiveAndEnd();
        for (Campaign campaign : campaigns) {
            log.info("Alter status campaign {} : from {} to {}", campaign.getName(), campaign.getState(), CampaignState.END_TIME);
            try {
                advertisingCampaignStateChanger.changeStatus(campaign, CampaignState.END_TIME, loyaltyUser);
            } catch (ChangeStateCatalogException e) {
                log.error(e.getMessage());
            }
        }
        campaigns = couponCampaignService.getCampaignsActiveAndEnd();
        for (Campaign campaign : campaigns) {
            log.info("Alter status campaign {} : from {} to {}", campaign.getName(), campaign.getState(), CampaignState.END_TIME);
            try {
                couponCampaignStateChanger.changeStatus(campaign, CampaignState.END_TIME, loyaltyUser);
            } catch (ChangeStateCatalogException e) {
                log.error(e.getMessage());
            }
        }
        campaigns = bonusAutoAccrueCampaignService.getCampaignsActiveAndEnd();
        for (Campaign campaign : campaigns) {
            log.info("Alter status campaign {} : from {} to {}", campaign.getName(), campaign.getState(), CampaignState.END_TIME);
            try {
                bonusAutoAccrueCampaignStateChanger.changeStatus(campaign, CampaignState.END_TIME, loyaltyUser);
            } catch (ChangeStateCatalogException e) {
                log.error(e.getMessage());
            }
        }
    }

    /**
     * RuntimeException and ClientException from the synchronization are logged and swallowed here.
     * ServerException reaches the caller, for example the unload job, which logs it.
     */
    public void unload() throws ServerException {
        log.debug("Scheduler: Attempting to synchronize discount with CS on time.");

        String userName = propertyService.getProperty("api.username");
        String password = propertyService.getProperty("api.password");

        LoyaltyUser loyaltyUser = LoyaltyUser.builder().userName(userName).password(password).build();

        try {
            discountExchangeService.synchronizeDiscountAndCatalogsDelayed(loyaltyUser);
        } catch (RuntimeException | ClientException ex) {
            // With SLF4J the cause fills the placeholder, and the trailing exception argument is
            // logged with its stack trace. A null cause prints as "null".
            log.error("Scheduler: Upload error {}", ex.getCause(), ex);
        }
        log.debug("Scheduler: Completed synchronize discount with CS on time.");
    }

    /**
     * The cutoff is midnight at the start of the day quantityDays back. Run at 14:30 on the 10th
     * with quantityDays 3, it becomes 00:00:00.000 on the 7th. A null argument fails on unboxing,
     * and zero gives today's midnight.
     */
    public void removeExpiredCampaign(Integer quantityDays) {
        Calendar countdown = Calendar.getInstance();
        countdown.add(Calendar.DAY_OF_MONTH, -quantityDays);
        countdown.set(Calendar.MILLISECOND, 0);
        countdown.set(Calendar.SECOND, 0);
        countdown.set(Calendar.MINUTE, 0);
        countdown.set(Calendar.HOUR_OF_DAY, 0);

        // Coupon and bonus auto-accrue services are absent from this list, so their campaigns are
        // never purged here.
        List<Class<? extends Campaign>> campaignTypesForPurge = Arrays.asList(DiscountCampaign.class,
                BonusCampaign.class,
                LimitCampaign.class,
                AdvertisingCampaign.class);

        campaignServices.forEach(service -> {
            // Returning from the lambda only skips this service, and iteration continues with the
            // next one.
            if (!campaignTypesForPurge.contains(service.getType())) return;

            List<Campaign> campaignsToRemove = new ArrayList<>();

            // CLOSE campaigns are collected regardless of age.
            campaignsToRemove.addAll(service.getCampaignsByFilter(CampaignFilter.builder()
                    .states(Collections.singletonList(CampaignState.CLOSE))
                    .build()));

            // END_TIME campaigns are further filtered on their end date against the midnight
            // cutoff. The exact comparison belongs to the service's filter handling.
            campaignsToRemove.addAll(service.getCampaignsByFilter(CampaignFilter.builder()
                    .states(Collections.singletonList(CampaignState.END_TIME))
                    .dateType(CampaignFilter.DateTypeFilter.END)
                    .endDate(countdown.getTime())
                    .build()));

            // removeCampaigns is called only when at least one campaign matched, and the removed
            // IDs are logged as a comma-separated list.
            if (!campaignsToRemove.isEmpty()) {
                service.removeCampaigns(campaignsToRemove);
                log.debug("Scheduled removal of a TIME END and CLOSED campaign: {}",
                        campaignsToRemove.stream().map(Campaign::getId).collect(Collectors.joining(", ")));
            } else
                log.debug("List of campaigns to delete is empty");
        });
    }
}
