/*
 * Keeps a loyalty campaign's attached catalogs, card groups and product groups in line with what
 * its conditions and results reference, and rewrites ids when catalogs or counters get new ones.
 * The pruning methods search campaign conditions, the value maps of impact, kit-object and coupon
 * results, and result conditions for a catalog id or group key, keep what matches and, for
 * catalogs only, delete the unmatched ones from the Mongo store. The id methods change the passed
 * campaign in place: counter ids are replaced as literal text in expressions, while catalog ids
 * are changed either by rebuilding results and condition expressions from their templates or, when
 * templates are missing or ambiguous, by word-bounded string replacement. Both catalog id entry
 * points share changeCatalogId and differ only in the id generator function they pass.
 */
package su.obvaza.loyalty.service.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

import su.obvaza.loyalty.domain.Campaign;
import su.obvaza.loyalty.domain.CampaignCondition;
import su.obvaza.loyalty.domain.CampaignProductGroup;
import su.obvaza.loyalty.domain.CampaignResult;
import su.obvaza.loyalty.domain.CampaignResultCoupon;
import su.obvaza.loyalty.domain.CampaignResultImpact;
import su.obvaza.loyalty.domain.CampaignResultKitObject;
import su.obvaza.loyalty.domain.Counter;
import su.obvaza.loyalty.domain.DiscountRate;
import su.obvaza.loyalty.domain.LoyaltyUser;
import su.obvaza.loyalty.domain.SimpleCardGroup;
import su.obvaza.loyalty.domain.catalogs.Catalog;
import su.obvaza.loyalty.service.dao.CatalogMongoRepository;
import su.obvaza.loyalty.domain.template.TemplateVariable;
import su.obvaza.loyalty.domain.template.VariableType;
import su.obvaza.loyalty.service.CampaignChangeOperationsService;
import su.obvaza.loyalty.service.exeptions.ClientException;
import su.obvaza.loyalty.service.template.condition.DiscountConditionTemplateEngine;
import su.obvaza.loyalty.service.template.result.DiscountResultTemplateEngine;

/**
 * Spring service bean holding no state beyond its injected collaborators; each method taking a
 * Campaign works on that argument in place and returns the same instance.
 */
@Service
public class CampaignChangeOperationsServiceImpl implements CampaignChangeOperationsService {

    private static final Logger log = LoggerFactory.getLogger(CampaignChangeOperationsServiceImpl.class);
    /**
     * Source of new counter ids and catalog ids, used by changeIdCounter and the two catalog id
     * entry points.
     */
    private LoyaltyGenerateIdService loyaltyGenerateIdService;
    /**
     * Used only to delete catalogs together with their items, when they are pruned or removed
     * explicitly.
     */
    private CatalogMongoRepository catalogMongoRepository;
    /**
     * Rebuilds the coupon, impact or kit-object results from the campaign's result template and a
     * value map.
     */
    private final DiscountResultTemplateEngine discountEngine;
    /**
     * Rebuilds a condition's expression from its template and values after a catalog id in those
     * values changes.
     */
    private final DiscountConditionTemplateEngine conditionEngine;

    @Autowired
    public CampaignChangeOperationsServiceImpl(LoyaltyGenerateIdService loyaltyGenerateIdService,
                                               CatalogMongoRepository catalogMongoRepository,
                                               DiscountResultTemplateEngine discountEngine,
                                               DiscountConditionTemplateEngine conditionEngine) {
        this.loyaltyGenerateIdService = loyaltyGenerateIdService;
        this.catalogMongoRepository = catalogMongoRepository;
        this.discountEngine = discountEngine;
        this.conditionEngine = conditionEngine;
    }

