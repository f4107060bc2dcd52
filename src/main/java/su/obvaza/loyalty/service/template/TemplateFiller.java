/*
 * Produces display strings for campaign template variables, keyed by variable id, in two ways. The
 * one-argument fill methods run fillTemplate, which invents random sample values for each
 * live-text variable of a result or condition template, drawing from the fixed name lists that
 * init loads into the instance fields. The three-argument fill turns caller-supplied string
 * parameters into display strings by variable type. It hands them to a ResultTemplateEngine to
 * build a Campaign, marks the campaign active, substitutes fixed values for named expressions and
 * returns the campaign's first result. Both paths switch on the variable type and throw for any
 * type they do not list.
 */
package su.obvaza.loyalty.service.template;

import static java.util.Arrays.asList;
import static java.util.UUID.randomUUID;
import static org.apache.commons.lang3.StringUtils.abbreviate;
import static org.apache.commons.lang3.StringUtils.join;
import static org.springframework.util.CollectionUtils.isEmpty;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import su.obvaza.loyalty.domain.Accumulation;
import su.obvaza.loyalty.domain.Campaign;
import su.obvaza.loyalty.domain.CampaignProductGroup;
import su.obvaza.loyalty.domain.CampaignResult;
import su.obvaza.loyalty.domain.CampaignState;
import su.obvaza.loyalty.domain.CouponSettings;
import su.obvaza.loyalty.domain.MultiItem;
import su.obvaza.loyalty.domain.SimpleCardGroup;
import su.obvaza.loyalty.domain.Valut;
import su.obvaza.loyalty.domain.catalogs.Catalog;
import su.obvaza.loyalty.domain.catalogs.CatalogItem;
import su.obvaza.loyalty.domain.lifelimit.BeginCondition;
import su.obvaza.loyalty.domain.lifelimit.EndCondition;
import su.obvaza.loyalty.domain.lifelimit.IntervalMetric;
import su.obvaza.loyalty.domain.lifelimit.LifeLimit;
import su.obvaza.loyalty.domain.template.ConditionTemplate;
import su.obvaza.loyalty.domain.template.ResultTemplate;
import su.obvaza.loyalty.domain.template.Template;
import su.obvaza.loyalty.domain.template.TemplateVariable;
import su.obvaza.loyalty.domain.template.VariableID;
import su.obvaza.loyalty.service.ResultTemplateEngine;
import su.obvaza.loyalty.service.exeptions.ClientException;
import su.obvaza.loyalty.service.impl.utils.LifeLimitUtils;
import su.obvaza.loyalty.service.misc.ReplaceCampaignService;
import su.obvaza.loyalty.service.misc.StringTools;

/**
 * Each instance holds its own sample lists, and the constructor fills them, so fill can be called
 * straight after construction.
 */
public class TemplateFiller {
    /**
     * Six catalog names; the PRODUCT_LIST and CATALOG samples take one at random as their display
     * value.
     */
    private List<String> catalogNames;
    /**
     * Eighteen product groups built by createProductGroups; a PRODUCT_GROUPS sample picks one of
     * them at random.
     */
    private List<CampaignProductGroup> productGroups;
    /**
     * Six item strings, three "item" and three "opt" entries, drawn with replacement for
     * multi-value variables.
     */
    private List<String> campMultiItems;
    /**
     * Five coupon names; a COUPON_GENERATION sample shows one chosen at random.
     */
    private List<String> coupons;
    /**
     * Static, so once any instance has run init it reads true for every instance; fillTemplate
     * checks it before using the lists.
     */
    private static boolean isInit = false;

    public TemplateFiller() {
        init();
    }

    /**
     * Wraps each name in a CampaignProductGroup that carries the product name, keeping input
     * order; an empty input gives an empty list.
     */
    private static List<CampaignProductGroup> createProductGroups(List<String> productNames) {
        List<CampaignProductGroup> productGroups = new ArrayList<>();
        Integer i = 0;
        productNames.forEach(
                productName -> productGroups.add(new CampaignProductGroup("code" + i, productName))
        );
        return productGroups;
    }

