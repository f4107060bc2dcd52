/*
 * Builds a ResultTemplate through a fluent builder that validates each call against what the
 * template already holds. The result type and object type must be chosen first, because later
 * setters check them: rate type, calc expression and gift templates require IMPACT, coupon number
 * requires COUPON, and kit items require the KIT_OBJECT object type. Variables are accepted only
 * after the text that uses them as ${id} is in place, and live-text entries only after the
 * variable they show has been added. build() checks the fields the chosen result type needs, then
 * hands the template out and detaches it, so each builder yields a single template.
 */
package su.obvaza.loyalty.service.template.result;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import su.obvaza.loyalty.domain.CampaignObjectType;
import su.obvaza.loyalty.domain.CampaignResult;
import su.obvaza.loyalty.domain.Counter;
import su.obvaza.loyalty.domain.DiscountRate;
import su.obvaza.loyalty.domain.template.ConditionTemplate;
import su.obvaza.loyalty.domain.template.ConditionType;
import su.obvaza.loyalty.domain.template.CounterTemplate;
import su.obvaza.loyalty.domain.template.GiftTemplate;
import su.obvaza.loyalty.domain.template.KitItem;
import su.obvaza.loyalty.domain.template.ResultTemplate;
import su.obvaza.loyalty.domain.template.Template;
import su.obvaza.loyalty.domain.template.TemplateVariable;
import su.obvaza.loyalty.domain.template.VariableType;

/**
 * Нельзя использовать сложные структуры (вложенные в templateVariable, conditions,  giftTemplate и т.д.),
 * потому что при добавлении переменных, условий и пр. идет проверка на существование этих переменных/условий в шаблоне.
 * Вначале проверяем добавляем в массивы переменных, условий, шаблонов и т.д. значения, а затем уже вызываем следующий метод билдера.
 */
public class ResultTemplateBuilder {

    private static final Logger log = LoggerFactory.getLogger(ResultTemplateBuilder.class);

    /**
     * The template being filled in by every builder call; build() sets it to null, so any builder
     * call after build() fails with a NullPointerException.
     */
    private ResultTemplate currentResultTemplate;
    /**
     * Next numeric live-text key for static text; stays null until the first static text is added,
     * then starts at 200.
     */
    private Integer staticTextIdIncrement;

    private ResultTemplateBuilder() {
        this.currentResultTemplate = new ResultTemplate();
    }

    /**
     * Each call returns a new builder with an empty template, so builders are never shared.
     */
    public static ResultTemplateBuilder getInstance() {
        return new ResultTemplateBuilder();
    }

    public static ResultTemplateBuilder getInstance(String id, String name) {
        return ResultTemplateBuilder.getInstance()
                .withId(id)
                .withName(name);
    }

    /**
     * Object type is applied after id and name, so the KIT check in withType sees only the fresh
     * template's result type.
     */
    public static ResultTemplateBuilder getInstance(String id, String name, CampaignObjectType type) {
        return ResultTemplateBuilder.getInstance(id, name)
                .withType(type);
    }

    public ResultTemplateBuilder withId(String id) {
        currentResultTemplate.setId(id);
        return this;
    }

    public ResultTemplateBuilder withName(String name) {
        currentResultTemplate.setName(name);
        return this;
    }

    public ResultTemplateBuilder withType(CampaignObjectType type) {
        // KIT_OBJECT must match on both sides: once the result type is KIT_OBJECT, the object type
        // can only be KIT_OBJECT; withResultType enforces the reverse.
        var resultKit = currentResultTemplate.getResultType() == CampaignResult.ResultType.KIT_OBJECT;
        if (resultKit && type != CampaignObjectType.KIT_OBJECT) {
            throw new RuntimeException("Forbidden change type KIT for another type: " + type);
        }
        currentResultTemplate.setObjectType(type);
        return this;
    }

    public ResultTemplateBuilder withActive(boolean isActive) {
        currentResultTemplate.setActive(isActive);
        return this;
    }

    public ResultTemplateBuilder withDescription(String description) {
        currentResultTemplate.setDescription(description);
        return this;
    }

