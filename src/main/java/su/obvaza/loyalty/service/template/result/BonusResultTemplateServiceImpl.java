/*
 * Builds an in-memory catalogue of bonus-point result templates and serves it through the
 * ResultTemplateService lookups. init creates the map and runs initBasic, which constructs each
 * template with ResultTemplateBuilder and registers it through addTemplate, which rejects a
 * repeated id. Each template carries an id, object type, optional condition, an expression with
 * ${...} placeholders, variables, a display phrase and tags. The templates map is the only shared
 * state: getTemplates and getCompositeTemplates return filtered copies of it, while
 * getAllTemplates, getTemplate, save and remove work on it directly. init must run before any
 * other method, because the map is only created there.
 */
package su.obvaza.loyalty.service.template.result;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import su.obvaza.loyalty.domain.CampaignObjectType;
import su.obvaza.loyalty.domain.CampaignResult;
import su.obvaza.loyalty.domain.DiscountRate;
import su.obvaza.loyalty.domain.template.ResultTemplate;
import su.obvaza.loyalty.domain.template.TemplateVariable;
import su.obvaza.loyalty.domain.template.VariableType;
import su.obvaza.loyalty.service.ResultTemplateService;

public class BonusResultTemplateServiceImpl implements ResultTemplateService {
    private static final Logger log = LoggerFactory.getLogger(BonusResultTemplateServiceImpl.class);
    /**
     * Keyed by template id and null until init runs. Templates added by initBasic and by save live
     * in the same map, so a later init call discards anything saved and rebuilds only the built-in
     * set.
     */
    private Map<String, ResultTemplate> templates;

    /**
     * Creates a new map before filling it, so calling init again does not trip the duplicate-id
     * check in addTemplate on the built-in ids.
     */
    public void init() {
        templates = new HashMap<String, ResultTemplate>();
        initBasic();
    }

