/*
 * Builds a fixed, in-memory set of four coupon result templates at startup and serves them through
 * the ResultTemplateService operations. init fills the templates map through
 * ResultTemplateBuilder, one builder per template, and addTemplate rejects a repeated id, which
 * stops initialization. Every template here targets CampaignObjectType.CHECK and yields a COUPON
 * result whose number is the ${couponNumber} placeholder. Each ${name} placeholder in a condition
 * or coupon number is paired with a variable added under the same name. The getters, save and
 * remove all work on that one map, so init must run before them.
 */
package su.obvaza.loyalty.service.template.result;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import su.obvaza.loyalty.domain.CampaignObjectType;
import su.obvaza.loyalty.domain.CampaignResult;
import su.obvaza.loyalty.domain.template.ResultTemplate;
import su.obvaza.loyalty.domain.template.TemplateVariable;
import su.obvaza.loyalty.domain.template.VariableType;
import su.obvaza.loyalty.service.ResultTemplateService;

public class CouponGenResultTemplateServiceImpl implements ResultTemplateService {
    private static final Logger log = LoggerFactory.getLogger(CouponGenResultTemplateServiceImpl.class);

    /**
     * Keyed by template id and null until init runs, so every method that reads it throws
     * NullPointerException if called before init.
     */
    private Map<String, ResultTemplate> templates;

    @PostConstruct
    public void init() {
        templates = new HashMap<>();
        String templateName;

        // The builder and description are reassigned at the start of each block, so nothing from
        // the previous template carries into the next one.
        ResultTemplateBuilder builder;
        StringBuilder description;

        templateName = "Купон за покупку";
        // Unlike the three templates below, this one gets no addCondition call and no tag.
        builder = ResultTemplateBuilder.getInstance("139", templateName, CampaignObjectType.CHECK).withActive(true);

        //Определим тип результата для шаблона
        builder.withResultType(CampaignResult.ResultType.COUPON).withCouponNumber("${couponNumber}");

        //Добавим описание
        description = new StringBuilder();
        description.append("За покупку покупателю будет продоставлен купон с указанным номером.");
        description.append("Указанный номер будет один для всех покупателей.");
        description.append("<br/>Например:");
        description.append("<br/><i>Покупателю будет выдан купон '111222333'</i>");
        builder.withDescription(description.toString());

        //Определим статические переменные
//Промокод
        builder.addVariable("couponNumber", new TemplateVariable(VariableType.COUPON_GENERATION),
                "Настройки купона");

        //Определим живое содержимое
        builder.addStaticText("Покупателю будет выдан купон");
        // The live text is built in call order: the static phrase, then the value of the variable
        // registered above as couponNumber.
        builder.addLiveTextItem("couponNumber");

        // addTemplate throws if id 139 is already in the map, so ids across the blocks in init
        // must stay distinct.
        addTemplate(builder.build());

        templateName = "Купон при покупке любого товара из указанного списка";
        builder = ResultTemplateBuilder.getInstance("140", templateName, CampaignObjectType.CHECK)
                .withActive(true);
        // The productCatalog value is placed inside a quoted one-item list, and the condition
        // holds only when the function result is above zero.
        builder.addCondition("cf.inventQuantInCheckByCatalog([u'${productCatalog}']) > 0");
        //Определим тип результата для шаблона
        builder.withResultType(CampaignResult.ResultType.COUPON).withCouponNumber("${couponNumber}");

        //Добавим описание
        description = new StringBuilder();
        description.append("При покупке любого хотя бы одного товара из указанного списка покупателю будет продоставлен");
        description.append("купон. Указанный номер у этого купона будет один для всех покупателей.");
        description.append("<br/>Например:");
        description.append("<br/><i>При покупке любого товара из списка 'Акционное мыло' покупателю будет выдан купон '111222333'</i>");
        builder.withDescription(description.toString());

        //Определим статические переменные
//Промокод
        builder.addVariable("couponNumber", new TemplateVariable(VariableType.COUPON_GENERATION),
                "Настройки купона");

        //Каталог продуктов
        builder.addVariable("productCatalog", new TemplateVariable(VariableType.PRODUCT_LIST), "Список товаров");
        //Определим живое содержимое
        builder.addStaticText("При покупке любого товара из списка");
        builder.addLiveTextItem("productCatalog");
        builder.addStaticText("покупателю будет выдан купон");
        builder.addLiveTextItem("couponNumber");

        // Only this template carries the PRODUCT_LIST tag; 139 has none and the other two get
        // their own tags.
        builder.addTags(ResultTemplate.ResultTemplateTag.PRODUCT_LIST);

        addTemplate(builder.build());

        templateName = "Купон при покупке любого товара из указанной группы товара";
        builder = ResultTemplateBuilder.getInstance("141", templateName, CampaignObjectType.CHECK).withActive(true);
        // Unlike the catalog condition, the productGroups value is inserted between the brackets
        // with no quotes added by the template.
        builder.addCondition("cf.inventQuantInCheckByGroup([${productGroups}]) > 0");
        //Определим тип результата для шаблона
        builder.withResultType(CampaignResult.ResultType.COUPON).withCouponNumber("${couponNumber}");

        //Добавим описание
        description = new StringBuilder();
        description.append("При покупке любого хотя бы одного товара из указанной группы товаров покупателю будет продоставлен");
        description.append("купон. Указанный номер у этого купона будет один для всех покупателей.");
        description.append("<br/>Например:");
        description.append("<br/><i>При покупке любого товара из группы 'Быт. химия' покупателю будет выдан купон '111222333'</i>");
        builder.withDescription(description.toString());

        //Определим статические переменные
//Промокод
        builder.addVariable("couponNumber", new TemplateVariable(VariableType.COUPON_GENERATION),
                "Настройки купона");

        //Группы товаров
        builder.addVariable("productGroups", new TemplateVariable(VariableType.PRODUCT_GROUPS), "Группа товаров");
        //Определим живое содержимое
        builder.addStaticText("При покупке любого товара из группы");
        builder.addLiveTextItem("productGroups");
        builder.addStaticText("покупателю будет выдан купон");
        builder.addLiveTextItem("couponNumber");

        builder.addTags(ResultTemplate.ResultTemplateTag.PRODUCT_GROUP);

        addTemplate(builder.build());

        templateName = "Купон при покупке любого товара с указанным признаком";
        builder = ResultTemplateBuilder.getInstance("142", templateName, CampaignObjectType.CHECK).withActive(true);
        // As with groups, the productOptions value goes between the brackets without added quotes.
        builder.addCondition("cf.inventQuantInCheckByOption([${productOptions}]) > 0");
        //Определим тип результата для шаблона
        builder.withResultType(CampaignResult.ResultType.COUPON).withCouponNumber("${couponNumber}");

        //Добавим описание
        description = new StringBuilder();
        description.append("При покупке любого хотя бы одного товара с указанным признаком покупателю будет продоставлен");
        description.append("купон. Указанный номер у этого купона будет один для всех покупателей.");
        description.append("<br/>Например:");
        description.append("<br/><i>При покупке любого товара с признаком 'UJ015' покупателю будет выдан купон '111222333'</i>");
        builder.withDescription(description.toString());

        //Определим статические переменные
//Промокод
        builder.addVariable("couponNumber", new TemplateVariable(VariableType.COUPON_GENERATION),
                "Настройки купона");

        //Признак товара
        builder.addVariable("productOptions", new TemplateVariable(VariableType.PRODUCT_OPTIONS), "Признак товара");
        //Определим живое содержимое
        builder.addStaticText("При покупке любого товара признаком");
        builder.addLiveTextItem("productOptions");
        builder.addStaticText("покупателю будет выдан купон");
        builder.addLiveTextItem("couponNumber");

        builder.addTags(ResultTemplate.ResultTemplateTag.PRODUCT_OPTION);

        addTemplate(builder.build());
    }

