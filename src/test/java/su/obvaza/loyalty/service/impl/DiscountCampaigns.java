/*
 * Builds discount campaigns for tests the way the application does. A result template is filled
 * through DiscountResultTemplateEngine and conditions through DiscountConditionTemplateEngine.
 * Product catalogs are saved through CatalogServiceMongo, with numbers taken from the catalog
 * sequence. onCatalog chains the steps: create the catalog, call byTemplate with its number, then
 * call addCatalogCondition, which also attaches the catalog to the campaign. The helpers do not
 * save the campaign; callers do that. metaInfos and dispose find a campaign's queue records and
 * remove them together with the campaign.
 */
package su.obvaza.loyalty.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import su.obvaza.loyalty.TestApp;
import su.obvaza.loyalty.domain.CampaignCondition;
import su.obvaza.loyalty.domain.CampaignMetaInfo;
import su.obvaza.loyalty.domain.CampaignResultImpact;
import su.obvaza.loyalty.domain.CampaignState;
import su.obvaza.loyalty.domain.DiscountCampaign;
import su.obvaza.loyalty.domain.catalogs.Catalog;
import su.obvaza.loyalty.domain.catalogs.CatalogItem;
import su.obvaza.loyalty.domain.template.ConditionTemplate;
import su.obvaza.loyalty.domain.template.ResultTemplate;
import su.obvaza.loyalty.service.CampaignMetaInfoService;
import su.obvaza.loyalty.service.exeptions.ClientException;
import su.obvaza.loyalty.service.template.condition.DiscountConditionTemplateEngine;
import su.obvaza.loyalty.service.template.result.DiscountResultTemplateEngine;

/**
 * Скидочные акции для тестов, собранные как в программе: результат и условия заполняются по
 * шаблонам, списки товаров хранятся в Mongo.
 */
final class DiscountCampaigns {

    /** Процентная скидка на товары из списка. */
    static final String ON_CATALOG = "1034";
    /** Процентная скидка на каждый N-й чек (со счётчиком). */
    static final String EVERY_NTH_CHECK = "1037";
    /** Условие: в чеке есть товары из списка. */
    static final String CATALOG_IN_CHECK = "142";

    /**
     * One day in milliseconds (86 400 000); being long keeps multiples such as 10 * DAY in long
     * arithmetic.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    /**
     * Not instantiable; only the static helpers are used.
     */
    private DiscountCampaigns() {
    }

    /**
     * The nanoTime suffix makes names differ between calls and runs, e.g. "template-" followed by
     * the current nanoTime value.
     */
    static String unique(String prefix) {
        return prefix + "-" + System.nanoTime();
    }

    /** Список товаров с номером из последовательности каталогов, сохранённый с позициями. */
    static Catalog catalog(String name, String... codes) {
        // A new number is drawn from SEQUENCE_CATALOG on every call, so no two catalogs made here
        // share a catalogId.
        Integer number = TestApp.bean(LoyaltyGenerateIdService.class).generateId("SEQUENCE_CATALOG");
        // Each code becomes one item named after it; codes 111 and 222 give two items.
        List<CatalogItem> items = Arrays.stream(codes)
                .map(code -> CatalogItem.builder().code(code).name("Товар " + code).build())
                .collect(Collectors.toList());
        // Returns the catalog as saveCatalog hands it back; callers use both its id and its
        // catalogId.
        return TestApp.bean(CatalogServiceMongo.class).saveCatalog(
                Catalog.builder().catalogId(number).name(name).catalogItems(items).build());
    }

    /** Акция с результатом по шаблону результата; период - со вчера на десять дней. */
    static DiscountCampaign byTemplate(String name, CampaignState state, String templateId, String... inputs)
            throws ClientException {
        DiscountResultTemplateEngine engine = TestApp.bean(DiscountResultTemplateEngine.class);
        ResultTemplate template = engine.getTemplate(templateId);
        // inputs alternate keys and values, e.g. "percentValue", "10", "countBuying", "3" gives
        // two entries.
        Map<String, String> values = map(inputs);
        // The filled object is cast, so a template that yields something other than a
        // DiscountCampaign throws ClassCastException here.
        DiscountCampaign campaign = (DiscountCampaign) engine.fill(template, values);
        campaign.setResultTemplate(template);
        ((CampaignResultImpact) campaign.getResults().get(0)).setValues(values);
        campaign.setName(name);
        campaign.setState(state);
        campaign.setObjectType(template.getObjectType());
        campaign.setActualWithAll(false);
        campaign.setCreate(new Date());
        // Begins a day back so the campaign is already inside its period when the test runs; ends
        // ten days ahead.
        campaign.setBegin(new Date(System.currentTimeMillis() - DAY));
        campaign.setEnd(new Date(System.currentTimeMillis() + 10 * DAY));
        // A fresh mutable list, which addCatalogCondition later appends to.
        campaign.setCampaignCatalogs(new ArrayList<>());
        return campaign;
    }

    /** Условие акции «в чеке есть товары из списка». */
    static void addCatalogCondition(DiscountCampaign campaign, Catalog catalog) throws ClientException {
        DiscountConditionTemplateEngine engine = TestApp.bean(DiscountConditionTemplateEngine.class);
        ConditionTemplate template = engine.getTemplate(CATALOG_IN_CHECK);
        // The condition value is the catalog number as text, not the stored document id.
        Map<String, String> values = map("productCatalog", catalog.getCatalogId().toString());
        CampaignCondition condition = new CampaignCondition();
        condition.setTemplate(template);
        condition.setType(template.getType());
        condition.setValues(values);
        // Expression and description are both filled from the same values map.
        condition.setExpression(engine.fillExpression(template, values));
        condition.setDescription(engine.fillDescription(template, values));
        campaign.addCondition(condition);
        // The catalog also joins the campaign's list; this needs a non-null, mutable list such as
        // the one byTemplate sets.
        campaign.getCampaignCatalogs().add(catalog);
    }

    /** Скидка на товары нового списка (коды 111, 222) при товарах этого списка в чеке. */
    static DiscountCampaign onCatalog(String name, CampaignState state) throws ClientException {
        Catalog catalog = catalog(name, "111", "222");
        // The same catalog number feeds the result's productCatalog, so the result and the
        // condition point to one catalog.
        DiscountCampaign campaign = byTemplate(name, state, ON_CATALOG,
                "productCatalog", catalog.getCatalogId().toString());
        addCatalogCondition(campaign, catalog);
        return campaign;
    }

    /** Записи очереди выгрузки акции. */
    static List<CampaignMetaInfo> metaInfos(String campaignId) {
        // Loads every meta info record and filters in memory by the campaign id inside each
        // record's key.
        return TestApp.bean(CampaignMetaInfoService.class).getCampaignsMetaInfo().stream()
                .filter(info -> campaignId.equals(info.getId().getCampaignId()))
                .collect(Collectors.toList());
    }

    /** Убирает акцию и её записи в очереди выгрузки из общей базы. */
    static void dispose(DiscountCampaign campaign) {
        // The queue records are deleted first, then the campaign itself.
        TestApp.bean(CampaignMetaInfoService.class).deleteCampaignsMetaInfo(metaInfos(campaign.getId()));
        TestApp.bean(DiscountCampaignServiceMongo.class).removeCampaign(campaign.getId());
    }

    /**
     * An odd number of arguments throws ArrayIndexOutOfBoundsException on the last key; a repeated
     * key keeps its later value.
     */
    private static Map<String, String> map(String... keyValues) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        return map;
    }
}