    /**
     * Every block follows the same order: getInstance with id, display name and object type, an
     * optional condition, result and rate type, expression, HTML description, variables, display
     * phrase, tags, then addTemplate. The three locals are reused across blocks, so each block
     * must assign a fresh builder and a fresh StringBuilder before using them, or text and
     * variables from the previous template would carry over.
     */
    private void initBasic() {
        String templateName;
        ResultTemplateBuilder builder;
        StringBuilder description;

        templateName = "Процентный бонус на всю покупку";
        // The POSITION templates in this method read per-line values through object['price'] and
        // object['cquant'], while the two CHECK templates (104 and 157) use no object fields in
        // their expressions.
        builder = ResultTemplateBuilder.getInstance("101", templateName, CampaignObjectType.POSITION)
                .withActive(true);
        builder.withResultType(CampaignResult.ResultType.IMPACT).withRateType(DiscountRate.RateType.SUM);
        // Rounds the per-unit bonus first and multiplies by quantity afterwards. With percentValue
        // 50 and price 100 the inner term is 50/100.0 * 100 = 50.0 plus ${riseRoundValue}. That
        // sum is rounded to ${roundValue} places and then multiplied by cquant, so 2 units give
        // twice the rounded per-unit value, as on the first line of the sample receipt.
        builder.withExpression(
                "round(${percentValue}/100.0 * object['price'] + ${riseRoundValue}, ${roundValue}) * object['cquant']");
        // The description is an HTML fragment: <br/> separates lines and <i> marks the sample
        // display phrase. The sample receipt applies 50% to each line, and 50 + 35 + 25 = 110
        // points for the 220 total.
        description = new StringBuilder();
        description.append("На каждую позицию будут начислены бонусные баллы в размере указанного процента от стоимости позиции.");
        description.append(" Процент от суммы чека в общем случае равен сумме процентов от стоимости каждой позиции.");
        description.append(" В данном шаблоне используется процент от каждой позиции умышлено, чтобы конкурировать с другими акциями за выгодность бонуса (максимум по позициям)");
        description.append("<br/>Размер бонусных баллов для каждой позиции округляется до знака после запятой, указанного в настройках.");
        description.append("<br/>Например, если округление указано до 1-го знака после запятой, а результат:");
        description.append("<br/><i>На карту покупателя будут начислены бонусные баллы в размере 50% от суммы покупки</i>");
        description.append("<br/>и следующий чек:");
        // The <pre> block keeps the sample receipt's columns aligned; lines inside it are still
        // split with <br/>.
        description.append("<pre>");
        description.append("Масло   2шт   100р.  50 баллов");
        description.append("<br/>Кефир   3шт   70р.   35 баллов");
        description.append("<br/>Молоко  5шт   50р.   25 баллов");
        description.append("<br/>Итого:        220р.  110 баллов");
        description.append("</pre>");
        description.append("Итоговаря сумма чека 220 руб., значит будет начислено 110 бонусных баллов.");
        builder.withDescription(description.toString());
        // The MAX rule, given as the string "100", caps the percentage. The same cap is used by
        // every percentage template except 157.
        builder.addVariable("percentValue", new TemplateVariable(VariableType.DOUBLE),
                new TemplateVariable.Rule(TemplateVariable.RuleType.MAX, "100"));
        // Static text and live items are added in the reading order of the displayed phrase. Each
        // live item names a variable declared above with addVariable.
        builder.addStaticText("На карту покупателя будут начислены бонусные баллы в размере");
        builder.addLiveTextItem("percentValue");
        builder.addStaticText("% от суммы покупки");
        // Tags are added one per call here; 157 passes two tags in a single call.
        builder.addTags(ResultTemplate.ResultTemplateTag.PERCENT);
        addTemplate(builder.build());


        templateName = "Фиксированные бонусы на всю покупку";
        // A CHECK template whose expression is just ${fixedValue}. The bonus therefore does not
        // depend on price, quantity or receipt size, and neither rounding placeholder appears in
        // it.
        builder = ResultTemplateBuilder.getInstance("104", templateName, CampaignObjectType.CHECK)
                .withActive(true);
        builder.withResultType(CampaignResult.ResultType.IMPACT).withRateType(DiscountRate.RateType.SUM)
                .withExpression("${fixedValue}");
        description = new StringBuilder();
        description.append("На всю покупку будет начислено указанное количество бонусных баллов.");
        description.append(" Размер и сумма чека не имеют значения: в любом случае будет начисляться фиксированное количество баллов.");
        description.append("<br/>Например:");
        description.append("<br/><i>На карту покупателя будет начислено 20 бонусных баллов</i>");
        builder.withDescription(description.toString());
        builder.addVariable("fixedValue", new TemplateVariable(VariableType.DOUBLE));
        builder.addStaticText("На карту покупателя будет начислено");
        builder.addLiveTextItem("fixedValue");
        builder.addStaticText("бонусных баллов");
        builder.addTags(ResultTemplate.ResultTemplateTag.SPECIFIED);
        addTemplate(builder.build());


        templateName = "Процентный бонус на товары из списка";
        builder = ResultTemplateBuilder.getInstance("107", templateName, CampaignObjectType.POSITION)
                .withActive(true);
        // Passes the chosen productCatalog value to cf.hasInventCatalogs inside a quoted u'...'
        // list element. The group and option conditions below insert their variable without
        // quotes.
        builder.addCondition("cf.hasInventCatalogs([u'${productCatalog}'])");
        builder.withResultType(CampaignResult.ResultType.IMPACT).withRateType(DiscountRate.RateType.SUM);
        builder.withExpression(
                "round(${percentValue}/100.0 * object['price'] + ${riseRoundValue}, ${roundValue}) * object['cquant']");
        description = new StringBuilder();
        description.append("На все товары из указанного списка будут начислены бонусные баллы в размере указанного процента от стоимости позиции.");
        description.append("<br/>Размер бонусных баллов для каждой позиции округляется до знака после запятой, указанного в настройках.");
        description.append("<br/>Например:");
        description.append("<br/><i>На карту покупателя будут начислены бонусные баллы в размере 5% от стоимости товаров из списка \"Канцелярия\"</i>");
        description.append("<br/>В список 'Канцелярия' входит два товара 222 и 333");
        description.append("<br/>Пример чека:<pre>");
        description.append("1  111  -");
        description.append("<br/>2  222  5%");
        description.append("<br/>3  333  5%");
        description.append("<br/>4  444  -");
        description.append("</pre>");
        builder.withDescription(description.toString());
        builder.addVariable("percentValue", new TemplateVariable(VariableType.DOUBLE),
                new TemplateVariable.Rule(TemplateVariable.RuleType.MAX, "100"));
        // A PRODUCT_LIST variable with no rule; its value fills both the condition and the live
        // text item at the end of the phrase.
        builder.addVariable("productCatalog", new TemplateVariable(VariableType.PRODUCT_LIST));
        builder.addStaticText("На карту покупателя будут начислены бонусные баллы в размере");
        builder.addLiveTextItem("percentValue");
        builder.addStaticText("% от стоимости товаров из списка");
        builder.addLiveTextItem("productCatalog");
        builder.addTags(ResultTemplate.ResultTemplateTag.PERCENT);
        builder.addTags(ResultTemplate.ResultTemplateTag.PRODUCT_LIST);
        addTemplate(builder.build());


        templateName = "Фиксированные бонусы на товары из списка";
        builder = ResultTemplateBuilder.getInstance("110", templateName, CampaignObjectType.POSITION)
                .withActive(true);
        builder.addCondition("cf.hasInventCatalogs([u'${productCatalog}'])");
        builder.withResultType(CampaignResult.ResultType.IMPACT).withRateType(DiscountRate.RateType.SUM);
        // Multiplies before rounding, unlike the percentage templates. With fixedValue 20 and
        // cquant 2 the term is 40 plus ${riseRoundValue}, rounded once to ${roundValue} places,
        // which matches the 40-point line for item 333 in the description.
        builder.withExpression("round(${fixedValue} * object['cquant'] + ${riseRoundValue}, ${roundValue})");
        description = new StringBuilder();
        description.append("За каждый товар из указанного списка будет начислен указанное количество бонусных баллов");
        description.append("<br/>Размер бонусных баллов для каждой позиции округляется до знака после запятой, указанного в настройках.");
        description.append("<br/>Например:");
        description.append("<br/><i>На карту покупателя будут начислены бонусные баллы в размере 20 за каждый товар из списка \"Канцелярия\"</i>");
        description.append("<br/>В список 'Канцелярия' входит два товара 222 и 333");
        description.append("<br/>Пример чека:<pre>");
        description.append("1  111  2шт  -");
        description.append("<br/>2  222  1шт  20б");
        description.append("<br/>3  333  2шт  40б");
        description.append("<br/>4  444  3шт  -");
        description.append("</pre>");
        builder.withDescription(description.toString());
        builder.addVariable("fixedValue", new TemplateVariable(VariableType.DOUBLE));
        builder.addVariable("productCatalog", new TemplateVariable(VariableType.PRODUCT_LIST));
        builder.addStaticText("На карту покупателя будут начислены бонусные баллы в размере");
        builder.addLiveTextItem("fixedValue");
        builder.addStaticText("за каждый товар из списка");
        builder.addLiveTextItem("productCatalog");
        builder.addTags(ResultTemplate.ResultTemplateTag.SPECIFIED);
        builder.addTags(ResultTemplate.ResultTemplateTag.PRODUCT_LIST);
        addTemplate(builder.build());


        templateName = "Процентный бонус на товары из группы";
        builder = ResultTemplateBuilder.getInstance("114", templateName, CampaignObjectType.POSITION)
                .withActive(true);
        // Inserts ${productGroups} unquoted inside the list literal given to cf.hasInventGroup, so
        // the substituted value must already be in a form that list accepts.
        builder.addCondition("cf.hasInventGroup([${productGroups}])");
        builder.withResultType(CampaignResult.ResultType.IMPACT).withRateType(DiscountRate.RateType.SUM);
        builder.withExpression(
                "round(${percentValue}/100.0 * object['price'] + ${riseRoundValue}, ${roundValue}) * object['cquant']");
        description = new StringBuilder();
        description.append("На все товары из указанной группы будут начислены бонусные баллы в размере указанного процента от стоимости позиции.");
        description.append("<br/>Размер бонусных баллов для каждой позиции округляется до знака после запятой, указанного в настройках.");
        description.append("<br/>Например:");
        description.append("<br/><i>На карту покупателя будут начислены бонусные баллы в размере 3% от стоимости товаров из группы 'Быт. химия'</i>");
        description.append("<br/>В группу 'Быт. химия' входит два товара 222 и 333");
        description.append("<br/>Пример чека:<pre>");
        description.append("1  111  -");
        description.append("<br/>2  222  3%");
        description.append("<br/>3  333  3%");
        description.append("<br/>4  444  -");
        description.append("</pre>");
        builder.withDescription(description.toString());
        builder.addVariable("percentValue", new TemplateVariable(VariableType.DOUBLE),
                new TemplateVariable.Rule(TemplateVariable.RuleType.MAX, "100"));
        // PRODUCT_GROUPS differs from the PRODUCT_LIST type used by the catalogue templates; the
        // variable name must match the ${productGroups} placeholder in the condition.
        builder.addVariable("productGroups", new TemplateVariable(VariableType.PRODUCT_GROUPS));
        builder.addStaticText("На карту покупателя будут начислены бонусные баллы в размере");
        builder.addLiveTextItem("percentValue");
        builder.addStaticText("% от стоимости товаров из группы");
        builder.addLiveTextItem("productGroups");
        builder.addTags(ResultTemplate.ResultTemplateTag.PERCENT);
        builder.addTags(ResultTemplate.ResultTemplateTag.PRODUCT_GROUP);
        addTemplate(builder.build());


        templateName = "Фиксированные бонусы на товары из группы";
        builder = ResultTemplateBuilder.getInstance("117", templateName, CampaignObjectType.POSITION)
                .withActive(true);
        builder.addCondition("cf.hasInventGroup([${productGroups}])");
        builder.withResultType(CampaignResult.ResultType.IMPACT).withRateType(DiscountRate.RateType.SUM);
        // Same per-line formula as template 110: fixedValue 15 and cquant 2 give 30 plus
        // ${riseRoundValue} before one rounding, as on the 30-point line in the description.
        builder.withExpression("round(${fixedValue} * object['cquant'] + ${riseRoundValue}, ${roundValue})");
        description = new StringBuilder();
        description.append("За каждый товар из указанной группы будет начислен указанное количество бонусных баллов");
        description.append("<br/>Размер бонусных баллов для каждой позиции округляется до знака после запятой, указанного в настройках.");
        description.append("<br/>Например:");
        description.append("<br/><i>На карту покупателя будут начислены бонусные баллы в размере 15 за каждый товар из списка 'Быт. химия'</i>");
        description.append("<br/>В группе 'Быт. химия' входит два товара 222 и 333");
        description.append("<br/>Пример чека:<pre>");
        description.append("1  111  2шт  -");
        description.append("<br/>2  222  1шт  15б");
        description.append("<br/>3  333  2шт  30б");
        description.append("<br/>4  444  3шт  -");
        description.append("</pre>");
        builder.withDescription(description.toString());
        builder.addVariable("fixedValue", new TemplateVariable(VariableType.DOUBLE));
        builder.addVariable("productGroups", new TemplateVariable(VariableType.PRODUCT_GROUPS));
        builder.addStaticText("На карту покупателя будут начислены бонусные баллы в размере");
        builder.addLiveTextItem("fixedValue");
        builder.addStaticText("за каждый товар из группы");
        builder.addLiveTextItem("productGroups");
        builder.addTags(ResultTemplate.ResultTemplateTag.SPECIFIED);
        builder.addTags(ResultTemplate.ResultTemplateTag.PRODUCT_GROUP);
        addTemplate(builder.build());



        templateName = "Процентный бонус на товары с признаком";
        builder = ResultTemplateBuilder.getInstance("121", templateName, CampaignObjectType.POSITION)
                .withActive(true);
        // Inserts ${productOptions} unquoted into cf.hasInventOptions; the description states that
        // a product matches if it has at least one of the chosen options.
        builder.addCondition("cf.hasInventOptions([${productOptions}])");
        builder.withResultType(CampaignResult.ResultType.IMPACT).withRateType(DiscountRate.RateType.SUM);
        builder.withExpression(
                "round(${percentValue}/100.0 * object['price'] + ${riseRoundValue}, ${roundValue}) * object['cquant']");
        description = new StringBuilder();
        description.append("На каждую позицию, в которой у товара указан заданный признак, будут начислены бонусные баллы");
        description.append(" в размере указанного процента от стоимости позиции.");
        description.append("<br/>Если указано несколько признаков, то достаточно наличия в товаре хотя бы одного из них.");
        description.append("<br/>Размер бонусных баллов для каждой позиции округляется до знака после запятой, указанного в настройках.");
        description.append("<br/>Например:");
        description.append("<br/><i>На карту покупателя будут начислены бонусные баллы в размере 7% от стоимости товаров с признаком \"podarok, sale\"</i>");
        description.append("<br/>Пример чека(в скобках признаки у товара):<pre>");
        description.append("1 111(podarok)              7%");
        description.append("<br/>2 222(sale,summer)          7%");
        description.append("<br/>3 333(podarok,sale,summer)  7%");
        description.append("<br/>4 444                       -");
        description.append("</pre>");
        builder.withDescription(description.toString());
        builder.addVariable("percentValue", new TemplateVariable(VariableType.DOUBLE),
                new TemplateVariable.Rule(TemplateVariable.RuleType.MAX, "100"));
        // This variable gets an extra constructor argument, a prompt text for choosing options.
        // The fixed-bonus option template below creates its variable without one.
        builder.addVariable("productOptions", new TemplateVariable(VariableType.PRODUCT_OPTIONS, "выберите признаки..."));
        builder.addStaticText("На карту покупателя будут начислены бонусные баллы в размере");
        builder.addLiveTextItem("percentValue");
        builder.addStaticText("% от стоимости товаров с признаком");
        builder.addLiveTextItem("productOptions");
        builder.addTags(ResultTemplate.ResultTemplateTag.PERCENT);
        builder.addTags(ResultTemplate.ResultTemplateTag.PRODUCT_OPTION);
        addTemplate(builder.build());



        templateName = "Фиксированные бонусы на товары с признаком";
        builder = ResultTemplateBuilder.getInstance("124", templateName, CampaignObjectType.POSITION)
                .withActive(true);
        builder.addCondition("cf.hasInventOptions([${productOptions}])");
        builder.withResultType(CampaignResult.ResultType.IMPACT).withRateType(DiscountRate.RateType.SUM);
        // Quantity-times-fixed formula rounded once: 20 points with cquant 2 give 40 plus
        // ${riseRoundValue}, matching the 222 line of the sample receipt.
        builder.withExpression("round(${fixedValue} * object['cquant'] + ${riseRoundValue}, ${roundValue})");
        description = new StringBuilder();
        description.append("За каждый товар в чеке, у которого присутствует заданный признак будет начислено указанное количество баллов");
        description.append("<br/>Если указано несколько признаков, то достаточно наличия в товаре хотя бы одного из них.");
        description.append("<br/>Например:");
        description.append("<br/><i>На карту покупателя будет начислено 20 бонусных баллов за каждый товар с признаком \"deal\"</i>");
        description.append("<br/>Пример чека:<pre>");
        description.append("333              1 шт   -");
        description.append("<br/>111(sale,deal)   1 шт   20 б.");
        description.append("<br/>222(deal)        2 шт   40 б.");
        description.append("</pre>");
        description.append("За 1 шт товара 111 будет начислено 20 баллов и за 2 шт товара 222 будет начислено 40 баллов.");
        builder.withDescription(description.toString());
        builder.addVariable("fixedValue", new TemplateVariable(VariableType.DOUBLE));
        builder.addVariable("productOptions", new TemplateVariable(VariableType.PRODUCT_OPTIONS));
        builder.addStaticText("На карту покупателя будет начислено");
        builder.addLiveTextItem("fixedValue");
        builder.addStaticText("бонусных баллов за каждый товар с признаком");
        builder.addLiveTextItem("productOptions");
        builder.addTags(ResultTemplate.ResultTemplateTag.SPECIFIED);
        builder.addTags(ResultTemplate.ResultTemplateTag.PRODUCT_OPTION);
        addTemplate(builder.build());


        templateName = "При оплате валютой N начислять X% баллов от суммы оплаты";
        builder = ResultTemplateBuilder.getInstance("157", templateName, CampaignObjectType.CHECK)
                .withActive(true);
        // Compares the currency code at check['paymentdata']['valut']['code'] with the chosen
        // ${valut}; the placeholder is inserted unquoted.
        builder.addCondition("check['paymentdata']['valut']['code'] == ${valut}");
        builder.withResultType(CampaignResult.ResultType.IMPACT).withRateType(DiscountRate.RateType.SUM)
                .withExpression("check['paymentdata']['amount'] * ${percentValue} * 0.01");
        description = new StringBuilder();
        description.append("<br/>");
        description.append("<i>На всю покупку будут начислены бонусные баллы в размере X% от итоговой суммы оплаты валютой N</i>");
        description.append("<br/><br/>Например:");
        description.append("<br/><i>На всю покупку будут начислены бонусные баллы в размере 10% от итоговой суммы оплаты валютой СБП.<i>");
        description.append("<br/>Сумма чека составляет 1020 рублей, после применения всех скидок (в том числе оплата бонусами) сумма чека составила 1000 рублей.");
        description.append("<br/>Клиент разбил сумму на две оплаты: СБП - 100 рублей, наличными - 900 рублей.");
        description.append("<br/>В результате клиенту будет начислено 10 бонусов.");
        builder.withDescription(description.toString());
        // This overload of addVariable also passes a label string for the variable, placed between
        // the variable and any rule.
        builder.addVariable("valut", new TemplateVariable(VariableType.VALUT), "Валюта");
        // The MAX rule is "9999999" rather than "100", so this template accepts percentages above
        // 100, unlike the other percentage templates.
        builder.addVariable("percentValue", new TemplateVariable(VariableType.DOUBLE), "Размер бонусов в процентах",
                new TemplateVariable.Rule(TemplateVariable.RuleType.MAX, "9999999"));
        builder.addStaticText("При оплате валютой ");
        builder.addLiveTextItem("valut");
        builder.addStaticText("будет начислено");
        builder.addLiveTextItem("percentValue");
        builder.addStaticText("% от суммы оплаты этой валютой");
        // Both tags go in one call here, while the other blocks call addTags once per tag.
        builder.addTags(ResultTemplate.ResultTemplateTag.SUMM, ResultTemplate.ResultTemplateTag.VALUT);
        addTemplate(builder.build());
    }


