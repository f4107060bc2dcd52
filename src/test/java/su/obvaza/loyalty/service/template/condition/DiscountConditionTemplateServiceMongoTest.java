/*
 * Tests condition-template storage in MongoDB through TestApp beans. The first test saves a
 * template with a unique id and reads it back by id and by name. It then checks that the engine
 * sees it, fills its expression and description from sample values, and removes it in a finally
 * block so a failed assertion still cleans up. The second test compares every built-in template of
 * each in-memory Impl with what the matching Mongo service returns, which shows that startup
 * seeding copied them unchanged.
 */
package su.obvaza.loyalty.service.template.condition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import su.obvaza.loyalty.TestApp;
import su.obvaza.loyalty.domain.CampaignCondition;
import su.obvaza.loyalty.domain.template.ConditionTemplate;
import su.obvaza.loyalty.domain.template.ConditionType;
import su.obvaza.loyalty.domain.template.TemplateVariable;
import su.obvaza.loyalty.domain.template.VariableType;
import su.obvaza.loyalty.service.ConditionTemplateService;
import su.obvaza.loyalty.service.exeptions.ClientException;

/**
 * Шаблон условия хранится в коллекции discountConditionTemplate и заполняется движком в
 * выражение и описание условия акции.
 */
public class DiscountConditionTemplateServiceMongoTest {

    @Test
    public void savedTemplateIsFilledIntoCampaignCondition() throws ClientException {
        DiscountConditionTemplateServiceMongo service = TestApp.bean(DiscountConditionTemplateServiceMongo.class);
        DiscountConditionTemplateEngine engine = TestApp.bean(DiscountConditionTemplateEngine.class);
        // The nanoTime suffix keeps each run's id distinct from leftovers of earlier runs and from
        // the numeric built-in ids.
        String id = "test-cond-" + System.nanoTime();
        ConditionTemplate template = new ConditionTemplate();
        template.setId(id);
        template.setName("Сумма чека и кассир " + id);
        template.setActive(true);
        template.setType(ConditionType.COMMON);
        // The ${sum} and ${cashier} placeholders must match the variable keys registered below, or
        // the engine has nothing to substitute.
        template.setExpression("check['sumb'] >= ${sum} and check['cashier'] == ${cashier}");
        template.addVariable("sum", new TemplateVariable(VariableType.INT, "Сумма"));
        template.addVariable("cashier", new TemplateVariable(VariableType.STRING, "Кассир"));
        // Live-text items alternate static text and variables; the expected description shows that
        // they are joined in insertion order with single spaces.
        template.addLiveTextItem("text1", new TemplateVariable(VariableType.STATIC_TEXT, "Сумма чека от"));
        template.addLiveTextItem("sum", new TemplateVariable(VariableType.INT));
        template.addLiveTextItem("text2", new TemplateVariable(VariableType.STATIC_TEXT, "кассир"));
        template.addLiveTextItem("cashier", new TemplateVariable(VariableType.STRING));
        service.save(template);
        try {
            assertEquals(template, service.getTemplate(id));
            assertEquals(id, service.findTemplateByName(template.getName()).getId());
            // The engine is expected to see a template saved through the service straight away,
            // with no reload call in between.
            assertTrue(engine.getTemplates().contains(template));

            Map<String, String> values = new HashMap<>();
            values.put("sum", "500");
            // The apostrophe exercises escaping. In the expression the STRING value becomes
            // u'O\'Neil' (the Java literal "\\'" is one backslash), while the INT value 500 goes
            // in bare and the description keeps the raw text.
            values.put("cashier", "O'Neil");
            CampaignCondition condition = new CampaignCondition();
            condition.setTemplate(engine.getTemplate(id));
            condition.setValues(values);
            condition.setExpression(engine.fillExpression(id, values));
            condition.setDescription(engine.fillDescription(id, values));
            assertEquals("check['sumb'] >= 500 and check['cashier'] == u'O\\'Neil'", condition.getExpression());
            assertEquals("Сумма чека от 500 кассир O'Neil", condition.getDescription());
        } finally {
            service.remove(template);
        }
        // This runs after the finally block, so it only executes when every assertion passed and
        // checks that remove really deleted the document.
        assertNull(service.getTemplate(id));
    }

    /** При первом старте каждая коллекция заполнена встроенными шаблонами; сообщения - бонусными. */
    @Test
    public void builtInTemplatesAreSeededAtStart() {
        check(DiscountConditionTemplateServiceMongo.class, new DiscountConditionTemplateServiceImpl());
        check(BonusConditionTemplateServiceMongo.class, new BonusConditionTemplateServiceImpl());
        check(LimitConditionTemplateServiceMongo.class, new LimitConditionTemplateServiceImpl());
        check(AdvertisingConditionTemplateServiceMongo.class, new AdvertisingConditionTemplateServiceImpl());
        check(CouponGenerationConditionTemplateServiceMongo.class, new CouponGenerationConditionTemplateServiceImpl());
        check(BonusAutoAccrueConditionTemplateServiceMongo.class, new BonusAutoAccrueConditionTemplateServiceImpl());
        // Message conditions are expected to be seeded from the bonus condition built-ins, so they
        // are compared against BonusConditionTemplateServiceImpl.
        check(MessageConditionTemplateServiceMongo.class, new BonusConditionTemplateServiceImpl());
    }

    /**
     * The built-in Impl is initialised here, and each of its templates must equal the stored copy
     * fetched by the same id. The Mongo class's simple name is the assertion message so a failure
     * names the collection. Extra templates in the collection are not detected.
     */
    private static void check(Class<? extends ConditionTemplateService> stored, ConditionTemplateService builtIn) {
        builtIn.init();
        ConditionTemplateService service = TestApp.bean(stored);
        for (ConditionTemplate template : builtIn.getAllTemplates().values()) {
            assertEquals(stored.getSimpleName(), template, service.getTemplate(template.getId()));
        }
    }
}
