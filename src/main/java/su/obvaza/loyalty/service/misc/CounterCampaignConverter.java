/*
 * Builds a separate group of counter campaigns from discount campaign groups. For every counter
 * attached to a campaign result, the campaign and the result are deep-cloned and the clone keeps
 * only that one counter. Each clone is adjusted for counting (zero rate, qualifiers, priority,
 * object type), gets a fresh sequence ID and is added to a new counters group. The source results
 * are mutated: their counter lists are set to null once split out. The varargs overload runs the
 * single-group conversion for each non-null group and merges the campaigns.
 */
package su.obvaza.loyalty.service.misc;

import com.rits.cloning.Cloner;

import java.math.BigDecimal;
import java.util.HashSet;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import su.obvaza.loyalty.domain.Campaign;
import su.obvaza.loyalty.domain.CampaignGroup;
import su.obvaza.loyalty.domain.CampaignObjectType;
import su.obvaza.loyalty.domain.CampaignResult;
import su.obvaza.loyalty.domain.CampaignResultImpact;
import su.obvaza.loyalty.domain.CampaignResultKitObject;
import su.obvaza.loyalty.domain.DiscountCampaign;
import su.obvaza.loyalty.domain.DiscountRate;
import su.obvaza.loyalty.domain.DiscountRatePercent;
import su.obvaza.loyalty.domain.converter.CampaignGroupsUtils;
import su.obvaza.loyalty.service.impl.LoyaltyGenerateIdService;

/**
 * Сервис, создающий из группы скидочных кампаний, группу счетчиков
 *
 */
@Service
public class CounterCampaignConverter {

    private final Logger log = LoggerFactory.getLogger(CounterCampaignConverter.class);

    /**
     * Source of the IDs for the generated campaigns; each counter campaign draws a new value from
     * SEQUENCE_COUNTER.
     */
    @Autowired
    private LoyaltyGenerateIdService counterIdService;