    /**
     * Builds a new map on each call holding only entries whose isActive() is true. Every built-in
     * template is set withActive(true), so only templates stored through save can be left out.
     * Changing the returned map does not change the service's state.
     */
    @Override
    public Map<String, ResultTemplate> getTemplates() {
        HashMap<String, ResultTemplate> activeTemplates = new HashMap<String, ResultTemplate>();
        for (ResultTemplate template : templates.values()) {
            if (template.isActive()) {
                activeTemplates.put(template.getId(), template);
            }
        }
        return activeTemplates;
    }

    /**
     * Returns the live map itself, inactive entries included. Writes through it change what
     * getTemplate and the filtered views see, and they bypass the duplicate-id check in
     * addTemplate.
     */
    @Override
    public Map<String, ResultTemplate> getAllTemplates() {
        return templates;
    }

    /**
     * HashMap.get, so an unknown id yields null rather than an exception.
     */
    @Override
    public ResultTemplate getTemplate(String id) {
        return templates.get(id);
    }

    /**
     * Inserts or replaces by id without the duplicate check used during init. The value returned
     * is the template previously stored under that id, or null if there was none, not the argument
     * just saved.
     */
    @Override
    public ResultTemplate save(ResultTemplate template) {
        return templates.put(template.getId(), template);
    }