    /**
     * Keeps only catalogs whose id, as a string, equals some value in the campaign's conditions,
     * in the value map of an impact, kit-object or coupon result, or in a result's conditions. The
     * match is on whole values, so catalog 12 is kept for a value "12" but not for "123". Null
     * catalogs are dropped, and survivors are gathered in a HashMap keyed by catalog id, so two
     * entries with the same id collapse into the later one.
     */
    @Override
    public Campaign removeExcessCatalogs(Campaign campaign) {
        // Null or empty catalog list: nothing to check and nothing is deleted.
        if (CollectionUtils.isEmpty(campaign.getCampaignCatalogs())) {
            return campaign;
        }

        Map<Integer, Catalog> catalogs = new HashMap<>();

        for (Catalog catalog : campaign.getCampaignCatalogs()) {
            // Each later check runs only while this flag is still false, so the first hit ends the
            // matching for this catalog.
            boolean find = false;
            if (!ObjectUtils.isEmpty(catalog)) {
                if (campaign.getConditions() != null) {
                    find = campaign.getConditions().stream().anyMatch(condition -> findCatalog(condition, catalog));
                }

                if (campaign.getResults() != null && !find) {
                    // The loop does not break on a match; the !find guards turn the remaining
                    // iterations into no-ops.
                    for (CampaignResult result : campaign.getResults()) {
                        if (result.getType() == CampaignResult.ResultType.IMPACT && !find) {
                            find = ((CampaignResultImpact) result).getValues() != null && ((CampaignResultImpact) result).getValues().containsValue(catalog.getCatalogId().toString());
                        }

                        if (result.getType() == CampaignResult.ResultType.KIT_OBJECT && !find) {
                            find = ((CampaignResultKitObject) result).getValues() != null && ((CampaignResultKitObject) result).getValues().containsValue(catalog.getCatalogId().toString());
                        }

                        if (result.getType() == CampaignResult.ResultType.COUPON && !find) {
                            find = ((CampaignResultCoupon) result).getValues() != null && ((CampaignResultCoupon) result).getValues().containsValue(catalog.getCatalogId().toString());
                        }

                        if (result.getConditions() != null && !find) {
                            find = result.getConditions().stream().anyMatch(condition -> findCatalog(condition, catalog));
                        }
                    }
                }

                // A dropped catalog whose storage id is empty is only left out of the list, with
                // no repository call.
                if (find) {
                    catalogs.put(catalog.getCatalogId(), catalog);
                } else {
                    //удаляем из mongo каталог, который не используется в кампании
                    if (!StringUtils.isEmpty(catalog.getId())) {
                        catalogMongoRepository.removeCatalogWithItems(catalog.getId());
                    }
                }
            }
        }
        // The new list's order follows HashMap iteration over catalog ids, not the original order.
        campaign.setCampaignCatalogs(new ArrayList<>(catalogs.values()));
        return campaign;

    }

    /**
     * Метод удаляет все каталоги из базы, которые переданы на вход. Без проверок.
     * Просто удалаяем все что пришло
     * @param catalogs - каталоги для удаления
     */
    @Override
    public void removeCatalogs(Collection<Catalog> catalogs) {
        if (CollectionUtils.isEmpty(catalogs)) {
            return;
        }
        catalogs.forEach(catalog -> {
            // Null catalogs and those without a storage id are skipped, since there is no id to
            // pass to the repository.
            if (!ObjectUtils.isEmpty(catalog) && !ObjectUtils.isEmpty(catalog.getId())) {
                catalogMongoRepository.removeCatalogWithItems(catalog.getId());
            }
        });
    }

    /**
     * Delegates to removeSimpleCardGroups, which edits the card group map in place; the null or
     * empty guard skips the scan when there is nothing to prune.
     */
    @Override
    public Campaign removeExcessCardCroups(Campaign campaign) {
        if (campaign.getSimpleCardGroups() == null || (campaign.getSimpleCardGroups() != null && campaign.getSimpleCardGroups().isEmpty())) {
            return campaign;
        }

        removeSimpleCardGroups(campaign);
        return campaign;
    }