    /**
     * Преобразует группу кампаний в группу счетчиков
     */
    public CampaignGroup convertCounterCampaignGroup(CampaignGroup discountGroup) {
        // A null group gives null rather than an empty counters group.
        if (discountGroup == null) return null;

        Cloner cloner = new Cloner();

        CampaignGroup counterGroup = CampaignGroupsUtils.initCountersGroup();

        // Campaigns that are null or have no results, and results with no counters, add nothing;
        // one result with three counters yields three counter campaigns.
        discountGroup.getCampaigns() // по кампаниям
                .stream()
                .filter(campaign -> campaign != null && campaign.getResults() != null)
                .forEach(campaign ->
                        campaign.getResults()
                                .stream()
                                .filter(result -> result.getCounters() != null)
                                .forEach(result -> {
                                    // для кампаний, которые создают сразу несколько счетчиков (т.е. вторичные)
                                    result.getCounters().forEach(counter -> {
                                        // По каждой кампании, делаем столько кампаний-счетчиков, сколько у нее указано вторичных счетчиков

                                        // ##################### clone campaign #####################
                                        Campaign counterCampaign = cloner.deepClone(campaign);
                                        // The deep clone carries every original result with all
                                        // its counters, so they are dropped here and replaced by
                                        // the single result built below.
                                        counterCampaign.setResults(null);
                                        // ##################### end clone campaign #####################

                                        // quaifiers
                                        if (counterCampaign.getCampaignType() == Campaign.CampaignType.DISCOUNT) { // только если это не сертификат
                                            // Discount campaigns take the qualifiers of the
                                            // counter; other types get an empty set, so no
                                            // qualifiers are inherited from the source campaign.
                                            counterCampaign.setQualifiers(counter.getQualifiers());
                                        } else {
                                            counterCampaign.setQualifiers(new HashSet<>());
                                        }

                                        // noCertificate
                                        counterCampaign.setNoCertificate(campaign.getNoCounterCertificate());


                                        // ##################### clone campaignResult #####################
                                        CampaignResult campaignResult =
                                                cloner.deepClone(result);

                                        // The cloned result still holds all counters of the source
                                        // result, because the source is cleared only after this
                                        // loop; resetting and adding back just this one leaves
                                        // exactly one counter per clone.
                                        campaignResult.setCounters(null);

                                        campaignResult.addCounter(counter);

                                        // With the flag set, a discount counter campaign gets
                                        // priority 10 + 1 = 11, one above MAX_PRIORITY.
                                        if (
                                                counterCampaign instanceof DiscountCampaign && // только если это скидочная кампания
                                                        BooleanUtils.isTrue(campaignResult.getUseMaxPriorityForCounters()) // и установлен признак что у счетчиков макс приоритет
                                        ) {
                                            ((DiscountCampaign) counterCampaign).setPriority(CampaignPriority.MAX_PRIORITY.getValue() + 1);
                                        }


                                        // Для кампаний-фактов скидка 0
                                        if (campaignResult instanceof CampaignResultImpact) {
                                            ((CampaignResultImpact) campaignResult).getRate().setCalculateExpression("0");
                                            ((CampaignResultImpact) campaignResult).getRate().setCalculationType(DiscountRate.CalculationType.CALCULATED);
                                            // Impact results become a zero-rate fact: the rate is
                                            // the calculated expression 0 and the result's own
                                            // conditions are cleared.
                                            campaignResult.setConditions(null); // и условия
                                        }

                                        // CampaignResultKitObject
                                        if (campaignResult instanceof CampaignResultKitObject) {
                                            // Kit-object results are replaced by a fresh impact
                                            // result with a 0 percent rate, keeping only the
                                            // single counter and the name.
                                            CampaignResultImpact newResult = new CampaignResultImpact();
                                            newResult.setCounters(campaignResult.getCounters());
                                            newResult.setRate(new DiscountRatePercent(BigDecimal.ZERO));
                                            newResult.setName(campaignResult.getName());
                                            campaignResult = newResult;

                                            // The replacement result acts on the check, so the
                                            // campaign's object type is switched to CHECK.
                                            counterCampaign.setObjectType(CampaignObjectType.CHECK);
                                        }

                                        counterCampaign.addResult(campaignResult);
                                        // A new ID per clone keeps counter campaigns from sharing
                                        // the ID of their source campaign or of each other.
                                        counterCampaign.setId(counterIdService.generateId("SEQUENCE_COUNTER").toString()); // генерируем уникальный ID кампании
                                        counterCampaign.setManualActivate(false);

                                        // последняя обработака - условия.
                                        // Если для результата заданы свои условия - то добавляем их к условиям кампании
                                        if (result.getConditionCounters() != null) {
                                            // The result's conditionCounters take precedence; the
                                            // counter's own conditions are added only when
                                            // conditionCounters is null, never both.
                                            result.getConditionCounters().forEach(counterCampaign::addCondition);
                                        } else if (counter.getConditions() != null) {
                                            // Если для результата своих собственных условий нет - то добавляем условия, созданные при анализе выражений
                                            counter.getConditions().forEach(counterCampaign::addCondition);
                                        }
                                        // ##################### end clone campaignResult #####################

                                        counterGroup.addCampaign(counterCampaign);
                                    });

                                    // удаляем отсюда, т.к. раскинули по самостоятельным кампаниям
                                    result.setCounters(null);
                                })
                );


        // The source group keeps its campaigns, but its processed results no longer hold counters,
        // so converting it again yields no counter campaigns from them.
        return counterGroup;
    }

    /**
     * Преобразует список групп кампаний в группу счетчиков
     */
    public CampaignGroup convertCounterCampaignGroup(CampaignGroup... campaignGroups){
        // anyNotNull is false for a null array or one holding only nulls, and then null is
        // returned; otherwise a group is returned even if it ends up empty.
        if (!ObjectUtils.anyNotNull(campaignGroups)) return null;

        CampaignGroup counterGroup = CampaignGroupsUtils.initCountersGroup();

        for (CampaignGroup campaignGroup : campaignGroups) {
            if (campaignGroup != null){
                // This resolves to the single-group overload, which returns non-null for a
                // non-null group; only its campaigns are kept and its own counters group is
                // discarded.
                counterGroup.getCampaigns().addAll(convertCounterCampaignGroup(campaignGroup).getCampaigns());
            }
        }

        return counterGroup;
    }


}