    public ResultTemplateBuilder withResultType(CampaignResult.ResultType resultType) {
        // Mirror of the withType check; e.g. with object type KIT_OBJECT already set,
        // withResultType(IMPACT) throws, while withResultType(KIT_OBJECT) passes.
        var kitObject = currentResultTemplate.getObjectType() == CampaignObjectType.KIT_OBJECT;
        if (kitObject && resultType != CampaignResult.ResultType.KIT_OBJECT) {
            throw new RuntimeException("Forbidden change type KIT for another type: " + resultType);
        }
        currentResultTemplate.setResultType(resultType);
        return this;
    }

    public ResultTemplateBuilder withRateType(DiscountRate.RateType rateType) {
        // Rate type only applies to IMPACT results, so withResultType(IMPACT) must be called
        // before this.
        if (currentResultTemplate.getResultType() != CampaignResult.ResultType.IMPACT) {
            throw new RuntimeException("Unsupported field 'rateType' for type: " + currentResultTemplate.getResultType());
        }
        currentResultTemplate.setRateType(rateType);
        return this;
    }

    public ResultTemplateBuilder withExpression(String expression) {
        // Same IMPACT precondition as rate type; the expression set here is later scanned for
        // ${id} when variables are added.
        if (currentResultTemplate.getResultType() != CampaignResult.ResultType.IMPACT) {
            throw new RuntimeException("Unsupported field 'expression' for type: " + currentResultTemplate.getResultType());
        }
        currentResultTemplate.setCalcExpr(expression);
        return this;
    }

    /**
     * Description and type stay null; validation happens in the three-argument overload.
     */
    public ResultTemplateBuilder addCondition(String expression) {
        addCondition(expression, null, null);
        return this;
    }

    public ResultTemplateBuilder addCondition(String expression, String description) {
        addCondition(expression, description, null);
        return this;
    }

    public ResultTemplateBuilder addGiftTemplate(boolean canCancel, String catalogCode, Integer minCount, Integer count, boolean asGoods) {
        // Every argument is turned into a string with String.valueOf, so a null catalogCode,
        // minCount or count becomes the text "null" rather than a null field.
        return addGiftTemplate(new GiftTemplate(String.valueOf(canCancel),
                String.valueOf(catalogCode),
                String.valueOf(minCount),
                String.valueOf(count),
                String.valueOf(asGoods)));
    }

    public ResultTemplateBuilder addGiftTemplate(GiftTemplate giftTemplate) {
        // Gift templates require an IMPACT result type, like rate type and expression.
        if (currentResultTemplate.getResultType() != CampaignResult.ResultType.IMPACT) {
            throw new RuntimeException("Unsupported field 'expression' for type: " + currentResultTemplate.getResultType());
        }
        currentResultTemplate.addGiftTemplate(giftTemplate);
        return this;
    }

    /**
     * The id is left null so the condition is a new entry, not tied to any existing one.
     */
    public static ConditionTemplate createConditionTemplate(String expression, String description, ConditionType type) {
        var conditionTemplate = new ConditionTemplate();
        conditionTemplate.setId(null);
        conditionTemplate.setExpression(expression);
        conditionTemplate.setDescription(description);
        conditionTemplate.setType(type);
        return conditionTemplate;
    }

    public ResultTemplateBuilder addCondition(String expression, String description, ConditionType type) {
        // Empty expressions are refused because variable checks later call contains on every
        // condition expression without a null guard.
        if (expression == null || expression.isEmpty()) {
            throw new RuntimeException("Expression can't be null or empty");
        }
        var conditionTemplate = createConditionTemplate(expression, description, type);
        currentResultTemplate.addCondition(
                conditionTemplate
        );
        return this;
    }

    /**
     * The passed template is not stored; its expression, description and type are rechecked and
     * copied into a new condition with a null id.
     */
    public ResultTemplateBuilder addCondition(ConditionTemplate template) {
        addCondition(template.getExpression(), template.getDescription(), template.getType());
        return this;
    }

    /**
     * The overloads below differ only in whether the variable is created from a type, given a
     * description, or given rules; all of them go through addVariableInternal, which requires
     * ${id} to appear in text already set.
     */
    public ResultTemplateBuilder addVariable(String id, TemplateVariable values) {
        addVariableInternal(currentResultTemplate, id, values);
        return this;
    }