    /**
     * Removal goes by id alone: any template object with the same id removes the stored entry, and
     * an id not in the map is ignored.
     */
    @Override
    public void remove(ResultTemplate template) {
        templates.remove(template.getId());
    }

    /**
     * Called only from initBasic. On a repeated id it logs both the stored and the new template
     * and throws, which stops init partway and leaves the map holding the templates registered
     * before the duplicate.
     */
    private void addTemplate(ResultTemplate template) {
        if (!templates.keySet().contains(template.getId()))
            templates.put(template.getId(), template);
        else {
            log.error("Duplicate result template old: {}", templates.get(template.getId()));
            log.error("Duplicate result template new: {}", template);
            throw new RuntimeException("Duplicate result template ids");
        }
    }

    /**
     * Always answers null; this service supplies no id value through this method.
     */
    @Override
    public String getMaxId() {
        return null;
    }

    /**
     * Applies the same copying filter as getTemplates and additionally drops templates whose
     * result type is KIT_OBJECT. Every built-in template uses IMPACT, so for the initial set both
     * methods return the same entries; they can only differ for templates added through save.
     */
    @Override
    public Map<String, ResultTemplate> getCompositeTemplates() {
        HashMap<String, ResultTemplate> compositeTemplates = new HashMap<String, ResultTemplate>();
        for (ResultTemplate template : templates.values()) {
            if (template.isActive() && template.getResultType() != CampaignResult.ResultType.KIT_OBJECT) {
                compositeTemplates.put(template.getId(), template);
            }
        }
        return compositeTemplates;
    }

}
