/*
 * Static checks that reject invalid loyalty campaign data: codes, dates and time-of-day windows,
 * which result types each campaign type may have, template input values, catalog contents, colors,
 * priority, currency qualifier conflicts and members of composite campaigns. Most checks throw
 * ClientException with a Russian user-facing message after logging an English line. checkAllUi
 * runs six of the checks and collects their messages instead of stopping at the first failure.
 * checkCampaignQualifiers instead returns a ValidationResult, built from a StringBuilder that
 * validateValutSpecificators keeps appending to. Many checks return silently on null or empty
 * input. The class holds only constant shared values and cannot be instantiated.
 */
package su.obvaza.loyalty.service.impl;

import java.text.NumberFormat;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ObjectUtils;

import su.obvaza.loyalty.domain.AdvertisingCampaign;
import su.obvaza.loyalty.domain.BonusCampaign;
import su.obvaza.loyalty.domain.Campaign;
import su.obvaza.loyalty.domain.CampaignCondition;
import su.obvaza.loyalty.domain.CampaignObjectType;
import su.obvaza.loyalty.domain.CampaignResult;
import su.obvaza.loyalty.domain.CampaignResultImpact;
import su.obvaza.loyalty.domain.CampaignResultKitObject;
import su.obvaza.loyalty.domain.CampaignState;
import su.obvaza.loyalty.domain.CampaignTimeLimit;
import su.obvaza.loyalty.domain.CompositeCampaign;
import su.obvaza.loyalty.domain.ConditionTags;
import su.obvaza.loyalty.domain.Counter;
import su.obvaza.loyalty.domain.DiscountRate;
import su.obvaza.loyalty.domain.Qualifiers;
import su.obvaza.loyalty.domain.catalogs.Catalog;
import su.obvaza.loyalty.domain.catalogs.CatalogItem;
import su.obvaza.loyalty.domain.template.ConditionTypeLM;
import su.obvaza.loyalty.domain.template.Template;
import su.obvaza.loyalty.domain.template.TemplateVariable;
import su.obvaza.loyalty.domain.template.VariableType;
import su.obvaza.loyalty.service.exeptions.ClientException;
import su.obvaza.loyalty.service.impl.utils.ValidationResult;
import su.obvaza.loyalty.service.xml.parser.SyntaxResources;
import su.obvaza.loyalty.service.xml.parser.SyntaxTree;

/**
 * Класс для валидации различных данных.
 *
 */
public final class ValidationService {

    /**
     * Failures are logged here at error level, mostly in English, while the messages thrown to
     * clients are in Russian.
     */
    private static final Logger log = LoggerFactory.getLogger(ValidationService.class);

    /**
     * Result types that checkCampaignQualifiers treats as messages; POSITION_NOTIFICATION is not
     * among them, so it skips the message and currency compatibility check.
     */
    private static final List<CampaignResult.ResultType> messageTypes = Arrays.asList(
            CampaignResult.ResultType.MESSAGECASH, CampaignResult.ResultType.MESSAGECLIENT,
            CampaignResult.ResultType.MESSAGEDISPLAYCLIENT, CampaignResult.ResultType.MESSAGEREPORT
    );

    /** Максимальное значение для минимального количества/максимального количества */
    private static final double MAX_VALUE_FOR_COUNT = 2.147483647E07;

    /**
     * Formatted once at class load with the default locale's NumberFormat, so the limit shown in
     * logs and client messages uses that locale's grouping and decimal separators.
     */
    private static final String MAX_VALUE_FOR_COUNT_STR = NumberFormat.getInstance().format(MAX_VALUE_FOR_COUNT);

    /**
     * Проверка кода акции.
     *
     * @param code  Код акции.
     * @param campaignCodeTypeIsLong  Флаг, является ли код акции типом {@link java.lang.Long}.
     * @throws ClientException  Если код не соответствует требуемому типу.
     */
    public static void checkCode(String code, boolean campaignCodeTypeIsLong) throws ClientException {
        // Blank or null codes are accepted without error; only a non-blank code has to parse.
        if (StringUtils.isBlank(code)) {
            return;
        }

        try {
            // The parsed value is discarded; the call only throws NumberFormatException for
            // trimmed text that is not a whole number in range, e.g. "2147483648" fails the
            // Integer branch but passes the Long branch, and "12a" fails both.
            if (campaignCodeTypeIsLong) {
                Long.valueOf(code.trim());
            } else {
                Integer.valueOf(code.trim());
            }
        } catch (NumberFormatException ex) {
            // The message states the upper bound of the chosen type, but negative values within
            // range also parse and are accepted.
            throw new ClientException(
                    "Код акции должен быть целым числом до "
                            + (campaignCodeTypeIsLong ? Long.MAX_VALUE : Integer.MAX_VALUE)
            );
        }
    }

    /**
     * Проверка дат.
     *
     * @param first  Первая дата.
     * @param second  Вторая дата.
     * @throws ClientException  Если первая дата наступает позже второй.
     */
    public static void checkDate(Date first, Date second) throws ClientException {
        // With either date missing there is nothing to compare, so the pair is accepted.
        if ((first == null) || (second == null)) {
            return;
        }

        // The comparison is strict: equal dates pass, and only a first date later than the second
        // fails.
        if (first.after(second)) {
            log.error("Campaign begin date after campaign end date.");
            throw new ClientException("Дата начала действия акции позже даты окончания.");
        }
    }