    public ResultTemplateBuilder addVariable(String id, VariableType variableType) {
        addVariableInternal(currentResultTemplate, id, new TemplateVariable(variableType));
        return this;
    }

    /**
     * The rules array is passed on unchanged to the template together with the variable.
     */
    public ResultTemplateBuilder addVariable(String id, TemplateVariable values, TemplateVariable.Rule... rule) {
        addVariableInternal(currentResultTemplate, id, values, rule);
        return this;
    }

    public ResultTemplateBuilder addVariable(String id, VariableType variableType, TemplateVariable.Rule... rule) {
        addVariableInternal(currentResultTemplate, id, new TemplateVariable(variableType), rule);
        return this;
    }

    /**
     * The description is written onto the caller's TemplateVariable object before validation, so
     * it stays set even if adding fails.
     */
    public ResultTemplateBuilder addVariable(String id, TemplateVariable values, String description) {
        values.setDescription(description);
        addVariableInternal(currentResultTemplate, id, values);
        return this;
    }

    public ResultTemplateBuilder addVariable(String id, VariableType variableType, String description) {
        var variable = new TemplateVariable(variableType);
        variable.setDescription(description);
        addVariableInternal(currentResultTemplate, id, variable);
        return this;
    }

    public ResultTemplateBuilder addVariable(String id, TemplateVariable values, String description, TemplateVariable.Rule... rule) {
        values.setDescription(description);
        addVariableInternal(currentResultTemplate, id, values, rule);
        return this;
    }

    public ResultTemplateBuilder addVariable(String id, VariableType variableType, String description, TemplateVariable.Rule... rule) {
        var variable = new TemplateVariable(variableType);
        variable.setDescription(description);
        addVariableInternal(currentResultTemplate, id, variable, rule);
        return this;
    }

    /**
     * Skips every check of addVariableInternal (null id, duplicate id, use of ${id}) and stores
     * the variable directly.
     */
    public ResultTemplateBuilder addVariableWithoutValidateOfExpression(String id, TemplateVariable values, String description) {
        values.setDescription(description);
        currentResultTemplate.addVariable(id, values);
        return this;
    }

    /**
     * Whitespace around the text is trimmed, and each non-empty text gets its own numeric key in
     * the live text.
     */
    public ResultTemplateBuilder addStaticText(String text) {
        addStaticTextInternal(currentResultTemplate, text);
        return this;
    }

    /**
     * The variable must already have been added under itemId; the live text then refers to that
     * same variable.
     */
    public ResultTemplateBuilder addLiveTextItem(String itemId) {
        addLiveTextItemInternal(currentResultTemplate, itemId);
        return this;
    }

    public ResultTemplateBuilder withMaxTimes(String maxTimes) {
        // Stores the flag as the strings "false" or "true": a non-null limit sets "false" with the
        // value, and null sets "true" and clears the value.
        if (maxTimes != null) {
            currentResultTemplate.setMaxTimesNotSpecified("false");
            currentResultTemplate.setMaxTimes(maxTimes);
        } else {
            currentResultTemplate.setMaxTimesNotSpecified("true");
            currentResultTemplate.setMaxTimes(null);
        }
        return this;
    }

    public ResultTemplateBuilder addKitItem(String catalog, String count) {
        // With no separate name, the catalog code is also used as the kit item name.
        addKitItem(catalog, count, catalog, null, null, null);
        return this;
    }

    public ResultTemplateBuilder addKitItem(String catalog, String count, String name) {
        addKitItem(catalog, count, name, null, null, null);
        return this;
    }

    public ResultTemplateBuilder addKitItem(String catalog, String count, DiscountRate.RateType rateType, String value) {
        addKitItem(catalog, count, catalog, rateType, value, null);
        return this;
    }

    public ResultTemplateBuilder addKitItem(String catalog, String count, String name, DiscountRate.RateType rateType, String value) {
        addKitItem(catalog, count, name, rateType, value, null);
        return this;
    }

