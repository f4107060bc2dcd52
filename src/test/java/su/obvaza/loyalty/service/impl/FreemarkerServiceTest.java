/*
 * Checks FreemarkerService rendering and its error reporting against the test templates. The first
 * test renders once with a map context and once with a single value. The second shows that a
 * missing template, and a template whose variables are absent, both raise ServiceLoyaltyException.
 * assertFails compares the message exactly.
 */
package su.obvaza.loyalty.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import su.obvaza.loyalty.TestApp;
import su.obvaza.loyalty.service.ServiceLoyaltyException;

/**
 * Шаблоны Freemarker из classpath /su/obvaza/loyalty/service/templates (тестовые лежат в
 * src/test/resources), русская локаль, даты java.time.
 */
public class FreemarkerServiceTest {

    @Test
    public void rendersClasspathTemplate() throws ServiceLoyaltyException {
        FreemarkerService freemarker = TestApp.bean(FreemarkerService.class);
        Map<String, Object> context = new HashMap<>();
        context.put("name", "Весна");
        context.put("end", LocalDate.of(2020, 3, 5));
        context.put("percent", 12.5);
        // Under the Russian locale 12.5 prints as 12,5; the LocalDate is printed as 05.03.2020.
        assertEquals("Акция Весна до 05.03.2020: скидка 12,5%", freemarker.processTemplate(context, "campaign.ftl"));
        assertEquals("[Весна]", freemarker.singleVariableCall("Весна", "value.ftl"));
    }

    @Test
    public void missingTemplateOrValueIsServiceError() {
        FreemarkerService freemarker = TestApp.bean(FreemarkerService.class);
        // Messages are compared exactly, trailing space included.
        assertFails(() -> freemarker.processTemplate(new HashMap<>(), "absent.ftl"), "Template absent.ftl is null ");
        assertFails(() -> freemarker.processTemplate(new HashMap<>(), "campaign.ftl"), "Template evaluation error ");
    }

    /**
     * Lets the lambdas throw the checked ServiceLoyaltyException, which a plain Supplier could
     * not.
     */
    private interface Call {
        String run() throws ServiceLoyaltyException;
    }

    private static void assertFails(Call call, String message) {
        try {
            call.run();
            // Reached only when nothing was thrown; the AssertionError from fail is not caught
            // below, and any other exception type also escapes and fails the test.
            fail();
        } catch (ServiceLoyaltyException e) {
            assertEquals(message, e.getMessage());
        }
    }
}