    /**
     * Loads the sample lists afresh, replacing any lists this instance held before, and raises the
     * shared isInit flag last.
     */
    private void init() {
        catalogNames = new ArrayList<>();
        catalogNames.addAll(asList(
                "На 23 февраля"
                , "За ВДВ"
                , "К 1 сентября"
        ));
        catalogNames.addAll(asList(
                "Шашлычные выходные"
                , "Новогодняя распродажа"
                , "Конец лета"
        ));


        productGroups = new ArrayList<>();
        productGroups.addAll(createProductGroups(asList("Фрукты"
                , "Овощи"
                , "Заморозка"
                , "Крупы"
                , "Макаронные изделия"
                , "Сухие завтраки"
                , "Газированные напитки"
                , "Соки"
                , "Сиропы"
                , "Молочные продукты"
                , "Консервы"
                , "Приправы"
                , "Канцелярия"
                , "Книги"
                , "Бытовая техника"
                , "Шампуни"
                , "Одежда"
                , "Кухонные принадлежности")));
        campMultiItems = new ArrayList<>(asList(
                "item1"
                , "item2"
                , "item3"));
        campMultiItems.addAll(asList("opt1"
                , "opt2"
                , "opt3"));

        coupons = new ArrayList<>();
        coupons.addAll(asList(
                "Купон 10%",
                "Купон 15%",
                "Купон 20%",
                "Утешительный купон",
                "Счастливый купон"));
        isInit = true;
    }


    /**
     * Sample values for a result template; the simple scalar types get numbers from 1 to 99 here.
     */
    public Map<String, String> fill(ResultTemplate current) {
        return fillTemplate(current);
    }


    /**
     * Sample values for a condition template; the simple scalar types get the narrower range 1 to
     * 30.
     */
    public Map<String, String> fill(ConditionTemplate current) {
        return fillTemplate(current);
    }