    @Override
    public Map<String, ResultTemplate> getTemplates() {
        // A new map is built on each call holding only templates whose isActive is true; all four
        // built in init use withActive(true), so after init it holds the same entries as the full
        // map.
        HashMap<String, ResultTemplate> activeTemplates = new HashMap<>();
        for (ResultTemplate template : templates.values()) {
            if (template.isActive()) {
                activeTemplates.put(template.getId(), template);
            }
        }
        return activeTemplates;
    }

    @Override
    public Map<String, ResultTemplate> getAllTemplates() {
        // Returns the internal map itself, not a copy, so changes made through it alter this
        // service's state; CouponGenResultTemplateServiceMongo reads its values right after
        // calling init.
        return templates;
    }

    @Override
    public ResultTemplate getTemplate(String id) {
        return templates.get(id);
    }

    @Override
    public ResultTemplate save(ResultTemplate template) {
        // Map.put replaces any entry with the same id and returns the template stored before, or
        // null when the id was new.
        return templates.put(template.getId(), template);
    }

    @Override
    public void remove(ResultTemplate template) {
        // Removal goes by id alone, so any object carrying a stored id removes that entry; an
        // unknown id leaves the map unchanged.
        templates.remove(template.getId());
    }

    private void addTemplate(ResultTemplate template) {
        // On a repeated id both the stored and the incoming template are logged before the
        // exception, which aborts init.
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

    @Override
    public Map<String, ResultTemplate> getCompositeTemplates() {
        // A fresh empty map is returned on each call.
        return new HashMap<>();
    }

}