    /**
     * Kit items require the KIT_OBJECT object type; the list is created on first use, and items
     * are kept in the order they are added.
     */
    public ResultTemplateBuilder addKitItem(String catalog, String count, String name, DiscountRate.RateType rateType, String value, List<ConditionTemplate> conditionTemplates) {
        if (currentResultTemplate.getObjectType() != CampaignObjectType.KIT_OBJECT) {
            throw new RuntimeException("Unsupported field 'kitItems' for type: " + currentResultTemplate.getObjectType());
        }
        if (currentResultTemplate.getKitItems() == null) {
            currentResultTemplate.setKitItems(new ArrayList<>());
        }
        currentResultTemplate.getKitItems().add(new KitItem(name, count, catalog, rateType, value, conditionTemplates));
        return this;
    }

    /**
     * These overloads pass a null catalog, so the item is described by its name and condition
     * templates.
     */
    public ResultTemplateBuilder addKitItem(String count, String name, List<ConditionTemplate> conditionTemplates) {
        addKitItem(null, count, name, null, null, conditionTemplates);
        return this;
    }

    public ResultTemplateBuilder addKitItem(String count, String name, DiscountRate.RateType rateType, String value, List<ConditionTemplate> conditionTemplates) {
        addKitItem(null, count, name, rateType, value, conditionTemplates);
        return this;
    }

    public ResultTemplateBuilder addTags(ResultTemplate.ResultTemplateTag... tags) {
        // Appends to the existing tag set, while withTags below first replaces it with an empty
        // HashSet.
        for (var tag : tags) {
            currentResultTemplate.addTag(tag);
        }
        return this;
    }

    public ResultTemplateBuilder withTags(Collection<ResultTemplate.ResultTemplateTag> tags) {
        // Any tags set earlier are dropped before the given collection is added.
        currentResultTemplate.setTags(new HashSet<>());
        for (var tag : tags) {
            currentResultTemplate.addTag(tag);
        }
        return this;
    }

    public ResultTemplateBuilder withCouponNumber(String couponNumber) {
        // Coupon numbers require a COUPON result type, and the number is what variables for COUPON
        // templates are checked against.
        if (currentResultTemplate.getResultType() != CampaignResult.ResultType.COUPON) {
            throw new RuntimeException("Unsupported field 'couponNumber' for type: " + currentResultTemplate.getResultType());
        }
        currentResultTemplate.setCouponNumber(couponNumber);
        return this;
    }

    /**
     * Short form of the full legacy counter setup: every interval and date field is left null.
     */
    @Deprecated
    public ResultTemplateBuilder withCounter(String idCounter, String calculation, Boolean calcWhenLessLimit) {
        return withCounter(idCounter, calculation, calcWhenLessLimit, null, null, null,
                null, null, null, null, null,
                null, null);

    }

    @Deprecated
    public ResultTemplateBuilder withCounter(String idCounter, String calculation, Boolean calcWhenLessLimit,
                                             String beginBonusesIntervalCondition, Integer beginBonusesIntervalValue, String beginBonusesIntervalMetric,
                                             String beginDateWithBeginNextMetric, String beginDateWithBeginCurrentMetric, String beginBonusesDateCalculate,
                                             String endBonusesIntervalCondition, Integer endBonusesIntervalValue, String endBonusesIntervalMetric,
                                             String endBonusesDateCalculate) {
        // idCounter is expected in ${name} form; substring(2, length - 1) strips the first two
        // characters and the last one, e.g. "${bonus}" (length 8) gives substring(2, 7) = "bonus".
        // A null idCounter, or one shorter than 3 characters, makes this line throw.
        var replaceString = idCounter.substring(2, idCounter.length() - 1);
        var counter = Counter.builder()
                .id(replaceString)
                .counterId(idCounter)
                .calculation(calculation)
                .calcWhenLessLimit(calcWhenLessLimit)
                .beginBonusesIntervalCondition(beginBonusesIntervalCondition)
                .beginBonusesIntervalValue(beginBonusesIntervalValue)
                .beginBonusesIntervalMetric(beginBonusesIntervalMetric)
                .beginDateWithBeginNextMetric(beginDateWithBeginNextMetric)
                .beginDateWithBeginCurrentMetric(beginDateWithBeginCurrentMetric)
                .beginBonusesDateCalculate(beginBonusesDateCalculate)
                .endBonusesIntervalCondition(endBonusesIntervalCondition)
                .endBonusesIntervalValue(endBonusesIntervalValue)
                .endBonusesIntervalMetric(endBonusesIntervalMetric)
                .endBonusesDateCalculate(endBonusesDateCalculate)
                .build();

        currentResultTemplate.addCounter(counter);
        // Adding a counter with an explicit id switches generated counter ids off for the
        // template.
        currentResultTemplate.setGenerateCounterId(false);
        return this;
    }

