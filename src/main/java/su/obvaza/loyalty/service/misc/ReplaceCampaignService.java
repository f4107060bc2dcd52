/*
 * Substitutes ${name} placeholders in the expressions of active campaigns, in place. Calls run
 * from a loyalty system to its groups, recursively through subgroups, to each campaign. There a
 * per-campaign copy of the replacement map is passed to TemplateStringFiller.fillTechParam for the
 * rate expression, counter calculations and conditions, result conditions and campaign conditions.
 * A null system, group or campaign is logged and skipped.
 */
package su.obvaza.loyalty.service.misc;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import su.obvaza.loyalty.domain.Campaign;
import su.obvaza.loyalty.domain.CampaignCondition;
import su.obvaza.loyalty.domain.CampaignGroup;
import su.obvaza.loyalty.domain.CampaignResult;
import su.obvaza.loyalty.domain.CampaignResultImpact;
import su.obvaza.loyalty.domain.CampaignState;
import su.obvaza.loyalty.domain.DiscountRate;
import su.obvaza.loyalty.domain.LoyaltySystem;

/**
 * Сервис, который позволяет заменить различные части выражения в кампании
 */
public abstract class ReplaceCampaignService {

    private static final Logger log = LoggerFactory.getLogger(ReplaceCampaignService.class);

    /**
     * Метод управления процессом замены.
     *
     * @param loyaltySystem   Система лояльности, которая участвует в замене
     * @param replaceValues Таблица замены: String *${Параметр}* , String *Значение*
     */
    public static void replaceExpression(LoyaltySystem loyaltySystem, Map<String, String> replaceValues) {
        // A null system is only logged as a warning; nothing is thrown.
        if (loyaltySystem != null) {
            for (CampaignGroup campaignGroup : loyaltySystem.getCampaignGroups()) {
                replaceExpression(campaignGroup, replaceValues);
            }
        } else {
            log.warn("LoyaltySystem is null");
        }
    }

    /**
     * Замены в рамках группы кампаний (рекурсивно, включая вложенные группы)
     *
     * @param group Группа кампаний
     */
    public static void replaceExpression(CampaignGroup group, Map<String, String> replaceValues) {
        if (group != null) {
            for (Campaign campaign : group.getCampaigns()) {
                replaceExpression(campaign, replaceValues);
            }
            // Subgroups are optional and handled by recursion, so nesting depth is unbounded; a
            // group's campaigns are processed before its subgroups.
            if (group.getGroups() != null) {
                for (CampaignGroup subGroup : group.getGroups()) {
                    replaceExpression(subGroup, replaceValues);
                }
            }
        } else {
            log.warn("CampaignGroup is null");
        }
    }

    /**
     * Заменяет значения в кампании
     */
    public static void replaceExpression(Campaign campaign, Map<String, String> replaceValues) {
        if (campaign == null) {
            log.warn("Campaign is null");
            return;
        }

        // Only ACTIVE campaigns are changed; campaigns in any other state keep their placeholders.
        if (campaign.getState() != CampaignState.ACTIVE) {
            log.debug("Campaign {} is not active", campaign.getId());
            return;
        }

        // The copy keeps the caller's map free of the campaign-specific key. Because campaign.code
        // is put after copying, it overrides a caller entry of that name; with code A1,
        // 10*${campaign.code} becomes 10*A1.
        Map<String, String> campaignProperties = new HashMap<>(replaceValues);
        campaignProperties.put("campaign.code", campaign.getCode());

        for (CampaignResult result : campaign.getResults()) {
            // Results of other types are skipped whole, including their counters and conditions.
            if (result.getType() != CampaignResult.ResultType.IMPACT &&
                    result.getType() != CampaignResult.ResultType.KIT_OBJECT) continue;

            // ***rate***
            if (result.getType() == CampaignResult.ResultType.IMPACT) {
                // Only IMPACT results have a rate here; KIT_OBJECT results go straight to counters
                // and conditions.
                DiscountRate rate = ((CampaignResultImpact) result).getRate();
                rate.setCalculateExpression(TemplateStringFiller.fillTechParam(rate.getCalculateExpression(), campaignProperties));
            }

            // ***counters***
            if (result.getCounters() != null) {
                // Null counters in the list are skipped; for each remaining counter both its
                // calculation and its own conditions are filled.
                result.getCounters()
                        .stream()
                        .filter(Objects::nonNull)
                        .forEach(counter -> {
                            // calculation
                            counter.setCalculation(TemplateStringFiller.fillTechParam(counter.getCalculation(), campaignProperties));

                            // conditions
                            if (counter.getConditions() != null) {
                                counter.getConditions().forEach(condition1 -> condition1.setExpression(TemplateStringFiller.fillTechParam(condition1.getExpression(), campaignProperties)));
                            }
                        });
            }

            // ***conditions***
            if (result.getConditions() != null) {
                for (CampaignCondition condition : result.getConditions()) {
                    condition.setExpression(TemplateStringFiller.fillTechParam(condition.getExpression(), campaignProperties));
                }
            }

            // ***conditionCounters***
            if (result.getConditionCounters() != null) {
                for (CampaignCondition condition : result.getConditionCounters()) {
                    condition.setExpression(TemplateStringFiller.fillTechParam(condition.getExpression(), campaignProperties));
                }
            }
        }

        // ***campaign conditions***
        if (campaign.getConditions() != null) {
            // Campaign-level conditions are filled even when no result qualified.
            for (CampaignCondition condition : campaign.getConditions()) {
                condition.setExpression(TemplateStringFiller.fillTechParam(condition.getExpression(), campaignProperties));
            }
        }
    }
}
