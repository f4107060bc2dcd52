/*
 * Tests result-template storage in the discountResultTemplate collection and the engine that turns
 * a template into a Campaign. The first test saves a PERCENT impact template on positions with one
 * nested condition and checks the active and composite listings. It then fills it with sample
 * values and checks the rate, condition and filled name, then deactivates it and removes it in
 * finally. The second test checks that all discount-result built-ins were seeded. The third checks
 * that TemplateIdTools takes the maximum numeric id across result collections, including the limit
 * collection.
 */
package su.obvaza.loyalty.service.template.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.springframework.data.mongodb.core.MongoTemplate;

import su.obvaza.loyalty.TestApp;
import su.obvaza.loyalty.domain.Campaign;
import su.obvaza.loyalty.domain.CampaignObjectType;
import su.obvaza.loyalty.domain.CampaignResult;
import su.obvaza.loyalty.domain.CampaignResultImpact;
import su.obvaza.loyalty.domain.DiscountRate;
import su.obvaza.loyalty.domain.template.ConditionTemplate;
import su.obvaza.loyalty.domain.template.ResultTemplate;
import su.obvaza.loyalty.domain.template.TemplateVariable;
import su.obvaza.loyalty.domain.template.VariableType;
import su.obvaza.loyalty.service.exeptions.ClientException;
import su.obvaza.loyalty.service.template.TemplateIdTools;

/**
 * Шаблоны результатов в коллекции discountResultTemplate и их заполнение в результат акции.
 */
public class DiscountResultTemplateServiceMongoTest {

    @Test
    public void savedTemplateIsFilledIntoCampaignResult() throws ClientException {
        DiscountResultTemplateServiceMongo service = TestApp.bean(DiscountResultTemplateServiceMongo.class);
        DiscountResultTemplateEngine engine = TestApp.bean(DiscountResultTemplateEngine.class);
        // The nanoTime suffix keeps the id unique per run and non-numeric, so it cannot clash with
        // built-in numeric ids.
        String id = "test-res-" + System.nanoTime();
        ResultTemplate template = new ResultTemplate();
        template.setId(id);
        template.setName("Скидка на товары " + id);
        template.setActive(true);
        template.setObjectType(CampaignObjectType.POSITION);
        template.setResultType(CampaignResult.ResultType.IMPACT);
        template.setRateType(DiscountRate.RateType.PERCENT);
        // The calculation expression is just the percent placeholder. With percent "12.5", the
        // filled rate expression is exactly "12.5", so DOUBLE values are inserted unquoted.
        template.setCalcExpr("${percent}");
        ConditionTemplate condition = new ConditionTemplate();
        condition.setExpression("object['code'] in [${codes}]");
        condition.setDescription("Товары ${codes}");
        // The nested condition is filled from the same values map as the template itself, so its
        // ${codes} receives the CODES value.
        template.addCondition(condition);
        template.addVariable("percent", new TemplateVariable(VariableType.DOUBLE, "Процент"));
        template.addVariable("codes", new TemplateVariable(VariableType.CODES, "Коды"));
        template.addLiveTextItem("text1", new TemplateVariable(VariableType.STATIC_TEXT, "Скидка"));
        template.addLiveTextItem("percent", new TemplateVariable(VariableType.DOUBLE));
        template.addLiveTextItem("text2", new TemplateVariable(VariableType.STATIC_TEXT, "% на товары"));
        template.addLiveTextItem("codes", new TemplateVariable(VariableType.CODES));
        service.save(template);
        try {
            assertEquals(template, service.getTemplate(id));
            assertTrue(engine.getActiveTemplates().contains(template));
            assertTrue(engine.getCompositeTemplates().contains(template));

            Map<String, String> values = new HashMap<>();
            values.put("percent", "12.5");
            // The CODES value "A1,'B2'" is split on commas and each code is stripped of quotes and
            // wrapped as u'…', giving u'A1',u'B2' in both the condition expression and its
            // description. The filled name keeps the raw "A1,'B2'".
            values.put("codes", "A1,'B2'");
            Campaign campaign = engine.fill(id, values);
            // The cast follows from ResultType.IMPACT set on the template; the single result is
            // read at index 0.
            CampaignResultImpact result = (CampaignResultImpact) campaign.getResults().get(0);
            assertEquals(DiscountRate.RateType.PERCENT, result.getRate().getType());
            assertEquals("12.5", result.getRate().getCalculateExpression());
            assertEquals("object['code'] in [u'A1',u'B2']", result.getConditions().get(0).getExpression());
            assertEquals("Товары u'A1',u'B2'", result.getConditions().get(0).getDescription());
            // The name joins static labels and raw values with spaces: "Скидка" + "12.5" + "% на
            // товары" + "A1,'B2'".
            assertEquals("Скидка 12.5 % на товары A1,'B2'", engine.getFilledName(service.getTemplate(id), values));

            // The same object is changed and saved again. Afterwards the active list must drop it
            // while getAllTemplates still contains it.
            template.setActive(false);
            service.save(template);
            assertFalse(engine.getActiveTemplates().contains(template));
            assertTrue(engine.getAllTemplates().contains(template));
        } finally {
            service.remove(template);
        }
        assertNull(service.getTemplate(id));
    }

    /** После первого старта в MongoDB лежат все встроенные шаблоны результатов скидок. */
    @Test
    public void builtInTemplatesAreSeededAtStart() {
        DiscountResultTemplateServiceMongo service = TestApp.bean(DiscountResultTemplateServiceMongo.class);
        MongoTemplate mongo = TestApp.bean(MongoTemplate.class);
        DiscountResultTemplateServiceImpl builtIn = new DiscountResultTemplateServiceImpl();
        builtIn.init();
        // ">=" rather than equality, so documents beyond the built-ins in the collection do not
        // fail the test; the per-template loop then checks each built-in by id.
        assertTrue(mongo.getCollection("discountResultTemplate").count() >= builtIn.getAllTemplates().size());
        for (ResultTemplate template : builtIn.getAllTemplates().values()) {
            assertEquals(template, service.getTemplate(template.getId()));
        }
    }

    /** Id нового шаблона выбирается выше наибольшего числового id всех коллекций результатов. */
    @Test
    public void maxIdCoversAllResultCollections() {
        TemplateIdTools tools = TestApp.bean(TemplateIdTools.class);
        LimitResultTemplateServiceMongo limit = TestApp.bean(LimitResultTemplateServiceMongo.class);
        // The new id is placed 1000 above the current maximum; for a maximum of 1500, the id is
        // "2500". After saving into the limit collection, getMaxResulteTemplateId must return 2500
        // as an Integer, and limit.getMaxId() must return "2500" as a String. Only the id is set
        // on this template.
        int next = tools.getMaxResulteTemplateId() + 1000;
        ResultTemplate template = new ResultTemplate();
        template.setId(String.valueOf(next));
        limit.save(template);
        try {
            assertEquals(Integer.valueOf(next), tools.getMaxResulteTemplateId());
            assertEquals(String.valueOf(next), limit.getMaxId());
        } finally {
            // Removing in finally restores the previous maximum for later tests even if an
            // assertion fails.
            limit.remove(template);
        }
    }
}
