/*
 * Switches a campaign to a requested state and reports why the switch was refused. changeStatus
 * first runs the UI checks, then picks an action by target state: activate, save with the new
 * state, delete child drafts before closing, or create a draft copy of an active campaign. The
 * campaign service comes from the subclass through getCampaignService, so one flow serves each
 * campaign kind. A null result means the change went through; otherwise the result is a message
 * listing the reasons.
 */
package su.obvaza.loyalty.service.impl;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import su.obvaza.loyalty.service.exeptions.RestMethodCallException;
import su.obvaza.loyalty.domain.Campaign;
import su.obvaza.loyalty.domain.CampaignState;
import su.obvaza.loyalty.domain.LoyaltyUser;
import su.obvaza.loyalty.service.CampaignChangeOperationsService;
import su.obvaza.loyalty.service.CampaignService;
import su.obvaza.loyalty.service.CampaignStateChangeService;
import su.obvaza.loyalty.service.exeptions.ChangeStateCatalogException;
import su.obvaza.loyalty.service.exeptions.ClientException;

public abstract class CampaignStateChangeServiceImpl implements CampaignStateChangeService{
    private static final Logger log = LoggerFactory.getLogger(CampaignStateChangeServiceImpl.class);

    @Autowired
    private CampaignChangeOperationsService changeIdService;

    @Autowired
    private CampaignLoggingHelperService campaignLoggingHelperService;

    /**
     * Subclasses supply the service that stores their kind of campaign; every persistence call in
     * changeStatus goes through it.
     */
    abstract CampaignService getCampaignService();

    @Override
    public String changeStatus(Campaign campaign, CampaignState state, LoyaltyUser user) throws ChangeStateCatalogException {
        log.info("Change campaign {} status: from {} to {}", campaign.getId(), campaign.getState(), state);
        // The list is copied into a new ArrayList because later branches add their own errors to
        // it.
        List<String> errors = new ArrayList<>(ValidationService.checkAllUi(campaign));

        // Any UI validation error stops the change before any branch runs, so nothing is saved or
        // deleted.
        if (!errors.isEmpty()) {
            return CampaignStateChangeUtils.buildInfoString(errors, state);
        }

        // Stays null on success; only failing paths assign the built message.
        String info = null;
        try {
            switch (state) {
                case ACTIVE:
                    try {
                        // An outdated date is reported as an error instead of being thrown; the
                        // break in the catch leaves the whole switch, so activation is skipped.
                        ValidationService.checkOldDate(campaign);
                    } catch (RestMethodCallException | ClientException ex) {
                        errors.add(ex.getMessage());
                        info = CampaignStateChangeUtils.buildInfoString(errors, state);
                        break;
                    }

                    getCampaignService().activateCampaign(campaign, user);
                    break;
                // Both confirmation states share the date check and a plain save with the new
                // state.
                case TO_CONFIRM_DRAFT_ACTIVE:
                case TO_CONFIRM:
                    try {
                        ValidationService.checkOldDate(campaign);
                    } catch (RestMethodCallException | ClientException ex) {
                        errors.add(ex.getMessage());
                        info = CampaignStateChangeUtils.buildInfoString(errors, state);
                        break;
                    }
                    campaign.setState(state);
                    getCampaignService().saveCampaign(campaign);
                    break;
                case END_TIME:
                case CLOSE:
                    // Campaigns whose parent is this one, such as draft copies, are removed before
                    // the parent is closed, so no draft remains of a closed campaign.
                    List<Campaign> campaigns = getCampaignService().getCampaignsByParentId(campaign.getId());
                    for (Campaign campaignIter : campaigns) {
                        getCampaignService().removeCampaign(campaignIter.getId());
                        log.debug("Remove draft active campaign: {}", campaignIter);
                    }
                    campaign.setState(state);
                    getCampaignService().saveCampaign(campaign);
                    break;
                case DRAFT_ACTIVE:
                    // The result depends on the current state: a draft awaiting confirmation is
                    // simply saved as a draft, and an active campaign gets a separate draft copy.
                    switch (campaign.getState()){
                        case TO_CONFIRM_DRAFT_ACTIVE:
                            campaign.setState(state);
                            getCampaignService().saveCampaign(campaign);
                            break;
                        case ACTIVE:
                            List<Campaign> campaignDB = getCampaignService().getCampaignsByParentId(campaign.getId());
                            // Only one draft per active campaign is allowed; an existing child
                            // turns into an error message and no second draft is created.
                            if (!campaignDB.isEmpty()) {
                                log.debug("Draft active campaign already exist {}", campaign.getId());
                                errors.add("Черновик данной акции уже создан!");
                                info = CampaignStateChangeUtils.buildInfoString(errors, state);
                                break;
                            }
                            getCampaignService().createDraftActiveCampaign(campaign.getId());
                            break;
                        // Any other current state only logs a warning; the campaign is not changed
                        // and info stays null.
                        default:
                            log.warn("Wrong state of current campaign: {}. Forbidden change to 'draft active'",campaign.getState());
                            break;
                    }
                    break;
                // Remaining target states just take the new state and are saved.
                default:
                    campaign.setState(state);
                    getCampaignService().saveCampaign(campaign);
                    break;
            }
        } catch (Exception ex) {
            log.error("Ошибка перевода статуса", ex);
            campaignLoggingHelperService.logSimpleMessage("Ошибка перевода статуса " + ex.getLocalizedMessage());
            errors.add("Ошибка перевода статуса " + ex.getLocalizedMessage());
            info = CampaignStateChangeUtils.buildInfoString(errors, state);
        }


        return info;
    }

}