    public ResultTemplateBuilder addCounterTemplate(CounterTemplate counterTemplate) {
        // Checked before anything is built, so a rejected template adds nothing to the result
        // template.
        if (StringUtils.isEmpty(counterTemplate.getExpression())) {
            throw new RuntimeException("Expression can't be null or empty");
        }

        // Every condition in the counter template must have a non-empty expression; a null list of
        // conditions is allowed.
        if (counterTemplate.getConditions() != null && counterTemplate.getConditions().stream().anyMatch(condition -> StringUtils.isEmpty(condition.getExpression()))) {
            throw new RuntimeException("Counter condition expressions can't be null or empty");
        }

        // The counter template is copied field by field into a new object with a null id, so the
        // result template does not hold the caller's instance.
        var template = new CounterTemplate();
        template.setId(null);
        template.setExpression(counterTemplate.getExpression());
        template.setDescription(counterTemplate.getDescription());
        template.setCounterId(counterTemplate.getCounterId());
        template.setGeneratedCounterId(counterTemplate.getGeneratedCounterId());
        template.setIsGenerateCounterId(counterTemplate.getIsGenerateCounterId());
        template.setLifeLimitVarName(counterTemplate.getLifeLimitVarName());
        template.setLifeLimit(counterTemplate.getLifeLimit());
        template.setPosition(counterTemplate.getPosition());
        template.setQualifiers(counterTemplate.getQualifiers());

        // Conditions are copied into new ConditionTemplate objects with null ids, keeping only
        // expression, description and type.
        if (counterTemplate.getConditions() != null) {
            counterTemplate.getConditions().forEach(condition -> {
                var conditionTemplate = new ConditionTemplate();
                conditionTemplate.setId(null);
                conditionTemplate.setExpression(condition.getExpression());
                conditionTemplate.setDescription(condition.getDescription());
                conditionTemplate.setType(condition.getType());
                template.addCondition(conditionTemplate);
            });
        }

        currentResultTemplate.addCounterTemplate(template);
        return this;
    }

    /**
     * Legacy counter form that sets a life type instead of interval fields; the id is derived from
     * idCounter the same way as above.
     */
    @Deprecated
    public ResultTemplateBuilder withCounter(String idCounter, String calculation, Boolean calcWhenLessLimit, String typeLife) {
        var replaceString = idCounter.substring(2, idCounter.length() - 1);
        currentResultTemplate.addCounter(Counter.builder().id(replaceString)
                .counterId(idCounter)
                .calculation(calculation)
                .calcWhenLessLimit(calcWhenLessLimit)
                .typeLife(typeLife)
                .build());
        // As with the other legacy counter forms, an explicit counter id turns off id generation.
        currentResultTemplate.setGenerateCounterId(false);
        return this;
    }

    /**
     * Can be called after withCounter to switch id generation back on, because the last call wins.
     */
    public ResultTemplateBuilder withGenerateCounterId(Boolean generateCounterId) {
        currentResultTemplate.setGenerateCounterId(generateCounterId);
        return this;
    }

    public ResultTemplateBuilder addConditionTemplateCounter(String expression) {
        addConditionTemplateCounter(expression, null, null);
        return this;
    }

    /**
     * Same checks and copy as addCondition, but the condition goes to the template's
     * counter-condition list rather than its main condition list.
     */
    public ResultTemplateBuilder addConditionTemplateCounter(String expression, String description, ConditionType type) {
        if (expression == null || expression.isEmpty()) {
            throw new RuntimeException("Expression can't be null or empty");
        }
        var conditionTemplate = new ConditionTemplate();
        conditionTemplate.setId(null);
        conditionTemplate.setExpression(expression);
        conditionTemplate.setDescription(description);
        conditionTemplate.setType(type);
        currentResultTemplate.addConditionTemplateCounter(conditionTemplate);
        return this;
    }