    /**
     * Проверка периода действия и временных ограничений акции.
     *
     * @param campaign Акция.
     * @throws ClientException  Если дата начала позже даты окончания или временные ограничения некорректны.
     */
    public static void checkTimeLimit(Campaign campaign) throws ClientException {
        // A null campaign passes without any check.
        if (campaign == null) {
            return;
        }

        // Both dates are needed for the ordering and same-day checks here; a campaign without a
        // begin date still reaches the end-is-today check below.
        if (campaign.getBegin() != null && campaign.getEnd() != null) {
            if (campaign.getBegin().after(campaign.getEnd())) {
                log.error("Campaign begin date after campaign end date.");
                throw new ClientException("Дата начала действия акции позже даты окончания.");
            }

            Calendar calStart = Calendar.getInstance();
            Calendar calFinish = Calendar.getInstance();

            calStart.setTime(campaign.getBegin());
            calFinish.setTime(campaign.getEnd());

            // Same-day detection compares the year, month and day fields in the default time zone,
            // so time-of-day windows are validated only when the campaign begins and ends on one
            // calendar day.
            if (calStart.get(Calendar.YEAR) == calFinish.get(Calendar.YEAR) &&
                    calStart.get(Calendar.MONTH) == calFinish.get(Calendar.MONTH) &&
                    calStart.get(Calendar.DAY_OF_MONTH) == calFinish.get(Calendar.DAY_OF_MONTH)) {

                checkTimeLimits(campaign);
            }
        }

        // Independently of the begin date, a campaign that ends on the current day also has its
        // windows checked, so checkTimeLimits can run twice for a one-day campaign ending today;
        // both runs give the same outcome.
        if (campaign.getEnd() != null) {
            Calendar calCurrent = Calendar.getInstance();
            Calendar calFinish = Calendar.getInstance();
            calCurrent.setTime(new Date());
            calFinish.setTime(campaign.getEnd());

            if (calCurrent.get(Calendar.YEAR) == calFinish.get(Calendar.YEAR) &&
                    calCurrent.get(Calendar.MONTH) == calFinish.get(Calendar.MONTH) &&
                    calCurrent.get(Calendar.DAY_OF_MONTH) == calFinish.get(Calendar.DAY_OF_MONTH)) {

                checkTimeLimits(campaign);
            }
        }
    }

    /**
     * Проверка наборной акции.
     *
     * @param campaign Акция.
     * @throws ClientException  Если наборная акция суммируется с другими акциями.
     */
    public static void checkActualWithAll(Campaign campaign) throws ClientException {
        // A null campaign or null result list passes.
        if (campaign != null && campaign.getResults() != null) {
            for (CampaignResult result : campaign.getResults()) {
                // Any KIT_OBJECT result combined with the actualWithAll flag fails; the loop stops
                // at the first such result.
                if (result.getType() == CampaignResult.ResultType.KIT_OBJECT && campaign.getActualWithAll()) {
                    log.error("Kit campaign can not be combined with other campaigns.");
                    throw new ClientException("Наборную акцию нельзя суммировать с другими акциями.");
                }
            }
        }
    }

    /**
     * Проверка позиционных условий в акции на чек.
     *
     * @param campaign  Акция.
     * @throws ClientException  Если в акции с объектом "чек" используется позиционное условие.
     */
    public static void checkConditionPosition(Campaign campaign) throws ClientException {
        // For any non-null campaign the result list must be non-null; with no results, an object
        // type other than CHECK, or no conditions, there is nothing to check.
        if (campaign == null || campaign.getResults().isEmpty()
                || campaign.getObjectType() != CampaignObjectType.CHECK
                || CollectionUtils.isEmpty(campaign.getConditions())) {
            return;
        }
        // The tree is built once per call from the discount and condition-function resources and
        // reused for every condition.
        SyntaxTree syntaxTree = SyntaxTree.createFromResources(SyntaxResources.DISCOUNT, SyntaxResources.CONDITION_FUNCTION);
        for (CampaignCondition condition : campaign.getConditions()) {
            // Both must hold: the condition carries the POSITION tag and its parsed expression
            // really uses a POSITION type; an empty Optional from the parser counts as no types
            // used.
            if (condition.getTags().contains(ConditionTags.POSITION)
                    && syntaxTree.defineAllUsedTypes(condition.getExpression()).orElse(Collections.emptyList()).contains(ConditionTypeLM.POSITION)) {
                log.error("Campaign contains result with type check. Use positional condition is forbidden.");
                throw new ClientException("Условие \"" + condition.getDescription() + "\" неприменимо, " +
                        "т.к. в акции присутствует результат с типом \"чек\".");
            }
        }
    }