    /**
     * Keeps product group entries whose key equals a value in campaign conditions, in an impact,
     * kit-object or coupon result's value map, or in a result condition, and drops the rest.
     * Unlike catalogs, dropped groups are not deleted from storage. When no group survives, the
     * shop id for product groups is reset to null.
     */
    @Override
    public Campaign removeExcessProductGroups(Campaign campaign) {
        if (campaign.getProductGroups() == null || (campaign.getProductGroups() != null && campaign.getProductGroups().isEmpty())) {
            return campaign;
        }

        // Survivor map; findProductGroup adds to it as a side effect when a condition matches, so
        // the stream call both tests and records.
        Map<String, List<CampaignProductGroup>> productGroup = new HashMap<>();

        for (Map.Entry<String, List<CampaignProductGroup>> entry : campaign.getProductGroups().entrySet()) {
            boolean find = false;

            if (campaign.getConditions() != null) {
                find = campaign.getConditions().stream().anyMatch(condition -> findProductGroup(condition, entry, productGroup));
            }

            if (campaign.getResults() != null && !find) {
                for (CampaignResult result : campaign.getResults()) {
                    if (result.getType() == CampaignResult.ResultType.IMPACT && !find) {
                        if (((CampaignResultImpact) result).getValues() != null) {
                            if (((CampaignResultImpact) result).getValues().containsValue(entry.getKey())) {
                                productGroup.put(entry.getKey(), entry.getValue());
                                find = true;
                            }
                        }
                    }

                    if (result.getType() == CampaignResult.ResultType.KIT_OBJECT && !find) {
                        if (((CampaignResultKitObject) result).getValues() != null) {
                            if (((CampaignResultKitObject) result).getValues().containsValue(entry.getKey())) {
                                productGroup.put(entry.getKey(), entry.getValue());
                                find = true;
                            }
                        }
                    }

                    if (result.getType() == CampaignResult.ResultType.COUPON && !find) {
                        if (((CampaignResultCoupon) result).getValues() != null) {
                            if (((CampaignResultCoupon) result).getValues().containsValue(entry.getKey())) {
                                productGroup.put(entry.getKey(), entry.getValue());
                                find = true;
                            }
                        }
                    }

                    // Per result the value map is checked first, then the result's own conditions;
                    // a hit from those conditions is seen at the top of the next iteration, where
                    // !find skips the type checks and the break follows.
                    if (find) {
                        break;
                    } else if (result.getConditions() != null) {
                        find = result.getConditions().stream().anyMatch(condition -> findProductGroup(condition, entry, productGroup));
                    }
                }
            }
        }

        // Survivors are collected separately and copied back only after the loop, so the entry set
        // being iterated is never changed mid-loop.
        campaign.getProductGroups().clear();
        campaign.getProductGroups().putAll(productGroup);

        if (campaign.getProductGroups() == null || CollectionUtils.isEmpty(campaign.getProductGroups().keySet())) {
            campaign.setShopIdForProductGroup(null);
        }

        return campaign;
    }

    /**
     * For every counter flagged to generate its id, obtains a fresh id and rewrites the old one in
     * the result's rate calculation expression, its conditions and condition counters, and every
     * campaign condition. Counters without the flag keep their id.
     */
    @Override
    public Campaign changeIdCounter(Campaign campaign) {
        // A null campaign, or one without results, is returned unchanged.
        if (ObjectUtils.isEmpty(campaign)) {
            return campaign;
        }

        if (CollectionUtils.isEmpty(campaign.getResults())) {
            return campaign;
        }

        campaign.getResults().forEach(result -> {
            if (!CollectionUtils.isEmpty(result.getCounters())) {
                result.getCounters().forEach(counter -> {
                    if (counter.getIsGenerateCounterId()) {
                        String newCounterId = loyaltyGenerateIdService.generateIdCounter();
                        // The rewrite runs before counter.setId because the old id is read from
                        // the counter; in the other order the search would look for the new id and
                        // change nothing. The cast means a result with generating counters is
                        // expected to be an impact result.
                        replaceCounterIdInResultAndConditions(campaign, (CampaignResultImpact) result, counter.getId(), newCounterId);
                        counter.setId(newCounterId);
                    }
                });
            }
        });

        return campaign;
    }

    /**
     * Matching is literal through Pattern.quote and, unlike the catalog id replacement, not
     * word-bounded, so the id is replaced wherever it occurs as text.
     */
    private void replaceCounterIdInResultAndConditions(Campaign campaign, CampaignResultImpact result, String oldId, String newId) {
        changeCounterIdResult(result, oldId, newId);
        if (campaign.getConditions() != null) {
            campaign.getConditions().forEach(condition -> {
                condition.setExpression(condition.getExpression().replaceAll(Pattern.quote(oldId), newId));
            });
        }
    }

    /**
     * Counterpart of replaceCounterIdInResultAndConditions for results without a rate: campaign
     * conditions first, then the result's conditions and condition counters through changeValues;
     * a null result limits it to campaign conditions.
     */
    private void replaceCounterIdInConditions(Campaign campaign, CampaignResult result, String oldCounterId, String newCounterId) {
        if (campaign.getConditions() != null) {
            campaign.getConditions().forEach(condition -> {
                condition.setExpression(condition.getExpression().replaceAll(Pattern.quote(oldCounterId), newCounterId));
            });
        }
        if (result != null) {
            changeValues(result, oldCounterId, newCounterId);
        }
    }