    /**
     * Turns params, keyed by the same ids as template.getVariables(), into display strings, builds
     * the campaign through the engine and returns its first result. Throws ParseException for a
     * DATE parameter that won't parse and ClientException for a type with no case here, TIME
     * included.
     */
    public CampaignResult fill(ResultTemplateEngine engine, ResultTemplate template, Map<String, String> params) throws ClientException, ParseException {
        // A null variable map is replaced on the template itself, so the engine then receives an
        // empty value map rather than this loop failing.
        if (template.getVariables() == null) {
            template.setVariables(new HashMap<>());
        }
        Map<String, String> result = new HashMap<>();
        for (Map.Entry<String, TemplateVariable> varEntry : template.getVariables().entrySet()) {
            TemplateVariable var = varEntry.getValue();
            String id = varEntry.getKey();
            switch (var.getType()) {
                case TEXT:
                case STRING:
                case INT:
                case DOUBLE:
                case BOOL_TEXT:
                case CODE:
                case BARCODE:
                case CARD:
                case TIME_LIMIT:
                    // Passed through unchanged; a missing parameter stores null under the id.
                    result.put(id, params.get(id));
                    break;
                case DATE:
                    // A two-digit year is read within the window of 80 years before to 20 years
                    // after now and written back with four digits. Month and day lose leading
                    // zeros on output, so a month of 03 comes back as 3.
                    DateFormat dateInFormater = new SimpleDateFormat("yy-M-d");
                    DateFormat dateOutFormater = new SimpleDateFormat("yyyy-M-d");
                    Date date = dateInFormater.parse(params.get(id));
                    result.put(id, dateOutFormater.format(date));
                    break;
                case PRODUCT_LIST:
                case CATALOG:
                    // Integer.valueOf needs a decimal integer parameter or it throws
                    // NumberFormatException. Only the catalog name, which is the parameter text
                    // itself, reaches the result.
                    Catalog catalog = Catalog.builder()
                            .id(randomUUID().toString())
                            .catalogId(Integer.valueOf(params.get(id)))
                            .name(params.get(id))
                            .build();
                    catalog.setCatalogItems(asList(CatalogItem.builder()
                            .code("1")
                            .name("1")
                            .catalogId(catalog.getId())
                            .build()));
                    result.put(id, catalog.getName());
                    break;
                case PRODUCT_GROUPS: {
                    // Ids are keyed into a LinkedHashMap, so repeats collapse and first-seen order
                    // is kept: a split of 5, 7, 5 becomes "'5','7'".
                    List<String> groupIds = StringTools.splitString(params.get(id), ",", "", false);
                    Map<String, CampaignProductGroup> groups = new LinkedHashMap<>();
                    for (String groupId : groupIds) {
                        groups.put(groupId, new CampaignProductGroup(groupId, groupId));
                    }
                    // With no ids, nothing is stored for this variable, so the engine sees no
                    // value under it.
                    if (!isEmpty(groups)) {
                        groups.values().forEach(e -> e.setName(StringUtils.wrap(e.getName(), "'")));
                        // abbreviate caps the joined text at 33 characters: a 40-character list
                        // becomes its first 30 characters plus "...", while "'5','7'" stays as it
                        // is.
                        String groupsStr = abbreviate(join(groups.values()
                                .stream()
                                .map(CampaignProductGroup::getName)
                                .collect(Collectors.toList()), ","), 33);
                        result.put(id, groupsStr);
                    }
                    break;
                }
                case CARD_GROUPS: {
                    // Card group ids are joined as given, with no quotes and no removal of
                    // repeats, then capped at 33 characters like the product groups.
                    List<String> cardGroupIds = StringTools.splitString(params.get(id), ",", "", false);
                    String cardGroupsStr = abbreviate(join(cardGroupIds, ","), 33);
                    result.put(id, cardGroupsStr);
                    break;
                }
                case CODES:
                case CARDS:
                case BARCODES:
                case PRODUCT_OPTIONS:
                case MULTI_STRING:
                    // Each item becomes a MultiItem whose name is wrapped in single quotes, so
                    // items a and b give "'a','b'", capped at 33 characters.
                    List<String> items = StringTools.splitString(params.get(id), ",", "", false);
                    List<MultiItem> options = new ArrayList<>();
                    for (String item : items) {
                        options.add(new MultiItem(item));
                    }
                    options.forEach(e -> e.setName(StringUtils.wrap(e.getName(), "'")));
                    String multiItems = abbreviate(join(options
                            .stream()
                            .map(MultiItem::getName).collect(Collectors.toList()), ","), 33);
                    result.put(id, multiItems);
                    break;
                case MULTI_TEXT:
                case MULTI_INT:
                case MULTI_DOUBLE:
                    // Same as the quoted multi-value case, but the names are joined bare, so items
                    // 1 and 2 give "1,2".
                    List<String> items1 = StringTools.splitString(params.get(id), ",", "", false);
                    List<MultiItem> options1 = new ArrayList<>();
                    for (String item : items1) {
                        options1.add(new MultiItem(item));
                    }
                    String multiItems1 = abbreviate(join(options1
                            .stream()
                            .map(MultiItem::getName)
                            .collect(Collectors.toList()), ","), 33);
                    result.put(id, multiItems1);
                    break;
                case COUPON_GENERATION:
                    // Only the parameter, stored as the coupon number, reaches the result map; the
                    // random id does not.
                    CouponSettings coupon = new CouponSettings();
                    coupon.setId(randomUUID().toString());
                    coupon.setNumber(params.get(id));
                    result.put(id, coupon.getNumber());
                    break;
                case VALUT:
                    // A fixed currency whose name "Валюта" is the display value, whatever the
                    // parameter holds.
                    Valut valut = new Valut();
                    valut.setCode(123);
                    valut.setName("Валюта");
                    valut.setChr("VT");
                    valut.setType("1");
                    result.put(id, valut.getName());
                    break;
                // Static text takes no value and leaves no entry in the map.
                case STATIC_TEXT:
                    break;
                case CHOOSE:
                    // Always the fixed value "124", whatever the parameter holds.
                    result.put(id, "124");
                    break;
                case ACCUMULATION:
                    // The parameter is ignored and one fixed range is rendered: from 10, to 20,
                    // value 4. A BigDecimal built from an int prints without a fraction, as "10",
                    // "20" and "4".
                    Accumulation accumulation = new Accumulation();
                    accumulation.setId(randomUUID().toString());
                    List<Accumulation.DiscountRange> discountRanges = new ArrayList<>();
                    discountRanges.add(new Accumulation.DiscountRange(new BigDecimal(10), new BigDecimal(20), new BigDecimal(4)));
                    accumulation.setDiscountRanges(discountRanges);
                    List<String> strings = new ArrayList<>();
                    if (accumulation.getDiscountRanges() != null) {
                        for (Accumulation.DiscountRange range : accumulation.getDiscountRanges()) {
                            // A null upper bound prints as "не ограничено" instead of a number.
                            strings.add(StringTools.getString(asList(range.getFrom().toString()
                                    , range.getTo() != null ? range.getTo().toString() : "не ограничено"
                                    , range.getValue().toString()), ","));
                        }
                    }
                    // The per-range strings are joined by StringTools, which is given "," plus "("
                    // and ")" as its extra arguments.
                    result.put(id, StringTools.getString(strings, ",", "(", ")"));
                    break;
                case LIFE_LIMIT:
                    // Fixed limit, parameter ignored: it begins with the next month-based interval
                    // and runs through one month, and LifeLimitUtils turns it into display text.
                    LifeLimit lifeLimit = new LifeLimit();
                    lifeLimit.setId(randomUUID().toString());
                    lifeLimit.setBeginIntervalCondition(BeginCondition.BEGIN_NEXT);
                    lifeLimit.setBeginIntervalValue(0);
                    lifeLimit.setBeginIntervalMetric(null);
                    lifeLimit.setBeginDateWithBeginNextMetric(IntervalMetric.MONTH);
                    lifeLimit.setBeginDateWithBeginCurrentMetric(null);
                    lifeLimit.setBeginDateCalculate(null);
                    lifeLimit.setEndIntervalCondition(EndCondition.THROUGH);
                    lifeLimit.setEndIntervalValue(1);
                    lifeLimit.setEndIntervalMetric(IntervalMetric.MONTH);
                    lifeLimit.setEndDateCalculate(null);
                    result.put(id, LifeLimitUtils.getHumanizedDisplayValue(lifeLimit));
                    break;
                default:
                    // A type without a case, TIME among them, stops the whole fill with a
                    // ClientException.
                    throw new ClientException("Unsupported type " + var.getType());
            }
        }
        // The engine fills the template with the collected display strings, and the campaign it
        // returns is then forced to ACTIVE.
        Campaign campaign = engine.fill(template, result);
        campaign.setState(CampaignState.ACTIVE);
        // Fixed substitutions for named expressions in the campaign: roundValue "1",
        // riseRoundValue "0.01" (from String.valueOf), calculateAnyway "true", two counter ids,
        // and accumulationDiscountValues "1".
        Map<String, String> replaceValues = new HashMap<>();
        replaceValues.put("roundValue", String.valueOf(1));
        replaceValues.put("riseRoundValue", String.valueOf(0.01));
        replaceValues.put("calculateAnyway", Boolean.TRUE.toString());
        replaceValues.put("idCounter", "123");
        replaceValues.put("idCounter1", "234");
        replaceValues.put("accumulationDiscountValues", "1");
        ReplaceCampaignService.replaceExpression(campaign, replaceValues);
        // The campaign must carry at least one result, since get(0) on an empty list throws
        // IndexOutOfBoundsException.
        return campaign.getResults().get(0);
    }