    /**
     * Проверка соответствия шаблона акции и переданных от пользователя значений.
     *
     * @param template  Шаблон.
     * @param inputs  Значения, переданные пользователем.
     * @throws ClientException  Если переданные значения не соответствуют шаблону,
     *      например, одно из значений - строка, в то время как оно должно быть целым числом.
     */
    public static void checkTemplateInputs(Template template, Map<String, String> inputs)
            throws ClientException {
        // Null template or inputs are errors here, unlike most other checks in this class, which
        // skip null.
        if (template == null) {
            log.error("Template = null.");
            throw new ClientException("Шаблон = null.");
        }

        if (inputs == null) {
            log.error("Input values = null.");
            throw new ClientException("Входные значения = null.");
        }

        // A template without variables matches only an empty input map; an empty map against an
        // empty variable map passes the size check and the loop then does nothing.
        if (inputs.isEmpty() && template.getVariables() == null) {
            return;
        }

        // Equal sizes plus the per-key presence check below mean the input keys are exactly the
        // template's variable ids; e.g. template {a,b} with inputs {a,c} passes this size test but
        // then fails on b.
        if (template.getVariables() == null || template.getVariables().size() != inputs.size()) {
            int size = template.getVariables() == null ? 0 : template.getVariables().size();
            log.error("Count of variables in template not equals count of input variables. (Template {}, variables {},"
                    + " input variables {}).", template.getId(), size, inputs.size());
            throw new ClientException("Количество значений не совпадает с их кол-вом в шаблоне");
        }

        // Variables are checked one at a time and the first failing one throws, so only one
        // problem is reported per call.
        for (Map.Entry<String, TemplateVariable> entry : template.getVariables().entrySet()) {
            if (!inputs.containsKey(entry.getKey())) {
                log.error("Input variables are not contains variable with id {}.", entry.getKey());
                throw new ClientException("Входящие значения не содержат значение с идентификатором " + entry.getKey());
            }

            // Whitespace-only values are rejected before any type-specific parsing.
            if (inputs.get(entry.getKey()).trim().isEmpty()) {
                log.error("Input variable {} is empty.", entry.getKey());
                throw new ClientException("Входящее значение " + entry.getKey() + " пустое");
            }

            // Only INT and DOUBLE variables get format and range checks; any other type is
            // accepted once it is non-blank.
            switch (entry.getValue().getType()) {
                case INT:
                    try {
                        // The untrimmed text is parsed, so surrounding spaces make a value fail
                        // here even though it passed the blank check; values outside the int range
                        // also fail.
                        Integer.valueOf(inputs.get(entry.getKey()));
                    } catch (NumberFormatException ex) {
                        log.error("Input variable {} is not integer. Value {}.", entry.getKey(),
                                inputs.get(entry.getKey()));
                        throw new ClientException("Параметр " + entry.getKey() + " должен быть целочисленным");
                    }

                    List<TemplateVariable.Rule> integerVariableRules = null;
                    if (entry.getValue().getRules() != null) {
                        // Rules are looked up in the variable's rules map under the variable's own
                        // id, so rules stored under any other key are not applied.
                        integerVariableRules = entry.getValue().getRules().get(entry.getKey());
                    }

                    // The text is parsed again as a Double so that integer and double variables
                    // share the same negative and MIN/MAX checks.
                    checkNumericVariables(Double.valueOf(inputs.get(entry.getKey())), integerVariableRules,
                            entry.getKey());
                    break;
                case DOUBLE:
                    Double value;
                    try {
                        value = Double.valueOf(inputs.get(entry.getKey()));
                        // Double.valueOf returns infinity instead of throwing for out-of-range
                        // text such as "1e400"; this comparison turns that into a format error.
                        if (value > Double.MAX_VALUE) {
                            throw new NumberFormatException();
                        }
                        // At most two decimal places, with a dot separator: "1.5" and "1.25" pass,
                        // "1.255" fails on length, and "1." fails because split drops the trailing
                        // empty part and yields one element; text without a dot, such as "12",
                        // skips this check.
                        if (inputs.get(entry.getKey()).contains(".")) {
                            List<String> list = Arrays.asList(inputs.get(entry.getKey()).split("\\."));
                            if ((list.size() == 2 && list.get(1).length() > 2) || list.size() < 2) {
                                throw new NumberFormatException();
                            }
                        }
                    } catch (NumberFormatException ex) {
                        log.error("Input variable {} is not double. Value {}.", entry.getKey(),
                                inputs.get(entry.getKey()));
                        throw new ClientException("Параметр " + entry.getKey() +
                                " должен быть дробным числом. " +
                                "Формат: до двух знаков после запятой через точку.");
                    }

                    List<TemplateVariable.Rule> doubleVariableRules = null;
                    if (entry.getValue().getRules() != null) {
                        doubleVariableRules = entry.getValue().getRules().get(entry.getKey());
                    }

                    // value is definitely assigned here, because every failure path in the try
                    // block throws.
                    checkNumericVariables(value, doubleVariableRules, entry.getKey());
                    break;
                default:
            }
        }
    }