    /**
     * Each catalog's new id comes from the id service, given the user and the current id.
     * ClientException is checked and cannot leave a Function, so it is wrapped in
     * RuntimeException; it stops the renumbering loop, and catalogs handled before it keep their
     * changes.
     */
    @Override
    public Campaign changeCatalogIdServer(Campaign campaign, LoyaltyUser user) {
        log.debug("Change CatalogId on Server");
        return changeCatalogId(campaign, currentId -> {
            try {
                return loyaltyGenerateIdService.generateCatalogId(user, currentId);
            } catch (ClientException e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Ignores the current id and asks the id service for an id under the key SEQUENCE_CATALOG for
     * every catalog.
     */
    @Override
    public Campaign changeCatalogIdRandom(Campaign campaign) {
        log.debug("Change CatalogId random");
        return changeCatalogId(campaign, currentId -> loyaltyGenerateIdService.generateId("SEQUENCE_CATALOG"));
    }

    /**
     * Rewrites one catalog id in a condition: value-map entries equal to the old id as a whole,
     * then the expression and, if present, the description. Example with old 12 and new 40: values
     * {a:"12", b:"120"} become {a:"40", b:"120"}. The expression has no null check and must be
     * present.
     */
    private static void replaceCatalogIds(CampaignCondition condition, Integer oldId, Integer newId) {
        if (condition.getValues() != null) {
            replaceValues(oldId, newId, condition.getValues());
        }
        // Word boundaries keep 12 from matching inside 123.
        condition.setExpression(condition.getExpression().replaceAll("\\b" + oldId + "\\b", newId.toString()));
        if (condition.getDescription() != null) {
            condition.setDescription(condition.getDescription().replaceAll("\\b" + oldId + "\\b", newId.toString()));
        }
    }

    /**
     * Only values equal to the old id as a whole string are overwritten; put targets existing
     * keys, so the map is not structurally changed while its entries are iterated.
     */
    private static void replaceValues(Integer oldId, Integer newId, Map<String, String> values) {
        if (values != null) {
            for (Map.Entry<String, String> entry : values.entrySet()) {
                if (values.get(entry.getKey()).equals(oldId.toString())) {
                    values.put(entry.getKey(), newId.toString());
                }
            }
        }
    }

    /**
     * True when any value of the condition equals the catalog id's decimal string.
     */
    private static boolean findCatalog(CampaignCondition condition, Catalog catalog) {
        return condition.getValues() != null && condition.getValues().containsValue(catalog.getCatalogId().toString());
    }

    /**
     * Tests a condition for the group key and on a hit records the group in cardGroups; callers
     * rely on this side effect to collect survivors, and repeated hits overwrite the same key.
     */
    private static boolean findSimpleCardGroup(CampaignCondition condition, Map.Entry<String, List<SimpleCardGroup>> cardGroup, Map<String, List<SimpleCardGroup>> cardGroups) {
        if (condition.getValues() != null && condition.getValues().containsValue(cardGroup.getKey())) {
            cardGroups.put(cardGroup.getKey(), cardGroup.getValue());
            return true;
        }
        return false;
    }

    /**
     * Product group counterpart of findSimpleCardGroup, with the same record-on-match side effect.
     */
    private static boolean findProductGroup(CampaignCondition condition, Map.Entry<String, List<CampaignProductGroup>> productGroup, Map<String, List<CampaignProductGroup>> productGroups) {
        if (condition.getValues() != null && condition.getValues().containsValue(productGroup.getKey())) {
            productGroups.put(productGroup.getKey(), productGroup.getValue());
            return true;
        }
        return false;
    }

    /**
     * Commons StringUtils.replaceAll returns null for a null rate expression instead of throwing;
     * the rate itself must be present. Conditions are then handled by changeValues.
     */
    private static void changeCounterIdResult(CampaignResultImpact result, String oldCounterId, String newCounterId) {
        result.getRate().setCalculateExpression(StringUtils.replaceAll(result.getRate().getCalculateExpression(), Pattern.quote(oldCounterId), newCounterId));
        changeValues(result, oldCounterId, newCounterId);
    }

    /**
     * Literal, non word-bounded replacement in the expressions of a result's conditions and
     * condition counters; either list may be null.
     */
    private static void changeValues(CampaignResult result, String oldValue, String newValue){
        if (result.getConditions() != null) {
            result.getConditions()
                    .forEach(condition -> {
                        condition.setExpression(condition.getExpression().replaceAll(Pattern.quote(oldValue), newValue));
                    });
        }
        if (result.getConditionCounters() != null) {
            result.getConditionCounters().forEach(condition -> {
                condition.setExpression(condition.getExpression().replaceAll(Pattern.quote(oldValue), newValue));
            });
        }
    }


    /**
     * Template-based renumbering of catalogs. It falls back to changeCatalogIdByStringReplace when
     * there is no result template, any condition lacks a template, or more than one coupon, impact
     * or kit-object result would share the single result template. Otherwise, for each catalog
     * whose id changes, it updates catalog-typed values, rebuilds the result from the template,
     * rebuilds matching condition expressions and finally sets the new id on the catalog.
     */
    private Campaign changeCatalogId(Campaign campaign, Function<Integer, Integer> generateId) {
        log.debug("Change CatalogId. CampaignId {}", campaign.getId());
        // Nothing to renumber, so the results are not read at all.
        if (CollectionUtils.isEmpty(campaign.getCampaignCatalogs())) {
            return campaign;
        }

        if (campaign.getResultTemplate() == null) {
            log.warn("Campaign (id={} name={}) don't have result template. Will use old replace catalog's ids.", campaign.getId(), campaign.getName());
            return changeCatalogIdByStringReplace(campaign, generateId);
        }

        if (campaign.getConditions() != null && campaign.getConditions().stream().anyMatch(condition -> condition.getTemplate() == null)) {
            log.warn("Campaign (id={} name={}) have conditions without templates. Will use old replace catalog's ids.", campaign.getId(), campaign.getName());
            return changeCatalogIdByStringReplace(campaign, generateId);
        }

        // getResults is used here without a null check, so a campaign reaching this point must
        // have a result list, possibly empty.
        List<CampaignResult> campaignResults = campaign.getResults().stream()
                .filter(
                        result ->
                                (result.getType() == CampaignResult.ResultType.COUPON)
                                || (result.getType() == CampaignResult.ResultType.IMPACT)
                                || (result.getType() == CampaignResult.ResultType.KIT_OBJECT)
                )
                .collect(Collectors.toList());

        if (campaignResults.size() > 1) {
            log.warn("Campaign (id={} name={}) contains two or more results (impact, coupon, kit_object), " +
                    "but contains only one template. Will use old replace catalog's ids.", campaign.getId(), campaign.getName());
            return changeCatalogIdByStringReplace(campaign, generateId);
        }

        // campaignResults is computed once before this loop, so every catalog pass reads values
        // and counters from the original result object, even after the campaign's results were
        // swapped for rebuilt ones.
        for (Catalog catalog : campaign.getCampaignCatalogs()) {
            Integer oldId = catalog.getCatalogId();
            Integer newId = generateId.apply(oldId);
            // An unchanged id needs no rewrite, and skipping it also avoids rebuilding the result.
            if (newId.equals(oldId)) {
                continue;
            }
            if (!campaignResults.isEmpty()) {
                CampaignResult result = campaignResults.get(0);
                Map<String, String> values = null;
                if (result.getType() == CampaignResult.ResultType.COUPON) {
                    values = ((CampaignResultCoupon) result).getValues();
                } else if (result.getType() == CampaignResult.ResultType.IMPACT) {
                    values = ((CampaignResultImpact) result).getValues();
                } else if (result.getType() == CampaignResult. ResultType.KIT_OBJECT) {
                    values = ((CampaignResultKitObject) result).getValues();
                }
                // Only variables typed PRODUCT_LIST or CATALOG are renumbered. Example with old 12
                // and new 57: values {a:"12", b:"12"}, where a is a CATALOG variable and b has
                // another type, become {a:"57", b:"12"}. Each value key is looked up in the
                // template variables, so every key must be declared there.
                if (values != null) {
                    for (Map.Entry<String, String> value : values.entrySet()) {
                        VariableType type = campaign.getResultTemplate().getVariables().get(value.getKey()).getType();
                        if ((value.getValue().equals(oldId.toString())) && (type == VariableType.PRODUCT_LIST || type == VariableType.CATALOG)) {
                            value.setValue(newId.toString());
                        }
                    }
                }

                //заново заполняем результат по шаблону с обновлёнными значениями
                try {
                    Campaign tmpCampaign = discountEngine.fill(campaign.getResultTemplate(), values);
                    // fill returns a throwaway campaign whose results are fresh from the template;
                    // each takes over the old result's state and the updated value map.
                    for (CampaignResult res : tmpCampaign.getResults()) {
                        res.copyProperiesOfState(result);
                        if (res.getType() == CampaignResult.ResultType.COUPON) {
                            ((CampaignResultCoupon) res).setValues(values);
                        } else if (res.getType() == CampaignResult.ResultType.IMPACT) {
                            ((CampaignResultImpact) res).setValues(values);
                            // Rebuilt counters carry newly generated ids. Each is paired with the
                            // old counter that has the same counterId, its new id is rewritten
                            // back to the old one in expressions, and fillCounterData restores the
                            // old id and settings, so stored counter ids survive the rebuild. A
                            // rebuilt counter with no old partner keeps its generated id.
                            if (!CollectionUtils.isEmpty(res.getCounters())) {
                                res.getCounters().forEach(counter -> {
                                    Counter oldCounter = result.getCounters().stream().filter(c -> StringUtils.equals(c.getCounterId(), counter.getCounterId())).findFirst().orElse(null);
                                    if (oldCounter != null) {
                                        replaceCounterIdInResultAndConditions(campaign, (CampaignResultImpact) res, counter.getId(), oldCounter.getId());
                                        fillCounterData(counter, oldCounter);
                                    }
                                });
                            }
                        } else if (res.getType() == CampaignResult.ResultType.KIT_OBJECT) {
                            ((CampaignResultKitObject) res).setValues(values);
                            if (!CollectionUtils.isEmpty(res.getCounters())) {
                                res.getCounters().forEach(counter -> {
                                    Counter oldCounter = result.getCounters().stream().filter(c -> StringUtils.equals(c.getCounterId(), counter.getCounterId())).findFirst().orElse(null);
                                    if (oldCounter != null) {
                                        // Kit objects have no rate, so the rewrite covers campaign
                                        // conditions, result conditions, condition counters and
                                        // the maxtimes expression instead.
                                        replaceCounterIdInConditions(campaign, res, counter.getId(), oldCounter.getId());
                                        replaceCounterIdInMaxtimes((CampaignResultKitObject) res, counter.getId(), oldCounter.getId());

                                        fillCounterData(counter, oldCounter);
                                    }
                                });
                            }
                        }
                    }
                    // All coupon, impact and kit-object results are dropped and the rebuilt ones
                    // appended, so other result types keep their relative order ahead of them.
                    campaign.setResults(campaign.getResults().stream().filter(
                            r -> (r.getType() != CampaignResult.ResultType.COUPON)
                                    && (r.getType() != CampaignResult.ResultType.IMPACT)
                                    && (r.getType() != CampaignResult.ResultType.KIT_OBJECT)
                    ).collect(Collectors.toList()));
                    campaign.getResults().addAll(tmpCampaign.getResults());
                } catch (ClientException e) {
                    // On a template error the campaign's results stay as they were for this
                    // catalog, but the conditions below and the catalog id are still updated.
                    log.error("An error occurred while replacing the catalog's id in coupon result:", e);
                }
            }

            // пересобираем expression в conditions
            if (campaign.getConditions() != null) {
                for (CampaignCondition condition : campaign.getConditions()) {
                    // Every condition has a template here, ensured by the fallback check above;
                    // only catalog-typed variables whose value is exactly the old id are changed,
                    // and the expression is then rebuilt from the template.
                    if (condition.getTemplate().getVariables() != null) {
                        for (Map.Entry<String, TemplateVariable> variable :
                                condition.getTemplate().getVariables().entrySet()) {
                            if ((variable.getValue().getType() == VariableType.PRODUCT_LIST
                                    || variable.getValue().getType() == VariableType.CATALOG)
                                    && condition.getValues().get(variable.getKey()).equals(oldId.toString())) {
                                // The value is written before fillExpression so the rebuilt
                                // expression uses the new id; if filling fails the value stays
                                // updated while the old expression is kept.
                                condition.getValues().put(variable.getKey(), newId.toString());
                                try {
                                    condition.setExpression(conditionEngine.fillExpression(
                                            condition.getTemplate(), condition.getValues()
                                    ));
                                } catch (ClientException e) {
                                    log.error("An error occurred while replacing the catalog's id in conditions:", e);
                                }
                            }
                        }
                    }
                }
            }

            // Set last, after every reference was rewritten using oldId.
            catalog.setCatalogId(newId);
        }

        return campaign;
    }

    /**
     * Maxtimes is changed only when it is specified and non-null; the replacement is literal like
     * the other counter id rewrites.
     */
    private static void replaceCounterIdInMaxtimes(CampaignResultKitObject res, String oldCounterId, String newCounterId) {
        if (!res.isMaxTimesNotSpecified() && res.getMaxtimes() != null) {
            res.setMaxtimes(res.getMaxtimes().replaceAll(Pattern.quote(oldCounterId), newCounterId));
        }
    }

    /**
     * Copies the id, generation flag, life-limit settings, life type and qualifiers from the old
     * counter onto the rebuilt one; counterId and the rest stay as the template produced them.
     */
    private static void fillCounterData(Counter counter, Counter oldCounter) {
        counter.setId(oldCounter.getId());
        counter.setIsGenerateCounterId(oldCounter.getIsGenerateCounterId());
        counter.setLifeLimit(oldCounter.getLifeLimit());
        counter.setLifeLimitVarName(oldCounter.getLifeLimitVarName());
        counter.setCalcWhenLessLimit(oldCounter.getCalcWhenLessLimit());
        counter.setTypeLife(oldCounter.getTypeLife());
        counter.setQualifiers(oldCounter.getQualifiers());
    }

    /**
     * Same matching as removeExcessProductGroups, applied to card groups by key and without any
     * shop id reset; the map is cleared and refilled with survivors. The returned campaign is not
     * used by its caller.
     */
    private static Campaign removeSimpleCardGroups(Campaign campaign) {
        Map<String, List<SimpleCardGroup>> cardGroups = new HashMap<>();

        for (Map.Entry<String, List<SimpleCardGroup>> entry : campaign.getSimpleCardGroups().entrySet()) {
            boolean find = false;

            if (campaign.getConditions() != null) {
                find = campaign.getConditions().stream().anyMatch(condition -> findSimpleCardGroup(condition, entry, cardGroups));
            }

            if (campaign.getResults() != null && !find) {
                for (CampaignResult result : campaign.getResults()) {
                    if (result.getType() == CampaignResult.ResultType.IMPACT && !find) {
                        if (((CampaignResultImpact) result).getValues() != null) {
                            if (((CampaignResultImpact) result).getValues().containsValue(entry.getKey())) {
                                cardGroups.put(entry.getKey(), entry.getValue());
                                find = true;
                            }
                        }
                    }

                    if (result.getType() == CampaignResult.ResultType.KIT_OBJECT && !find) {
                        if (((CampaignResultKitObject) result).getValues() != null) {
                            if (((CampaignResultKitObject) result).getValues().containsValue(entry.getKey())) {
                                cardGroups.put(entry.getKey(), entry.getValue());
                                find = true;
                            }
                        }
                    }

                    if (result.getType() == CampaignResult.ResultType.COUPON && !find) {
                        if (((CampaignResultCoupon) result).getValues() != null) {
                            if (((CampaignResultCoupon) result).getValues().containsValue(entry.getKey())) {
                                cardGroups.put(entry.getKey(), entry.getValue());
                                find = true;
                            }
                        }
                    }

                    // As in the product group scan, a hit from result conditions leads to the
                    // break on the next result.
                    if (find) {
                        break;
                    } else if (result.getConditions() != null) {
                        find = result.getConditions().stream().anyMatch(condition -> findSimpleCardGroup(condition, entry, cardGroups));
                    }
                }
            }


        }

        campaign.getSimpleCardGroups().clear();
        campaign.getSimpleCardGroups().putAll(cardGroups);
        return campaign;
    }

    /**
     * Fallback renumbering that edits every place a catalog id can appear as text or value:
     * campaign conditions, impact values, calculated rate expression and gifts, kit-object values
     * and items, coupon values, result conditions, counter calculations, and condition counters
     * or, when those are absent, each counter's own conditions. Unlike the template path it does
     * not skip an unchanged id, where each replacement writes the same id back.
     */
    @Deprecated
    private static Campaign changeCatalogIdByStringReplace(Campaign campaign, Function<Integer, Integer> generateId) {
        log.debug("Change CatalogId. CampaignId {}", campaign.getId());

        if (CollectionUtils.isEmpty(campaign.getCampaignCatalogs())) {
            return campaign;
        }

        Map<Integer, Catalog> catalogs = new HashMap<>();

        for (Catalog catalog : campaign.getCampaignCatalogs()) {
            Integer oldId = catalog.getCatalogId();
            // Catalogs are renumbered one after another, so each pass sees text already changed by
            // earlier passes.
            Integer newId = generateId.apply(oldId);

            catalog.setCatalogId(newId);

            if (!CollectionUtils.isEmpty(campaign.getConditions())) {
                campaign.getConditions().forEach(condition -> {
                    replaceCatalogIds(condition, oldId, newId);
                });
            }

            if (campaign.getResults() != null) {
                campaign.getResults().forEach(result -> {
                    if (result.getType() == CampaignResult.ResultType.IMPACT && ((CampaignResultImpact) result).getValues() != null) {
                        replaceValues(oldId, newId, ((CampaignResultImpact) result).getValues());
                        // The rate expression is rewritten only for CALCULATED rates; other
                        // calculation types are left alone.
                        if (((CampaignResultImpact) result).getRate().getCalculationType() == DiscountRate.CalculationType.CALCULATED) {
                            ((CampaignResultImpact) result).getRate().setCalculateExpression(((CampaignResultImpact) result).getRate().getCalculateExpression()
                                    .replaceAll("\\b" + oldId + "\\b", newId.toString()));
                        }
                        // Gift catalog codes are compared as Integer objects with equals, so the
                        // match is by numeric value.
                        if (((CampaignResultImpact) result).getGifts() != null) {
                            ((CampaignResultImpact) result).getGifts().stream()
                                    .filter(gift -> gift.getCatalogCode().equals(oldId))
                                    .forEach(gift -> {
                                        gift.setCatalogCode(newId);
                                    });
                        }
                    }

                    // Kit items store the catalog as a string; a matching item gets the new id as
                    // both its catalog and its name.
                    if (result.getType() == CampaignResult.ResultType.KIT_OBJECT) {
                        if (((CampaignResultKitObject) result).getValues() != null) {
                            replaceValues(oldId, newId, ((CampaignResultKitObject) result).getValues());
                        }

                        ((CampaignResultKitObject) result).getKitItems().stream()
                                .filter(item -> item.getCatalog().equals(oldId.toString()))
                                .forEach(item -> {
                                    item.setCatalog(newId.toString());
                                    item.setName(newId.toString());
                                });
                    }

                    if (result.getType() == CampaignResult.ResultType.COUPON && ((CampaignResultCoupon) result).getValues() != null) {
                        replaceValues(oldId, newId, ((CampaignResultCoupon) result).getValues());
                    }

                    if (result.getConditions() != null) {
                        result.getConditions().forEach(condition -> {
                            replaceCatalogIds(condition, oldId, newId);
                        });
                    }

                    // Condition counters are handled only inside this block, so a result without
                    // counters leaves them untouched.
                    if (result.getCounters() != null) {
                        result.getCounters().forEach(counter -> {
                            // Whole numbers only, as in replaceCatalogIds.
                            counter.setCalculation(counter.getCalculation().replaceAll("\\b" + oldId + "\\b", newId.toString()));
                        });

                        // Condition counters take precedence: the counters' own conditions are
                        // rewritten only when the result has no condition counter list.
                        if (result.getConditionCounters() != null) {
                            result.getConditionCounters().forEach(condition -> {
                                replaceCatalogIds(condition, oldId, newId);
                            });
                        } else {
                            result.getCounters().stream()
                                    .filter(counter -> counter.getConditions() != null)
                                    .forEach(counter -> {
                                        counter.getConditions().forEach(condition -> {
                                            replaceCatalogIds(condition, oldId, newId);
                                        });
                                    });
                        }
                    }

                });
            }

            // Survivors are keyed by the new id, so two catalogs ending with the same new id leave
            // one entry, and the list order follows HashMap iteration.
            catalogs.put(newId, catalog);
        }
        campaign.setCampaignCatalogs(new ArrayList<>(catalogs.values()));

        return campaign;
    }
}
