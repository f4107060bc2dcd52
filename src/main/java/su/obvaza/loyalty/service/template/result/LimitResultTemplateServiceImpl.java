/*
 * Builds and holds an in-memory registry of seven result templates, keyed by template id, that cap
 * how much of a purchase or of selected positions can be paid with bonus points. init creates the
 * map and fills it through initBasic. initBasic configures each template on a
 * ResultTemplateBuilder and registers the result through addTemplate, which rejects duplicate ids.
 * The remaining methods read or change that one map: getTemplates filters it down to active
 * entries, while save and remove edit it in place. init has to run before any other method, since
 * the map field stays null until then.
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
import su.obvaza.loyalty.domain.template.ResultTemplate.ResultTemplateTag;
import su.obvaza.loyalty.domain.template.TemplateVariable;
import su.obvaza.loyalty.domain.template.VariableType;
import su.obvaza.loyalty.service.ResultTemplateService;

/**
 * Ограничения на оплату бонусами
 */
public class LimitResultTemplateServiceImpl implements ResultTemplateService {
    /**
     * Used only by addTemplate, to log both the stored and the incoming template before failing on
     * a duplicate id.
     */
    private static final Logger log = LoggerFactory.getLogger(LimitResultTemplateServiceImpl.class);

    /**
     * Registry keyed by ResultTemplate id. It stays null until init runs and is shared by every
     * read and write method below, so all of them see changes made through save and remove.
     */
    private Map<String, ResultTemplate> templates;

    /**
     * Must be called before any other method. A second call replaces the map with a fresh one,
     * which drops templates added through save and rebuilds only the seven built-in ones.
     */
    public void init() {
        templates = new HashMap<String, ResultTemplate>();
        // Runs after the map is created because addTemplate reads and writes it.
        initBasic();
    }