    /**
     * Validates each catalog referenced by IMPACT and KIT_OBJECT results through the result
     * template's CATALOG and PRODUCT_LIST variables: the catalog id is read from the result's
     * value map under the variable id, then resolved and checked by the private overload.
     */
    public static void checkCatalogs(Campaign campaign) throws ClientException {
        // Keyed by variable type, so at most one CATALOG and one PRODUCT_LIST variable are
        // tracked; if the template has several of one type, the last one iterated replaces the
        // others.
        Map<VariableType, String> catalogIds = new HashMap<>();
        if (campaign.getResultTemplate() == null || campaign.getResultTemplate().getVariables() == null) {
            return;
        }
        for (Map.Entry<String, TemplateVariable> variable : campaign.getResultTemplate().getVariables().entrySet()) {
            if (variable.getValue().getType() == VariableType.CATALOG ||
                    variable.getValue().getType() == VariableType.PRODUCT_LIST) {
                catalogIds.put(variable.getValue().getType(), variable.getKey());
            }
        }
        // A template without catalog variables leaves nothing to resolve.
        if (catalogIds.isEmpty()) {
            return;
        }
        // Every result is checked against every tracked catalog variable; result types other than
        // IMPACT and KIT_OBJECT fall to the default branch and are skipped.
        for (CampaignResult campaignResult : campaign.getResults()) {
            for (Map.Entry<VariableType, String> catalogTemplateId : catalogIds.entrySet()) {
                switch (campaignResult.getType()) {
                    case IMPACT:
                        Integer catalogId;
                        try {
                            // A missing value fails here too, since Integer.valueOf throws
                            // NumberFormatException for null as well as for non-numeric text.
                            catalogId = Integer.valueOf(((CampaignResultImpact) campaignResult)
                                    .getValues().get(catalogTemplateId.getValue()));
                        } catch (NumberFormatException e) {
                            log.error("Catalog id is not integer. {}",
                                    ((CampaignResultImpact) campaignResult).getValues()
                                            .get(catalogTemplateId.getValue()));
                            throw new ClientException("ИД каталога не целочисленное. Название параметра каталога " +
                                    catalogTemplateId);
                        }
                        checkCatalogs(campaign, catalogId, catalogTemplateId.getValue(), catalogTemplateId.getKey());
                        break;
                    case KIT_OBJECT:
                        try {
                            // Same parsing and failure handling as the IMPACT branch, reading the
                            // kit result's value map instead.
                            catalogId = Integer.valueOf(((CampaignResultKitObject) (Object) campaignResult)
                                    .getValues().get(catalogTemplateId.getValue()));
                        } catch (NumberFormatException e) {
                            log.error("Catalog id is not integer. {}",
                                    ((CampaignResultKitObject) (Object) campaignResult).getValues()
                                            .get(catalogTemplateId.getValue()));
                            throw new ClientException("ИД каталога не целочисленное. Название параметра каталога " +
                                    catalogTemplateId);
                        }
                        checkCatalogs(campaign, catalogId, catalogTemplateId.getValue(), catalogTemplateId.getKey());
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Checks one catalog id for the variable named by catalogTemplateId; the first broken rule
     * throws, and every message names that variable so the user can find the template parameter.
     */
    private static void checkCatalogs(Campaign campaign, Integer catalogId, String catalogTemplateId, VariableType type) throws ClientException {
        // The first campaign catalog whose id equals catalogId is taken; if none matches, catalog
        // ends up null.
        Optional<Catalog> optionalCatalog = campaign.getCampaignCatalogs().stream()
                .filter(cat -> cat.getCatalogId().equals(catalogId)).findFirst();
        Catalog catalog = optionalCatalog.isPresent() ? optionalCatalog.get() : null;
        // ObjectUtils.isEmpty treats null as empty, so a catalog id with no matching campaign
        // catalog fails here.
        if (ObjectUtils.isEmpty(catalog)) {
            log.error("Catalog not found. Catalog variable id {}.", catalogTemplateId);
            throw new ClientException("Не найден каталог. Название параметра каталога " + catalogTemplateId);
        }
        // A catalog that exists must still contain at least one item.
        if (CollectionUtils.isEmpty(catalog.getCatalogItems())) {
            log.error("Catalog is empty. Catalog variable id {}.", catalogTemplateId);
            throw new ClientException("Каталог пустой. Название параметра каталога " + catalogTemplateId);
        }

        for (CatalogItem catalogItem : catalog.getCatalogItems()) {
            // The code rules apply to both CATALOG and PRODUCT_LIST variables; the price,
            // discount, multiplicity and count rules below apply only to CATALOG.
            if (catalogItem.getCode() == null) {
                log.error("Catalog item code is null. Catalog variable id {}.", catalogTemplateId);
                throw new ClientException("Код элемента каталога не указан. Название параметра каталога " +
                        catalogTemplateId);
            }
            if (catalogItem.getCode().trim().isEmpty()) {
                log.error("Catalog item code is empty. Catalog variable id {}.", catalogTemplateId);
                throw new ClientException("Код элемента каталога пустой. Название параметра каталога " +
                        catalogTemplateId);
            }
            if (type == VariableType.CATALOG) {
                // Null numeric fields are allowed and only set values are range-checked; a price
                // or discount of zero passes.
                if (catalogItem.getPrice() != null && catalogItem.getPrice() < 0) {
                    log.error("Catalog item cost is negative. Catalog variable id {}.", catalogTemplateId);
                    throw new ClientException("Отрицательная цена элемента каталога. " +
                            "Название параметра каталога " + catalogTemplateId);
                }
                if (catalogItem.getPercentdiscount() != null && catalogItem.getPercentdiscount() < 0) {
                    log.error("Catalog item percent discount is negative. Catalog variable id {}.", catalogTemplateId);
                    throw new ClientException("Отрицательная скидка элемента каталога. " +
                            "Название параметра каталога " + catalogTemplateId);
                }
                // Multiplicity must be at least 1 after conversion to int; zero and negative
                // values fail.
                if (catalogItem.getMultiplicity() != null && catalogItem.getMultiplicity().intValue() <= 0) {
                    log.error("Catalog item multiplicity is negative or zero. Catalog variable id {}.",
                            catalogTemplateId);
                    throw new ClientException("Кратность элемента каталога должна быть больше 0. " +
                            "Название параметра каталога " + catalogTemplateId);
                }
                if (catalogItem.getMincount() != null) {
                    // Double.compare orders -0.0 below 0.0, so -0.0 is rejected along with other
                    // negatives, while a minimum of exactly zero is allowed.
                    if (Double.compare(catalogItem.getMincount(), 0.0) < 0) {
                        log.error("Catalog item min count is negative. Catalog variable id {}.", catalogTemplateId);
                        throw new ClientException("Отрицательное минимальное количество товара элемента каталога. " +
                                "Название параметра каталога " + catalogTemplateId);
                    }

                    // A value equal to MAX_VALUE_FOR_COUNT passes; only a larger one fails.
                    if (Double.compare(catalogItem.getMincount(), MAX_VALUE_FOR_COUNT) > 0) {
                        log.error("Catalog item min count is more then {}. Catalog variable id {}.",
                                MAX_VALUE_FOR_COUNT_STR, catalogTemplateId);
                        throw new ClientException("Минимальное количество товара элемента каталога больше чем " +
                                MAX_VALUE_FOR_COUNT_STR + ". Название параметра каталога " + catalogTemplateId);
                    }
                }
                if (catalogItem.getMaxcount() != null) {
                    // The maximum count must be above 0.01: 0.01 itself and anything smaller fail,
                    // while 0.02 passes.
                    if (Double.compare(catalogItem.getMaxcount(), 0.01) <= 0) {
                        log.error("Catalog item max count is negative or zero. Catalog variable id {}.",
                                catalogTemplateId);
                        throw new ClientException("Максимальное количество элемента каталога должна быть больше 0. " +
                                "Название параметра каталога " + catalogTemplateId);
                    }

                    if (Double.compare(catalogItem.getMaxcount(), MAX_VALUE_FOR_COUNT) > 0) {
                        log.error("Catalog item max count is more then {}. Catalog variable id {}.",
                                MAX_VALUE_FOR_COUNT_STR, catalogTemplateId);
                        throw new ClientException("Максимальное количество товара элемента каталога больше чем " +
                                MAX_VALUE_FOR_COUNT_STR + ". Название параметра каталога " + catalogTemplateId);
                    }
                }
            }
        }

    }

    /**
     * Проверка, что сообщение не пустое.
     *
     * @param message  Сообщение.
     * @throws ClientException  Если сообщение пустое.
     */
    public static void checkMessage(String message) throws ClientException {
        // Whitespace-only text counts as empty; the message must be non-null.
        if (message.trim().isEmpty()) {
            log.error("Message is empty.");
            throw new ClientException("Сообщение пустое");
        }
    }

    /**
     * A '#' followed by exactly six hex digits in either case, with optional whitespace after the
     * '#' and at the end: "#1A2b3C" and "# 1a2b3c " match, "#abc" and "1a2b3c" do not.
     */
    private static final Pattern HEX_COLOR_PATTERN =
            Pattern.compile("(?i)^#\\s*(?<red>[\\da-f]{2})(?<green>[\\da-f]{2})(?<blue>[\\da-f]{2})\\s*$");

    public static void checkColor(String hexColor) throws ClientException {
        // matches() requires the whole string to fit the pattern; the named groups are not read.
        Matcher m = HEX_COLOR_PATTERN.matcher(hexColor);
        if (!m.matches()) {
            log.error(hexColor + " is not valid hex string");
            throw new ClientException("Неверный HEX код цвета: " + hexColor);
        }
    }

    /**
     *
     * @param campaign акция.
     * @throws ClientException Если акция на чек с суммовой скидкой не суммируется с другими акциями.
     */
    public static void checkSumRateInCheck(Campaign campaign) throws ClientException {
        // The rule applies only to campaigns whose object type is CHECK.
        if (campaign == null || campaign.getObjectType() == null || campaign.getObjectType() != CampaignObjectType.CHECK) {
            return;
        }

        for (CampaignResult result : campaign.getResults()) {
            // An IMPACT result is read as CampaignResultImpact; a SUM rate on a check campaign
            // requires actualWithAll, and the first such result without it fails.
            if (result.getType() == CampaignResult.ResultType.IMPACT
                    && ((CampaignResultImpact) result).getRate().getType() == DiscountRate.RateType.SUM
                    && !campaign.getActualWithAll()) {
                log.error("Campaign contains actual with all result, but flag actualWithAll = false.");
                throw new ClientException("Акция с суммовым результатом на всю покупку должна суммироваться с другими "
                        + "акциями.");
            }
        }
    }

    public static void checkOldDate(Campaign campaign) throws ClientException {
        // The end is compared with the current instant, so an end time earlier today already
        // counts as past; a null end date passes.
        if (campaign.getEnd() != null && campaign.getEnd().before(new Date())) {
            log.error("Campaign end date before current date.");
            throw new ClientException("Дата окончания акции раньше текущей.");
        }
    }

    /**
     *
     * @param campaign Акция.
     * @return  Список ошибок, которые будут выведены в UI.
     */
    public static List<String> checkAllUi(Campaign campaign) {
        // Each check runs in its own try, so one failure does not stop the rest and messages
        // appear in the order the checks run; only ClientException is caught, so any other
        // exception still propagates.
        List<String> messages = new ArrayList<>();

        try {
            checkTimeLimit(campaign);
        } catch (ClientException ex) {
            messages.add(ex.getMessage());
        }
        try {
            checkAdvertMessage(campaign);
        } catch (ClientException ex) {
            messages.add(ex.getMessage());
        }
        try {
            checkResult(campaign);
        } catch (ClientException ex) {
            messages.add(ex.getMessage());
        }
        try {
            checkActualWithAll(campaign);
        } catch (ClientException ex) {
            messages.add(ex.getMessage());
        }
        try {
            checkConditionPosition(campaign);
        } catch (ClientException ex) {
            messages.add(ex.getMessage());
        }
        try {
            checkSumRateInCheck(campaign);
        } catch (ClientException ex) {
            messages.add(ex.getMessage());
        }


        // An empty list means all six checks passed; checkOldDate, checkCatalogs,
        // checkTemplateInputs and the qualifier checks are not run here.
        return messages;
    }

    /**
     *
     * @param campaign Акция.
     * @throws ClientException  Если в рекламную акцию добавлен результат, отличный от сообщений.
     */
    public static void checkAdvertMessage(Campaign campaign) throws ClientException {
        // instanceof is false for null, so a null campaign also returns here, as do
        // non-advertising campaigns and advertising campaigns with no results.
        if (!(campaign instanceof AdvertisingCampaign) || campaign.getResults().isEmpty()) {
            return;
        }

        for (CampaignResult result : campaign.getResults()) {
            // Any IMPACT or KIT_OBJECT result fails; every other result type is allowed by this
            // check.
            if (result.getType() == CampaignResult.ResultType.IMPACT
                    || result.getType() == CampaignResult.ResultType.KIT_OBJECT) {
                log.error("Advertising campaign can not contains result other than delivery results.");
                throw new ClientException("В рекламную акцию нельзя добавлять результаты отличные от сообщений.");
            }
        }
    }

    /**
     *
     * @param campaign Акция.
     * @throws ClientException  Если в акции нет результатов, есть повторяющиеся или недопустимые для её типа
     *      результаты, либо нет ровно одного результата воздействия или наборного результата.
     */
    @SuppressWarnings("unchecked")
    public static void checkResult(Campaign campaign) throws ClientException {
        // At least one result is required whatever the campaign type.
        if (campaign.getResults().isEmpty()) {
            log.error("Campaign results is empty.");
            throw new ClientException("В акции отсутствует результат.");
        }

        Set<CampaignResult.ResultType> res = new HashSet<>();
        for (CampaignResult result : campaign.getResults()) {
            // Set.add returns false for a repeated type, so duplicates are caught as the set
            // fills; MESSAGEREPORT is the only type allowed more than once, and it still appears
            // once in the set.
            if (!res.add(result.getType()) && result.getType() != CampaignResult.ResultType.MESSAGEREPORT) {
                log.error("Campaign contains more one result with type {}.", result.getType());
                throw new ClientException("В акции присутствуют более 1 результата с типом " + result.getType());
            }
        }

        // The set now holds each distinct type once, and the switch compares it with the types
        // each campaign type permits.
        switch (campaign.getCampaignType()) {
            case ADVERTISING:
                // Advertising campaigns accept only the four message types and position
                // notifications.
                resultTypesChecker(res, CampaignResult.ResultType.MESSAGECASH, CampaignResult.ResultType.MESSAGECLIENT,
                        CampaignResult.ResultType.MESSAGEDISPLAYCLIENT, CampaignResult.ResultType.MESSAGEREPORT,
                        CampaignResult.ResultType.POSITION_NOTIFICATION);
                break;
            case COUPON:
                // A coupon campaign must have a COUPON result and may add cash, client and
                // client-display messages, but not MESSAGEREPORT or position notifications.
                if (!res.contains(CampaignResult.ResultType.COUPON)) {
                    log.error("Coupon campaign no contains result with type COUPON.");
                    throw new ClientException("В акции отсутствует результат купон.");
                }
                resultTypesChecker(res, CampaignResult.ResultType.MESSAGECASH, CampaignResult.ResultType.MESSAGECLIENT,
                        CampaignResult.ResultType.MESSAGEDISPLAYCLIENT, CampaignResult.ResultType.COUPON);
                break;
            default:
                // Equal answers mean both types are present or both are absent; e.g. {IMPACT,
                // MESSAGECASH} passes, while {MESSAGECASH} and {IMPACT, KIT_OBJECT} fail.
                if (res.contains(CampaignResult.ResultType.IMPACT) == res.contains(CampaignResult.ResultType.KIT_OBJECT)) {
                    log.error("Campaign no contains result with type IMPACT or contains more one.");
                    throw new ClientException("В акции отсутствует результат воздействие или присутствует 2 таких результата.");
                }

                // All other campaign types accept the listed types, and any result type not named
                // here is reported as unsuitable.
                resultTypesChecker(res, CampaignResult.ResultType.MESSAGECASH, CampaignResult.ResultType.MESSAGECLIENT,
                        CampaignResult.ResultType.MESSAGEREPORT, CampaignResult.ResultType.MESSAGEDISPLAYCLIENT,
                        CampaignResult.ResultType.COUPON, CampaignResult.ResultType.IMPACT,
                        CampaignResult.ResultType.KIT_OBJECT, CampaignResult.ResultType.POSITION_NOTIFICATION);
        }
    }

    /**
     * Removes the allowed types from the given set and fails if anything is left, listing the
     * leftovers in the message; e.g. {MESSAGECASH, IMPACT} checked against the advertising list
     * leaves [IMPACT]. The caller's set is modified in place.
     */
    private static void resultTypesChecker(Set s, CampaignResult.ResultType ... resultTypes) throws ClientException {
        for (CampaignResult.ResultType resultType : resultTypes) {
            s.remove(resultType);
        }

        if (s.size() > 0) {
            log.error("The result does not correspond to the type of campaign.");
            throw new ClientException("Присутствует результат не подходящий данному типу акции " + s.toString());
        }
    }

    /**
     * Проверка условий активации и деактивации бонусной акции.
     *
     * @param beginCondition  Условие активации.
     * @param endCondition  Условие деактивации.
     *
     * @throws ClientException  Если была задана деактивация, но не задана активация.
     */
    public static void liveLimitChecker(BonusCampaign.BeginCondition beginCondition,
                                        BonusCampaign.EndCondition endCondition)
            throws ClientException {
        // Only an unset begin condition together with a set end condition fails; both unset, or a
        // set begin with any end, is accepted.
        if (beginCondition == BonusCampaign.BeginCondition.NOT_SET && endCondition != BonusCampaign.EndCondition.NOT_SET) {
            log.error("Bonus end condition != null, but start condition == null.");
            throw new ClientException("Нельзя задать окончание действия без начала");
        }
    }

    /**
     * Проверка, что при взаимодействии "Максимум по позициям" в составной акции
     * нет действующих акций, применяющихся на чек.
     *
     * @param interactionType  Тип взаимодействия акций в составной.
     * @param campaigns  Список акций, из которых формируется составная.
     *
     * @throws ClientException  Если одна из акций применяется на чек.
     */
    public static void checkCompositeResultsForActualWithAll(
            CompositeCampaign.InteractionType interactionType,
            List<Campaign> campaigns
    ) throws ClientException {
        // Other interaction types skip the check entirely.
        if (interactionType == CompositeCampaign.InteractionType.MAXFORPOS) {
            for (Campaign campaign : campaigns) {
                for (CampaignResult result : campaign.getResults()) {
                    // A campaign counts only while its state is neither CLOSE nor END_TIME; an
                    // IMPACT result on such a campaign with object type CHECK blocks the
                    // selection.
                    if (result.getType() == CampaignResult.ResultType.IMPACT
                            && campaign.getState() != CampaignState.CLOSE
                            && campaign.getState() != CampaignState.END_TIME
                            && campaign.getObjectType() == CampaignObjectType.CHECK
                    ) {
                        log.error("Campaign {} for check can not be selected with the interaction MAXFORPOS.",
                                campaign.getName());
                        throw new ClientException("Акция '" + campaign.getName() + "' применяется на чек и не может быть выбрана с взаимодействием 'Максимум по позициям'");
                    }
                }
            }
        }
    }

    /**
     * Проверка на наличие наборной акции в составной.
     *
     * @param campaigns Список акций, из которых формируется составная.
     * @throws ClientException  Если одна из акций использует наборный шаблон результата.
     */
    public static void checkCompositeKitResults(List<Campaign> campaigns) throws ClientException {
        // Any KIT_OBJECT result in any member campaign fails, whatever that campaign's state.
        for (Campaign campaign : campaigns) {
            for (CampaignResult result : campaign.getResults()) {
                if (result.getType() == CampaignResult.ResultType.KIT_OBJECT) {
                    log.error("Composite campaign {} contains kit result. Kit templates can not be used in a composite campaigns.",
                            campaign.getName());
                    throw new ClientException("Акция '" + campaign.getName() + "' использует наборный шаблон результата.\n" +
                            "Наборные шаблоны не могут быть использованы в составной акции.");
                }
            }
        }
    }

    /**
     * Each element is cast to Campaign and its code compared with the first element's code;
     * StringUtils.equals treats two nulls as equal, so all-null codes pass, and an empty list
     * never reaches get(0).
     */
    public static void checkCodesInCompositeCampaign(List<Object> campaigns) throws ClientException {
        for (Object campaignObj : campaigns) {
            Campaign campaign = (Campaign) campaignObj;
            if (!StringUtils.equals(campaign.getCode(), ((Campaign) campaigns.get(0)).getCode())) {
                log.error("Campaigns in composite campaign uses diferents codes.", campaign.getName());
                throw new ClientException("Акции в составной должны иметь одинаковый код.");
            }
        }
    }

    private static void checkTimeLimits(Campaign campaign) throws ClientException {
        // A null or empty list of limits leaves nothing to check.
        if (campaign.getMultipleTimeLimits() != null && !campaign.getMultipleTimeLimits().isEmpty()) {
            for (CampaignTimeLimit limit : campaign.getMultipleTimeLimits()) {
                // Start and end are parsed as ISO local times such as "09:00"; a start strictly
                // after the end fails, equal times pass, and unparseable text throws
                // DateTimeParseException rather than ClientException.
                if (LocalTime.parse(limit.getDateTimeStart()).isAfter(LocalTime.parse(limit.getDateTimeEnd()))) {
                    log.error("Time limits go beyond the validity period of the campaign.");
                    throw new ClientException("Временные ограничения выходят за период действия акции.");
                }
            }
        }
    }

    /**
     * Range check shared by INT and DOUBLE template inputs: first non-negativity, then the
     * variable's MIN and MAX rules.
     */
    private static void checkNumericVariables(Double value, List<TemplateVariable.Rule> rules,
                                              String variableId) throws ClientException {
        // Negative values are rejected before any rule is applied; zero passes.
        if (value < 0) {
            log.error("Negative value of the {} parameter is invalid.", variableId);
            throw new ClientException("Отрицательное значение параметра " + variableId + " недопустимо.");
        }

        // Without rules, only non-negativity applies.
        if (rules == null) {
            return;
        }

        for (TemplateVariable.Rule rule : rules) {
            // Each rule parameter is parsed as a Double when its rule is applied; e.g. value 15
            // with MAX "10" fails, value 5 with MIN "10" fails, and value 10 passes both because
            // the comparisons are strict; rule types other than MAX and MIN are ignored.
            switch (rule.getRuleType()) {
                case MAX:
                    if (value > Double.valueOf(rule.getParam())) {
                        log.error("The value of the {} parameter can not be greater than {}.", variableId,
                                rule.getParam());
                        throw new ClientException("Значение параметра " + variableId +
                                " не может быть больше " + rule.getParam() +
                                ". Фактическое значение: " + value);
                    }
                    break;
                case MIN:
                    if (value < Double.valueOf(rule.getParam())) {
                        log.error("The value of the {} parameter can not be less than {}.", variableId,
                                rule.getParam());
                        throw new ClientException("Значение параметра " + variableId +
                                " не может быть меньше " + rule.getParam() + ".");
                    }
                    break;
            }
        }
    }

    /**
     * When BY_VALUT appears with any other qualifier, AFTER_CLOSE and BACK each append a line to
     * the caller's builder, and any other qualifier throws IllegalArgumentException; in that case
     * the result is a failure carrying the whole builder text, otherwise the incoming result is
     * returned unchanged.
     */
    public static ValidationResult validateValutSpecificators(Collection<Qualifiers> qualifiers, ValidationResult validationResult, StringBuilder messageErrorBuilder) {
        if (!CollectionUtils.isEmpty(qualifiers)) {
            if (qualifiers.contains(Qualifiers.BY_VALUT)) {
                // BY_VALUT plus a size above one guarantees at least one other qualifier, so this
                // branch always ends in a failure or an exception.
                if (qualifiers.size() > 1) {
                    for (Qualifiers qualifier : qualifiers) {
                        if (qualifier == Qualifiers.AFTER_CLOSE) {
                            messageErrorBuilder.append(" - Акция со скидкой по валюте не будет работать после закрытия чека. \n");
                        } else if (qualifier == Qualifiers.BACK) {
                            messageErrorBuilder.append(" - Акция со скидкой по валюте не будет работать в чеке возврата. \n");
                        } else if (qualifier != Qualifiers.BY_VALUT) {
                            throw new IllegalArgumentException(String.format("Qualifier %s is not supported", qualifier.toString()));
                        }
                    }
                    // The failure text includes lines the caller appended earlier, so one result
                    // reports every conflict found.
                    validationResult = ValidationResult.fail(messageErrorBuilder.toString());
                }
            }
        }
        return validationResult;
    }

    /**
     * Starts from an ok result and a builder holding a header line; later failures replace the
     * result with one built from the whole builder.
     */
    public static ValidationResult checkCampaignQualifiers(Campaign campaign) {
        ValidationResult validationResult = ValidationResult.ok();
        StringBuilder messageErrorBuilder = new StringBuilder();
        messageErrorBuilder.append("Акция со скидкой по валюте не может быть сохранена: \n");
        // The campaign's qualifiers are copied into a new set, so counter qualifiers can be merged
        // in without duplicates before the final conflict check.
        Set<Qualifiers> qualifiers = new HashSet<>(campaign.getQualifiers());
        for (CampaignResult result : campaign.getResults()) {
            if (result.getType() == CampaignResult.ResultType.IMPACT) {
                if (!CollectionUtils.isEmpty(result.getCounters())){
                    // Counters with a null qualifier list are skipped by the filter.
                    qualifiers.addAll(
                            result.getCounters().stream()
                                    .filter(e -> e.getQualifiers() != null)
                                    .flatMap(counter -> counter.getQualifiers().stream())
                                    .collect(Collectors.toList())
                    );
                }
                if (!CollectionUtils.isEmpty(((CampaignResultImpact) result).getGifts())) {
                    // Gift conflicts are judged only by the campaign's own BY_VALUT qualifier, not
                    // by counter qualifiers.
                    if (campaign.hasQualifier(Qualifiers.BY_VALUT)) {
                        messageErrorBuilder.append(" - Подарки не совместимы со скидкой по валюте. \n");
                        // Each failure replaces the previous result with one built from the
                        // builder so far, so the last result carries every line.
                        validationResult = ValidationResult.fail(messageErrorBuilder.toString());
                    }
                }
            }
            // Message results are checked whatever the campaign type.
            if (messageTypes.contains(result.getType())) {
                if (checkMessageByValutQualifier(result, campaign)) {
                    messageErrorBuilder.append(" - Сообщения не совместимы со скидкой по валюте. \n");
                    validationResult = ValidationResult.fail(messageErrorBuilder.toString());
                }
            }
        }

        // Runs after the loop so that counter qualifiers gathered above take part; if no qualifier
        // conflict is found, an earlier failure is returned as it is.
        validationResult = validateValutSpecificators(qualifiers, validationResult, messageErrorBuilder);
        return validationResult;
    }

    private static boolean checkMessageByValutQualifier(CampaignResult result, Campaign campaign) {
        // True if the campaign itself has the currency qualifier or any counter of this result has
        // it; a result without counters depends on the campaign alone.
        return campaign.hasQualifierByValut()
                || (!CollectionUtils.isEmpty(result.getCounters()) && result.getCounters().stream().anyMatch(Counter::hasQualifierByValut));
    }

    public static void checkCampaignPriorityRange(int campaignPriority) throws ClientException {
        // The accepted range is 1 to 10 inclusive: 0 and 11 fail, 1 and 10 pass.
        if (campaignPriority <= 0 || campaignPriority > 10) {
            throw new ClientException("Приоритет акции должен быть в пределах диапазона [1;10]");
        }
    }

    /**
     * Проверка режима печати и признака после закрытия
     * <p>
     * Если в бонусной акции используется режим печати, то обязательно нужно указывать после закрытия.
     * Другими словами, если отсутствует признак расчета после закрытия в акции, то в условии нельзя использовать режим печати
     *
     * @param campaign кампания акции
     */
    public static void validatePrintModeAndQualifierAfterClose(Campaign campaign) throws ClientException {
        // Only BONUS campaigns that have conditions are checked; for any non-null campaign the
        // campaign type must be non-null here.
        if ((campaign == null) || !campaign.getCampaignType().equals(Campaign.CampaignType.BONUS) || CollectionUtils.isEmpty(campaign.getConditions())) {
            return;
        }

        // Built from the discount resource only, unlike the tree in checkConditionPosition, which
        // adds condition functions.
        SyntaxTree syntaxTree = SyntaxTree.createFromResources(SyntaxResources.DISCOUNT);

        for (CampaignCondition condition : campaign.getConditions()) {
            // Each condition expression is searched for a node named "printmode"; the first such
            // condition on a campaign without the after-close qualifier fails.
            if (syntaxTree.isExistNodeByName(condition.getExpression(), "printmode")
                    && !campaign.hasQualifierByAfterClose()
            ) {
                log.error("Campaign contains condition with printmode. Use qualifiers afterClose.");
                throw new ClientException("Акция содержит условие с параметром \"Режим печати чека\", но признак \"Расчет после закрытия чека\" не установлен.");
            }
        }
    }

    /**
     * Проверка типа объекта акции и наличие результата - уведомление на позицию
     * <p>
     * В акции с объектом на чек не может присутствовать результат - уведомление на позицию
     *
     * @param campaign кампания акции
     * @throws ClientException ошибка, что в акции присутствует результат уведомление на позицию и объект акции - чек
     */
    public static void checkPositionNotificationAndCampaignObject(Campaign campaign) throws ClientException {
        // As in checkSumRateInCheck, only campaigns whose object type is CHECK are checked.
        if (campaign == null || campaign.getObjectType() == null || campaign.getObjectType() != CampaignObjectType.CHECK) {
            return;
        }

        for (CampaignResult result : campaign.getResults()) {
            // A single POSITION_NOTIFICATION result is enough to fail a check campaign.
            if (result.getType() == CampaignResult.ResultType.POSITION_NOTIFICATION) {
                log.error("Campaign object check and result type position notification ");
                throw new ClientException("Уведомление на позицию не может быть применено в акции с результатом на чек");
            }
        }
    }

    /**
     * The constructor is private and also throws, so instantiation fails even through reflection.
     */
    private ValidationService() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

}