    /**
     * Builds a random sample value for each live-text variable of the template; a template without
     * live text yields an empty map.
     */
    private Map<String, String> fillTemplate(Template current) {
        // Re-runs init when the shared flag is still false, so the lists are in place before any
        // sampling.
        if (!TemplateFiller.isInit) {
            this.init();
        }
        Map<String, String> result = new HashMap<>();
        // SecureRandom is not seeded here, so the values differ from call to call and can't be
        // reproduced.
        Random random = new SecureRandom();
        Map<String, TemplateVariable> liveTextMap = current.getLiveText();
        if (liveTextMap != null) {
            for (String varId : liveTextMap.keySet()) {
                // counter starts at 1 for every variable, so the values built from it below use 1.
                int counter = 1;
                switch (liveTextMap.get(varId).getType()) {
                    case TEXT:
                    case STRING:
                    case INT:
                    case DOUBLE:
                    case BOOL_TEXT:
                    case CODE:
                    case BARCODE:
                    case CARD:
                    case TIME_LIMIT:
                    case TIME:
                        // nextInt(n) + 1 gives 1..n. That means 1 to 30 for ConditionTemplate and
                        // its subclasses and 1 to 99 for other templates; a draw of 29 on a
                        // condition template stores "30".
                        result.put(varId, "" + (random.nextInt(ConditionTemplate.class.isAssignableFrom(current.getClass()) ? 30 : 99) + 1));
                        break;
                    case PRODUCT_LIST:
                        // Only the randomly picked catalog name, one of the six in catalogNames,
                        // goes into the result; the catalog and its item are built around it.
                        Catalog catalog = Catalog.builder()
                                .id(String.valueOf(random.nextInt()))
                                .name(catalogNames.get(random.nextInt(catalogNames.size())))
                                .catalogId(random.nextInt())
                                .build();
                        catalog.setCatalogItems(asList(CatalogItem.builder()
                                .code("10" + counter)
                                .name("Milk " + counter)
                                .catalogId(catalog.getId())
                                .build()));
                        result.put(varId, catalog.getName());
                        break;
                    case CATALOG:
                        Catalog catalog1 = Catalog.builder()
                                .id(String.valueOf(random.nextInt()))
                                .name(catalogNames.get(random.nextInt(catalogNames.size())))
                                .catalogId(random.nextInt())
                                .build();
                        // counter++ yields the code "101" and then raises counter to 2, so the
                        // price becomes 10.2 + 2, about 12.2.
                        catalog1.setCatalogItems(asList(CatalogItem.builder()
                                .code("10" + counter++)
                                .name("Chips")
                                .price(10.2d + counter)
                                .catalogId(catalog1.getId())
                                .build()));
                        result.put(varId, catalog1.getName());
                        break;
                    case PRODUCT_GROUPS: {
                        Map<String, CampaignProductGroup> groupsNames = new HashMap<>();
                        // One random group from productGroups is stored under the key
                        // "group-code-311", because counter is 1, and its name is then wrapped in
                        // single quotes.
                        groupsNames.put("group-code-31" + counter, productGroups.get(random.nextInt(productGroups.size())));
                        if (!isEmpty(groupsNames)) {
                            groupsNames.values().forEach(e -> e.setName(StringUtils.wrap(e.getName(), "'")));
                            String groups = abbreviate(join(groupsNames.values()
                                    .stream()
                                    .map(CampaignProductGroup::getName)
                                    .collect(Collectors.toList()), ","), 33);
                            result.put(varId, groups);
                        }
                        break;
                    }
                    case CARD_GROUPS: {
                        Map<String, SimpleCardGroup> simpleCardGroups = new HashMap<>();
                        SimpleCardGroup simpleCardGroup = new SimpleCardGroup();
                        simpleCardGroup.setIdcardgroup(111 + counter);
                        simpleCardGroup.setName("I am card group " + counter);
                        simpleCardGroups.put(simpleCardGroup.getIdcardgroup().toString(), simpleCardGroup);
                        List<String> simpleCardGroupList = new ArrayList<>();
                        for (SimpleCardGroup group : simpleCardGroups.values()) {
                            simpleCardGroupList.add(group.getName());
                        }
                        simpleCardGroupList.forEach(e -> e = StringUtils.wrap(e, "\""));
                        String simpleCardGroupsStr = abbreviate(join(simpleCardGroupList, ","), 33);
                        result.put(varId, simpleCardGroupsStr);
                        break;
                    }
                    case CODES:
                    case CARDS:
                    case BARCODES:
                    case MULTI_STRING:
                        // Three draws with replacement, so repeats can occur, e.g.
                        // "'item2','item2','opt1'". At most 3 × 7 + 2 = 23 characters, so
                        // abbreviate never shortens it.
                        List<String> items1 = new ArrayList<>();
                        items1.add(campMultiItems.get(random.nextInt(campMultiItems.size())));
                        items1.add(campMultiItems.get(random.nextInt(campMultiItems.size())));
                        items1.add(campMultiItems.get(random.nextInt(campMultiItems.size())));
                        List<MultiItem> options1 = new ArrayList<>();
                        for (String item : items1) {
                            options1.add(new MultiItem(item));
                        }
                        options1.forEach(e -> e.setName(StringUtils.wrap(e.getName(), "'")));
                        String multiItems = abbreviate(join(options1
                                .stream()
                                .map(MultiItem::getName).collect(Collectors.toList()), ","), 33);
                        result.put(varId, multiItems);
                        break;
                    case PRODUCT_OPTIONS:
                        List<MultiItem> options2 = new ArrayList<>();
                        // A single option named "option1", since counter is 1.
                        options2.add(new MultiItem("option" + counter));
                        String productOptions = abbreviate(join(options2
                                .stream()
                                .map(MultiItem::getName).collect(Collectors.toList()), ","), 33);
                        result.put(varId, productOptions);
                        break;
                    case MULTI_TEXT:
                    case MULTI_INT:
                    case MULTI_DOUBLE:
                        // Same draws as the quoted case but unquoted, e.g. "opt3,item1,item1".
                        List<String> items = new ArrayList<>();
                        items.add(campMultiItems.get(random.nextInt(campMultiItems.size())));
                        items.add(campMultiItems.get(random.nextInt(campMultiItems.size())));
                        items.add(campMultiItems.get(random.nextInt(campMultiItems.size())));
                        List<MultiItem> options = new ArrayList<>();
                        for (String item : items) {
                            options.add(new MultiItem(item));
                        }
                        String multiItems1 = abbreviate(join(options
                                .stream()
                                .map(MultiItem::getName)
                                .collect(Collectors.toList()), ","), 33);
                        result.put(varId, multiItems1);
                        break;
                    case COUPON_GENERATION:
                        CouponSettings coupon = new CouponSettings();
                        // The random coupon name is the display value; the fixed number does not
                        // reach the result.
                        coupon.setName(coupons.get(random.nextInt(coupons.size())));
                        coupon.setNumber("123456789012");
                        result.put(varId, coupon.getName());
                        break;
                    case VALUT:
                        // The same fixed currency as in the parameter-driven fill.
                        Valut valut = new Valut();
                        valut.setCode(123);
                        valut.setName("Валюта");
                        valut.setChr("VT");
                        valut.setType("1");
                        result.put(varId, valut.getName());
                        break;
                    case STATIC_TEXT:
                        break;
                    case ACCUMULATION:
                        // Three fixed ranges: 0 to 100 at 10, 100 to 200 at 15, and 200 to 300 at
                        // 20. BigDecimal.valueOf(double) follows Double.toString, so they print as
                        // "0.0", "100.0", "10.0" and so on.
                        Accumulation accumulation = new Accumulation();
                        accumulation.setId("123");
                        accumulation.setDiscountRanges(Arrays.asList(
                                new Accumulation.DiscountRange(BigDecimal.valueOf(0.0), BigDecimal.valueOf(100.0), BigDecimal.valueOf(10.0))
                                , new Accumulation.DiscountRange(BigDecimal.valueOf(100.0), BigDecimal.valueOf(200.0), BigDecimal.valueOf(15.0))
                                , new Accumulation.DiscountRange(BigDecimal.valueOf(200.0), BigDecimal.valueOf(300.0), BigDecimal.valueOf(20.0))
                        ));
                        List<String> strings = new ArrayList<>();
                        if (accumulation.getDiscountRanges() != null) {
                            for (Accumulation.DiscountRange range : accumulation.getDiscountRanges()) {
                                strings.add(StringTools.getString(asList(range.getFrom().toString()
                                        , range.getTo() != null ? range.getTo().toString() : "не ограничено"
                                        , range.getValue().toString()), ","));
                            }
                        }
                        result.put(varId, StringTools.getString(strings, ",", "(", ")"));
                        break;
                    case LIFE_LIMIT:
                        // The same fixed limit as the parameter-driven fill, but its id is the
                        // LIFE_COUNTER variable name instead of a random UUID.
                        LifeLimit lifeLimit = new LifeLimit();
                        lifeLimit.setId(VariableID.LIFE_COUNTER.getName());
                        lifeLimit.setBeginIntervalCondition(BeginCondition.BEGIN_NEXT);
                        lifeLimit.setBeginIntervalValue(0);
                        lifeLimit.setBeginIntervalMetric(null);
                        lifeLimit.setBeginDateWithBeginNextMetric(IntervalMetric.MONTH);
                        lifeLimit.setBeginDateWithBeginCurrentMetric(null);
                        lifeLimit.setBeginDateCalculate(null);
                        lifeLimit.setEndIntervalCondition(EndCondition.THROUGH);
                        lifeLimit.setEndIntervalValue(1);
                        lifeLimit.setEndIntervalMetric(IntervalMetric.MONTH);
                        lifeLimit.setEndDateCalculate(null);
                        result.put(varId, LifeLimitUtils.getHumanizedDisplayValue(lifeLimit));
                        break;
                    default:
                        // An unlisted type fails here with an unchecked RuntimeException, not the
                        // ClientException thrown by the parameter-driven fill.
                        throw new RuntimeException("Unsupported variable type: " + liveTextMap.get(varId).getType());
                }
                counter++;
            }
        }
        return result;
    }
}