    /**
     * Each of the seven blocks follows the same order. It creates a builder with id, name and the
     * POSITION object type, optionally adds a condition, and sets an IMPACT result with a PERCENT
     * rate and the ${percentValue} expression. It then sets the description, declares variables,
     * composes the visible sentence from static text and live items, adds tags, and builds and
     * registers the template. The "except" variants reuse the matching inclusion condition with a
     * not prefix.
     */
    private void initBasic() {
        // процентное ограничение оплаты бонусом
        String templateName = "Процентное ограничение оплаты бонусами на все";
        // Template 102 adds no condition and declares only the percent variable, so nothing
        // restricts which positions it covers.
        ResultTemplateBuilder builder = ResultTemplateBuilder.getInstance("102", templateName, CampaignObjectType.POSITION).withActive(true);

        builder.withResultType(CampaignResult.ResultType.IMPACT)
                .withRateType(DiscountRate.RateType.PERCENT)
                .withExpression("${percentValue}");

        // описание
        StringBuilder description = new StringBuilder();
        // The description is HTML: <br/> starts a new line and <i> marks the example sentence.
        description.append("Процентное ограничение оплаты бонусами на всю покупку");
        description.append("<br/>Например");
        description.append("<br/><i>Оплатить бонусными баллами можно только 50% от стоимости покупки</i>");
        builder.withDescription(description.toString());

        // percentValue is a DOUBLE with a MAX rule of 100, so an entered 50 reads as 50% of the
        // cost. No lower bound is declared here.
        builder.addVariable("percentValue", new TemplateVariable(VariableType.DOUBLE), new TemplateVariable.Rule(TemplateVariable.RuleType.MAX, "100"));

        // Static text and live items are appended in reading order, so the entered percent ends up
        // between the first and second static parts, e.g. "... only 50 % of the purchase cost."
        builder.addStaticText("Оплатить бонусными баллами можно только");
        builder.addLiveTextItem("percentValue");
        builder.addStaticText("% от стоимости покупки.");
        builder.addTags(ResultTemplateTag.PERCENT);

        // A second template with id 102 would make addTemplate throw here.
        addTemplate(builder.build());

        // Процентное ограничение оплаты бонусами на товары из списка
        templateName = "Процентное ограничение оплаты бонусами на товары из списка";
        // Template 108 applies the cap only to positions that match the chosen catalog.
        builder = ResultTemplateBuilder.getInstance("108", templateName, CampaignObjectType.POSITION).withActive(true);
        // The first argument is the condition expression, with the ${productCatalog} placeholder
        // quoted as u'...' inside a list. The second is question-style text that uses the same
        // placeholder.
        builder.addCondition("cf.hasInventCatalogs([u'${productCatalog}'])", "товар входит в каталог: ${productCatalog} ?");
        builder.withResultType(CampaignResult.ResultType.IMPACT)
                .withRateType(DiscountRate.RateType.PERCENT)
                .withExpression("${percentValue}");

        // описание
        description = new StringBuilder();
        description.append("Процентное ограничение оплаты бонусами товаров из указанного списка");
        description.append("<br/>Например:");
        description.append("<br/><i>Товары из списка \"Канцелярия\" можно оплатить бонусными баллами только 30% от их стоимости</i>");
        builder.withDescription(description.toString());

        builder.addVariable("percentValue", new TemplateVariable(VariableType.DOUBLE), new TemplateVariable.Rule(TemplateVariable.RuleType.MAX, "100"));
        // productCatalog has no rule attached. The same name is used by the condition, the
        // question text and the live text item.
        builder.addVariable("productCatalog", new TemplateVariable(VariableType.PRODUCT_LIST));

        builder.addStaticText("Товары из списка");
        builder.addLiveTextItem("productCatalog");
        builder.addStaticText("можно оплатить бонусными баллами только");
        builder.addLiveTextItem("percentValue");
        builder.addStaticText("% от их стоимости");
        builder.addTags(ResultTemplateTag.PERCENT, ResultTemplateTag.PRODUCT_LIST);

        addTemplate(builder.build());

        // Процентное ограничение оплаты бонусами на товары кроме списка
        templateName = "Процентное ограничение оплаты бонусами на товары кроме списка";
        builder = ResultTemplateBuilder.getInstance("111", templateName, CampaignObjectType.POSITION).withActive(true);
        // Same expression as template 108, prefixed with not, so it selects positions outside the
        // catalog.
        builder.addCondition("not cf.hasInventCatalogs([u'${productCatalog}'])", "товар НЕ входит в каталог: ${productCatalog} ?");
        builder.withResultType(CampaignResult.ResultType.IMPACT)
                .withRateType(DiscountRate.RateType.PERCENT)
                .withExpression("${percentValue}");

        // описание
        description = new StringBuilder();
        description.append("Процентное ограничение оплаты бонусами всех товаров, кроме указанного списка. " +
                "Товары из списка нельзя оплачивать бонусными баллами.");
        description.append("<br/>Например:");
        description.append("<br/><i>Любые товары кроме списка 'Летняя распродажа' можно оплатить бонусными баллами в размере 50% от их стоимости</i>");
        description.append("<br/>В список товаров 'Летняя распродажа' входят: шорты, сандали, панамы");
        description.append("<br/>Пример чека:");
        // The <pre> block shows a sample receipt, where + marks positions the cap applies to and -
        // marks the excluded ones. The <br/> tags inside it break the lines.
        description.append("<pre>");
        description.append("1. Шорты     3шт   - <br/>");
        description.append("2. Футболка  4шт   + <br/>");
        description.append("3. Сандали   2шт   - <br/>");
        description.append("4. Кросовки  3шт   +");
        description.append("</pre>");
        description.append("Ограничение 50% будет только для 2-ой и 4-ой позиции чека, т.к. товары из 1-ой и 3-ей позиции входят в список 'Летняя распродажа'.");
        description.append(" На 1-ую и 3-ю позиции будет ограничение 0%, т.е. оплата бонусами этих позиций <i>запрещена</i>");
        builder.withDescription(description.toString());

        builder.addVariable("percentValue", new TemplateVariable(VariableType.DOUBLE), new TemplateVariable.Rule(TemplateVariable.RuleType.MAX, "100"));
        builder.addVariable("productCatalog", new TemplateVariable(VariableType.PRODUCT_LIST));

        builder.addStaticText("Любые товары кроме списка");
        builder.addLiveTextItem("productCatalog");
        builder.addStaticText("можно оплатить бонусными баллами в размере");
        builder.addLiveTextItem("percentValue");
        builder.addStaticText("% от их стоимости");
        builder.addTags(ResultTemplateTag.PERCENT, ResultTemplateTag.PRODUCT_LIST);

        addTemplate(builder.build());

        // процентное ограничение оплаты бонусом на товары из группы
        templateName = "Процентное ограничение оплаты бонусами на товары из группы";
        builder = ResultTemplateBuilder.getInstance("115", templateName, CampaignObjectType.POSITION).withActive(true);
        // The groups placeholder goes into the list without quotes, unlike the catalog placeholder
        // in templates 108 and 111.
        builder.addCondition("cf.hasInventGroup([${productGroups}])", "товар входит группу: ${productGroups} ?");
        builder.withResultType(CampaignResult.ResultType.IMPACT)
                .withRateType(DiscountRate.RateType.PERCENT)
                .withExpression("${percentValue}");

        // описание
        description = new StringBuilder();
        description.append("Процентное ограничение оплаты бонусами товаров из указанной группы");
        description.append("<br/>Например:");
        description.append("<br/><i>Товары из группы 'Быт. химия' можно оплатить бонусными баллами только 40% от их стоимости</i>");
        builder.withDescription(description.toString());

        builder.addVariable("percentValue", new TemplateVariable(VariableType.DOUBLE), new TemplateVariable.Rule(TemplateVariable.RuleType.MAX, "100"));
        builder.addVariable("productGroups", new TemplateVariable(VariableType.PRODUCT_GROUPS));

        builder.addStaticText("Товары из группы");
        builder.addLiveTextItem("productGroups");
        builder.addStaticText("можно оплатить бонусными баллами только");
        builder.addLiveTextItem("percentValue");
        builder.addStaticText("% от их стоимости");
        builder.addTags(ResultTemplateTag.PERCENT);
        builder.addTags(ResultTemplateTag.PRODUCT_GROUP);

        addTemplate(builder.build());

        // процентное ограничение оплаты бонусом на товары кроме группы
        templateName = "Процентное ограничение оплаты бонусами на товары кроме группы";
        builder = ResultTemplateBuilder.getInstance("118", templateName, CampaignObjectType.POSITION).withActive(true);
        // Negates the template 115 expression. Its description states that when several groups are
        // given, a product must belong to none of them.
        builder.addCondition("not cf.hasInventGroup([${productGroups}])", "товар НЕ входит группу: ${productGroups} ?");
        builder.withResultType(CampaignResult.ResultType.IMPACT)
                .withRateType(DiscountRate.RateType.PERCENT)
                .withExpression("${percentValue}");

        // описание
        description = new StringBuilder();
        description.append("Процентное ограничение оплаты бонусами всех товаров, кроме указанной группы товаров.");
        description.append(" Товары из указанной группы нельзя оплачивать бонусными баллами.");
        // Worked example from this text: with a 50% cap, positions 2 and 4 get 50% while positions
        // 1 and 3, which are in the group, get 0%.
        description.append(" Если указано несколько групп, то товар должен не входить ни в одну из них.");
        description.append("<br/>Например:");
        description.append("<br/><i>Любые товары кроме группы 'Без боннусов' можно оплатить бонусными баллами в размере 50% от их стоимости</i>");
        description.append("<br/>В группу товаров 'Без боннусов' входят: ручки, тетради, пластелин");
        description.append("<br/>Пример чека:");
        description.append("<pre>");
        description.append("1. ручка      3шт   - <br/>");
        description.append("2. линейка    4шт   + <br/>");
        description.append("3. тетрадь    2шт   - <br/>");
        description.append("4. ежедневник 1шт   +");
        description.append("</pre>");
        description.append("Ограничение 50% будет только для 2-ой и 4-ой позиции чека, т.к. товары из 1-ой и 3-ей позиции входят группу товаров 'Без боннусов'.");
        description.append(" На 1-ую и 3-ю позиции будет ограничение 0%, т.е. оплата бонусами этих позиций <i>запрещена</i>");
        builder.withDescription(description.toString());

        builder.addVariable("percentValue", new TemplateVariable(VariableType.DOUBLE), new TemplateVariable.Rule(TemplateVariable.RuleType.MAX, "100"));
        builder.addVariable("productGroups", new TemplateVariable(VariableType.PRODUCT_GROUPS));

        builder.addStaticText("Любые товары кроме группы");
        builder.addLiveTextItem("productGroups");
        builder.addStaticText("можно оплатить бонусными баллами только");
        builder.addLiveTextItem("percentValue");
        builder.addStaticText("% от их стоимости");
        builder.addTags(ResultTemplateTag.PERCENT);
        builder.addTags(ResultTemplateTag.PRODUCT_GROUP);

        addTemplate(builder.build());

        // процентное ограничение оплаты бонусами на товары с признаком
        templateName = "Процентное ограничение оплаты бонусами на товары с признаком";
        builder = ResultTemplateBuilder.getInstance("122", templateName, CampaignObjectType.POSITION).withActive(true);
        // Called with the expression only; no question text is passed, unlike the other
        // conditional templates.
        builder.addCondition("cf.hasInventOptions([${productOptions}])");
        builder.withResultType(CampaignResult.ResultType.IMPACT)
                .withRateType(DiscountRate.RateType.PERCENT)
                .withExpression("${percentValue}");

        // описание
        description = new StringBuilder();
        description.append("Процентное ограничение оплаты бонусами товаров с указанным признаком");
        description.append("<br/>Например:");
        description.append("<br/><i>Товары с признаком 'Быт. химия' можно оплатить бонусными баллами только 40% от их стоимости</i>");
        builder.withDescription(description.toString());

        builder.addVariable("percentValue", new TemplateVariable(VariableType.DOUBLE), new TemplateVariable.Rule(TemplateVariable.RuleType.MAX, "100"));
        // Unlike the other variables, this one is created with a second text argument next to its
        // type.
        builder.addVariable("productOptions", new TemplateVariable(VariableType.PRODUCT_OPTIONS, "выберите признаки..."));

        builder.addStaticText("Товары с признаком");
        builder.addLiveTextItem("productOptions");
        builder.addStaticText("можно оплатить бонусными баллами только");
        builder.addLiveTextItem("percentValue");
        builder.addStaticText("% от их стоимости");
        builder.addTags(ResultTemplateTag.PERCENT);
        builder.addTags(ResultTemplateTag.PRODUCT_OPTION);

        addTemplate(builder.build());

        // процентное ограничение оплаты бонусом на товары кроме указанного признака
        templateName = "Процентное ограничение оплаты бонусами на товары кроме указанного признака";
        builder = ResultTemplateBuilder.getInstance("125", templateName, CampaignObjectType.POSITION).withActive(true);
        // Negates the template 122 expression. Its description states that when several options
        // are given, a product must carry none of them.
        builder.addCondition("not cf.hasInventOptions([${productOptions}])", "у товара НЕ указаны признаки: ${productOptions} ?");
        builder.withResultType(CampaignResult.ResultType.IMPACT)
                .withRateType(DiscountRate.RateType.PERCENT)
                .withExpression("${percentValue}");

        // описание
        description = new StringBuilder();
        description.append("Процентное ограничение оплаты бонусами всех товаров, кроме тех, у которых указан признак.");
        description.append(" Товары с указанным признаком нельзя оплачивать бонусными баллами.");
        description.append(" Если указано несколько признаков, то товар должен не содержать ни один из них.");
        description.append("<br/>Например:");
        description.append("<br/><i>Любые товары кроме тех, что с признаком 'Без боннусов' можно оплатить бонусными баллами в размере 50% от их стоимости</i>");
        description.append("<br/>Признак 'Без боннусов' содержится в товарах: ручки, тетради, пластелин");
        description.append("<br/>Пример чека:");
        description.append("<pre>");
        description.append("1. ручка      3шт   - <br/>");
        description.append("2. линейка    4шт   + <br/>");
        description.append("3. тетрадь    2шт   - <br/>");
        description.append("4. ежедневник 1шт   +");
        description.append("</pre>");
        description.append("Ограничение 50% будет только для 2-ой и 4-ой позиции чека, т.к. товары из 1-ой и 3-ей содержат признак 'Без боннусов'.");
        description.append(" На 1-ую и 3-ю позиции будет ограничение 0%, т.е. оплата бонусами этих позиций <i>запрещена</i>");
        builder.withDescription(description.toString());

        builder.addVariable("percentValue", new TemplateVariable(VariableType.DOUBLE), new TemplateVariable.Rule(TemplateVariable.RuleType.MAX, "100"));
        builder.addVariable("productOptions", new TemplateVariable(VariableType.PRODUCT_OPTIONS, "выберите признаки..."));

        builder.addStaticText("Любые товары кроме тех, что с признаком");
        builder.addLiveTextItem("productOptions");
        builder.addStaticText("можно оплатить бонусными баллами только");
        builder.addLiveTextItem("percentValue");
        builder.addStaticText("% от их стоимости");
        builder.addTags(ResultTemplateTag.PERCENT);
        builder.addTags(ResultTemplateTag.PRODUCT_OPTION);

        // Last of the seven registrations; initBasic ends after this with ids 102, 108, 111, 115,
        // 118, 122 and 125 in the map.
        addTemplate(builder.build());
    }