    /**
     * Checks run in order: nulls, duplicate id, missing result type, then whether ${id} appears in
     * text for that result type; the variable is stored only when every check passes.
     */
    private void addVariableInternal(ResultTemplate template, String id, TemplateVariable variable, TemplateVariable.Rule... rule) {
        if (template == null || id == null || variable == null || variable.getType() == null) {
            log.error("Add variable to template. Something is \"null\" id: {} variable: {}, template: {}", id, variable, template);
            throw new RuntimeException("Template variable can`t be null");
        }

        // Ids are unique per template; adding the same id twice throws instead of replacing the
        // first variable.
        if (template.getVariables() != null && template.getVariables().containsKey(id)) {
            log.error("Variable id '{}' already exists, templateVariables: {}", id, template.getVariables());
            throw new RuntimeException("Variable id already exists");
        }

        // The result type decides which fields are scanned, so it must be set before any variable
        // is added.
        if (template.getResultType() == null) {
            var msg = "Result type is null. Variable id ${" + id + "} can't be added";
            log.error(msg);
            throw new RuntimeException(msg);
        }

        // Variables are referenced as ${id}; e.g. id "limit" is searched for as the text
        // "${limit}".
        var macros = "${" + id + "}";
        boolean find = false;

        switch (template.getResultType()) {
            case IMPACT:
                // The calc expression is dereferenced directly, so for IMPACT templates
                // withExpression must come before any variable is added.
                find = template.getCalcExpr().contains(macros);

                if (!find && CollectionUtils.isNotEmpty(template.getConditions())) {
                    find = template.getConditions().stream()
                            .anyMatch(conditionTemplate -> conditionTemplate.getExpression().contains(macros));
                }

                // Counters are searched only when neither the calc expression nor any condition
                // uses the variable.
                if (!find) {
                    find = checkCounterVariables(template, id);
                }

                if (!find) {
                    throw new RuntimeException("Variable ${" + id + "} isn't used in template");
                }

                break;
            case KIT_OBJECT:
                // For KIT_OBJECT, at least one kit item must exist before a variable can be added.
                if (template.getKitItems() == null || template.getKitItems().isEmpty()) {
                    throw new RuntimeException("No kit items are found. Variable ${" + id + "} can't be added without kit items.");
                }
                // Each kit item is scanned field by field: name, catalog, count, value, then its
                // condition expressions. The loop stops at the first match, so find stays true
                // only when some item uses the macro.
                for (KitItem kitItem : template.getKitItems()) {
                    find = kitItem.getName() != null && kitItem.getName().contains(macros);
                    if (find) break;
                    find = kitItem.getCatalog() != null && kitItem.getCatalog().contains(macros);
                    if (find) break;
                    find = kitItem.getCount() != null && kitItem.getCount().contains(macros);
                    if (find) break;
                    find = kitItem.getValue() != null && kitItem.getValue().contains(macros);
                    if (find) break;

                    find = CollectionUtils.isNotEmpty(kitItem.getConditionTemplates())
                            && kitItem.getConditionTemplates()
                            .stream()
                            .anyMatch(conditionTemplate -> StringUtils.isNotEmpty(conditionTemplate.getExpression())
                                    && conditionTemplate.getExpression().contains(macros));

                    if (find) break;
                }
                // If no kit item uses the variable, the template's main conditions are checked
                // next, then its counters.
                if (!find && template.getConditions() != null && !template.getConditions().isEmpty()) {
                    find = template.getConditions().stream()
                            .anyMatch(conditionTemplate -> conditionTemplate.getExpression().contains(macros));
                }
                if (!find) {
                    find = checkCounterVariables(template, id);
                }
                if (!find) {
                    throw new RuntimeException("Variable ${" + id + "} isn`t used in kit items");
                }

                break;
            case COUPON:
                // For COUPON, the coupon number must be set first because it is the main place the
                // macro is looked for. Counters are not searched for this type.
                if (template.getCouponNumber() == null) {
                    throw new RuntimeException("Coupon type can't be null. Variable ${" + id + "} can't be added.");
                }

                find = template.getCouponNumber().contains(macros);

                if (!find && template.getConditions() != null && !template.getConditions().isEmpty()) {
                    find = template.getConditions().stream()
                            .anyMatch(conditionTemplate -> conditionTemplate.getExpression().contains(macros));
                }

                if (!find) {
                    var msg = "Variable ${" + id + "} isn`t used in template: " + template.getId();
                    log.error(msg);
                    throw new RuntimeException(msg);
                }

                break;
            // Only IMPACT, KIT_OBJECT and COUPON templates accept variables; any other result type
            // throws here.
            default:
                throw new RuntimeException("Unsupported result type: " + template.getResultType());
        }

        // A call that passes no rules still hands over an empty array, which is not null, so it
        // also takes this branch.
        if (rule != null) {
            template.addVariable(id, variable, rule);
        } else {
            template.addVariable(id, variable);
        }
    }