    @Override
    public Map<String, ResultTemplate> getTemplates() {
        // A new map is built on every call, so changes to the returned map never reach the
        // registry.
        HashMap<String, ResultTemplate> activeTemplates = new HashMap<String, ResultTemplate>();
        for (ResultTemplate template : templates.values()) {
            // All seven built-in templates are created with withActive(true), so an entry fails
            // this check only if it came through save with isActive false.
            if (template.isActive()) {
                activeTemplates.put(template.getId(), template);
            }
        }
        return activeTemplates;
    }

    @Override
    public Map<String, ResultTemplate> getAllTemplates() {
        // Returns the registry map itself: inactive templates are included, and changes made
        // through the returned map are seen by every other method.
        return templates;
    }

    @Override
    public ResultTemplate getTemplate(String id) {
        // Lookup by id; an unknown id yields null, as HashMap.get does.
        return templates.get(id);
    }

    @Override
    public ResultTemplate save(ResultTemplate template) {
        // Inserts or replaces the entry under the template's id without the duplicate check that
        // addTemplate does. The return value is what HashMap.put gives back: the template
        // previously stored under that id, or null.
        return templates.put(template.getId(), template);
    }

    @Override
    public void remove(ResultTemplate template) {
        // Removal goes by id only, so any template object with the same id removes the stored
        // entry; an id that is absent leaves the map unchanged.
        templates.remove(template.getId());
    }

    @Override
    public Map<String, ResultTemplate> getCompositeTemplates() {
        // A new empty map on each call, so this service supplies no composite templates.
        return new HashMap<String, ResultTemplate>();
    }

    private void addTemplate(ResultTemplate template) {
        // A duplicate id is fatal while initBasic runs. Both templates are logged, then the
        // RuntimeException leaves init with the map holding only the templates registered before
        // the clash.
        if (!templates.keySet().contains(template.getId())) {
            templates.put(template.getId(), template);
        } else {
            log.error("Duplicate result template old: {}", templates.get(template.getId()));
            log.error("Duplicate result template new: {}", template);
            throw new RuntimeException("Duplicate result template ids");
        }
    }

    @Override
    public String getMaxId() {
        return null;
    }
}