    /**
     * Returns true when the variable is used by the template's counters. When counter templates
     * exist, only they are searched and legacy counters are ignored.
     */
    private boolean checkCounterVariables(ResultTemplate template, String id) {
        final var macros = "${" + id + "}";
        boolean find;

        if (template.getCounterTemplates() != null) {
            // A counter template's life-limit variable name is compared with the plain id, not the
            // ${id} form, e.g. lifeLimitVarName "limit" matches id "limit".
            var isLifeLimit = template.getCounterTemplates().stream().anyMatch(counterTemplate -> StringUtils.equals(id, counterTemplate.getLifeLimitVarName()));

            // StringUtils.contains returns false for a null expression, so counter templates
            // without an expression simply do not match.
            var someVarCounter = template.getCounterTemplates().stream().anyMatch(counterTemplate -> {
                var inExpression = StringUtils.contains(counterTemplate.getExpression(), macros);

                var inConditions = counterTemplate.getConditions() != null &&
                        counterTemplate.getConditions().stream().anyMatch(conditionTemplate -> StringUtils.contains(conditionTemplate.getExpression(), macros));

                return inExpression || inConditions;
            });

            return isLifeLimit || someVarCounter;

        } else if (template.getCounters() != null) {
            // Legacy counters are searched only when the counter template list is null; each
            // string field that is not null is checked for the macro.
            for (var counter : template.getCounters()) {
                // The Integer interval values and the counterId field are not part of this search,
                // so a macro can count as used only through the string fields listed here.
                find = counter.getId() != null && counter.getId().contains(macros)
                        || counter.getCalculation() != null && counter.getCalculation().contains(macros)
                        || counter.getTypeLife() != null && counter.getTypeLife().contains(macros)
                        || counter.getBeginBonusesIntervalCondition() != null && counter.getBeginBonusesIntervalCondition().contains(macros)
                        || counter.getBeginBonusesIntervalMetric() != null && counter.getBeginBonusesIntervalMetric().contains(macros)
                        || counter.getBeginDateWithBeginNextMetric() != null && counter.getBeginDateWithBeginNextMetric().contains(macros)
                        || counter.getBeginDateWithBeginCurrentMetric() != null && counter.getBeginDateWithBeginCurrentMetric().contains(macros)
                        || counter.getBeginBonusesDateCalculate() != null && counter.getBeginBonusesDateCalculate().contains(macros)
                        || counter.getEndBonusesIntervalCondition() != null && counter.getEndBonusesIntervalCondition().contains(macros)
                        || counter.getEndBonusesIntervalMetric() != null && counter.getEndBonusesIntervalMetric().contains(macros);

                if (find) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Adds an existing variable to the live text under its own id; both the id and the variable
     * must already be present.
     */
    private void addLiveTextItemInternal(Template template, String id) {
        var variables = template.getVariables();

        // An id that has no variable yet is refused, so addVariable must come before
        // addLiveTextItem for the same id.
        if (variables == null || id == null || variables.get(id) == null) {
            log.error("Something is null id: {}, variables: {}", id, variables);
            throw new RuntimeException("Parameters can`t be null");
        }

        var templateLiveText = template.getLiveText();
        // Each variable may appear in the live text only once.
        if (templateLiveText != null && templateLiveText.containsKey(id)) {
            log.error("Param id already exists: {}, templateLiveText: {}", id, templateLiveText);
            throw new RuntimeException("Параметр используется более одного раза");
        }

        // The live text holds the same TemplateVariable object that is stored in the variables
        // map.
        template.addLiveTextItem(id, variables.get(id));
    }

    /**
     * Static texts get generated numeric keys so they can sit in the live text next to variable
     * entries.
     */
    private void addStaticTextInternal(Template template, String staticText) {
        if (staticText == null) {
            throw new RuntimeException("Static text can't be null");
        }

        var liveText = template.getLiveText();

        // Static texts already present in the live text mean the counter has been started; with
        // none present, numbering restarts.
        var isItFirstText = true;
        if (liveText != null) {
            for (var templateVariable : liveText.values()) {
                if (templateVariable.getType() == VariableType.STATIC_TEXT) {
                    isItFirstText = false;
                }
            }
        }

        // The first static text resets the counter, so static texts get keys "200", "201", and so
        // on, in the order they are added.
        if (isItFirstText) {
            staticTextIdIncrement = 200;
        }

        // An empty text adds nothing and uses no key, although a first call with empty text still
        // resets the counter to 200.
        if (StringUtils.isNotEmpty(staticText)) {
            // Post-increment: the current value becomes the key and the counter moves on, e.g. 200
            // is used and the field becomes 201.
            var id = String.valueOf(staticTextIdIncrement++);

            // Protects against a variable id that matches a generated static-text key, e.g. a
            // variable with id "200" already in the live text.
            if (liveText != null && liveText.keySet().contains(id)) {
                log.error("Static text id already exists: {}, templateLiveText: {}", id, liveText);
                throw new RuntimeException("Static text id already exists");
            }

            // The text is trimmed before it is stored, so leading and trailing spaces are not
            // kept.
            template.addLiveTextItem(id, new TemplateVariable(VariableType.STATIC_TEXT, staticText.trim()));
        }
    }

    /**
     * Maps result types to short string names; double-brace initialisation creates an anonymous
     * HashMap subclass, and COUPON has no entry, so a lookup for it returns null.
     */
    protected static final Map<CampaignResult.ResultType, String> results = new HashMap<>() {{
        put(CampaignResult.ResultType.IMPACT, "impact");
        put(CampaignResult.ResultType.KIT_OBJECT, "kit");
    }};

    /**
     * Validates the fields the result type requires, then returns the template and detaches it
     * from this builder.
     */
    public ResultTemplate build() {
        ResultTemplate result = currentResultTemplate;

        // A template without a result type cannot be built, just as it cannot take variables.
        if (currentResultTemplate.getResultType() == null) {
            throw new RuntimeException("Result type can't be null");
        }

        // IMPACT needs both a rate type and a calc expression, KIT_OBJECT needs at least one kit
        // item, and COUPON needs a coupon number; any other type passes without checks.
        switch (currentResultTemplate.getResultType()) {
            case IMPACT:
                boolean rateTypeB = currentResultTemplate.getRateType() == null;
                boolean calcExprB = currentResultTemplate.getCalcExpr() == null;
                if (rateTypeB || calcExprB) {
                    throw new RuntimeException("Rate type or calc expression is null. Template: " + currentResultTemplate.getId());
                }

                break;
            case KIT_OBJECT:
                var kitItemsB = currentResultTemplate.getKitItems() == null || currentResultTemplate.getKitItems().size() == 0;
                if (kitItemsB) {
                    throw new RuntimeException("Kit items is null or empty. Template: " + currentResultTemplate.getId());
                }

                break;
            // Only presence is checked; the coupon number was already required to be set when any
            // COUPON variable was added.
            case COUPON:
                if (currentResultTemplate.getCouponNumber() == null) {
                    throw new RuntimeException("Coupon number can't be null. Template: " + currentResultTemplate.getId());
                }
                break;
        }

        // The builder drops its reference, so later calls on it fail and cannot change the
        // returned template through the builder.
        currentResultTemplate = null;
        return result;
    }
}
