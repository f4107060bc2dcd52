/*
 * Checks that TemplateDocumentationService builds an example string for every built-in template on
 * each of its eleven pages. The discount-result page is matched in size against a hand-made,
 * initialised DiscountResultTemplateServiceImpl. Every page must then be non-empty, and each
 * example must contain its template's static live-text labels in order. Examples must not contain
 * "null" or an unreplaced "${". Templates without live text must map to the placeholder "<пустое
 * название>".
 */
package su.obvaza.loyalty.service.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import su.obvaza.loyalty.TestApp;
import su.obvaza.loyalty.domain.template.Template;
import su.obvaza.loyalty.domain.template.TemplateVariable;
import su.obvaza.loyalty.domain.template.VariableType;
import su.obvaza.loyalty.service.template.result.DiscountResultTemplateServiceImpl;

/**
 * Справка показывает каждый встроенный шаблон с примером, заполненным образцами значений.
 */
public class TemplateDocumentationServiceTest {

    @Test
    public void everyBuiltInTemplateHasFilledExample() {
        TemplateDocumentationService service = TestApp.bean(TemplateDocumentationService.class);
        DiscountResultTemplateServiceImpl discount = new DiscountResultTemplateServiceImpl();
        // The implementation is created outside TestApp, so init() is called explicitly before its
        // templates are read.
        discount.init();
        Map<? extends Template, String> discountResults = service.getDiscountResultTemplates();
        // Only the counts are compared: the ids on the page are not matched against the built-in
        // keys.
        assertEquals(discount.getAllTemplates().keySet().size(), discountResults.size());

        List<Map<? extends Template, String>> pages = Arrays.asList(discountResults,
                service.getBonusResultTemplates(), service.getLimitResultTemplates(),
                service.getCouponGenResultTemplates(), service.getBonusAutoResultTemplates(),
                service.getDiscountConditionTemplates(), service.getBonusConditionTemplates(),
                service.getLimitConditionTemplates(), service.getAdvertisingConditionTemplates(),
                service.getCouponGenConditionTemplates(), service.getBonusAutoConditionTemplates());
        for (Map<? extends Template, String> page : pages) {
            assertTrue(!page.isEmpty());
            page.forEach((template, example) -> {
                // A template with no live text is checked only against the placeholder; the return
                // skips the order check and the null/"${" check for it.
                if (template.getLiveText() == null) {
                    assertEquals("<пустое название>", example);
                    return;
                }
                // пример - живой текст шаблона, где переменные заменены образцами
                String rest = example;
                // Ordering check: each STATIC_TEXT label is searched only in the part of the
                // example after the previous match. For labels "Сумма чека от" and "кассир" in
                // "Сумма чека от 500 кассир X", the first is found at 0 and rest becomes " 500
                // кассир X", where the second is found. Variable items are skipped here; their
                // sample values are covered only by the final check.
                for (Map.Entry<String, TemplateVariable> item : template.getLiveText().entrySet()) {
                    if (item.getValue().getType() == VariableType.STATIC_TEXT) {
                        int at = rest.indexOf(item.getValue().getLabel());
                        assertTrue(template.getId() + ": " + example, at >= 0);
                        rest = rest.substring(at + item.getValue().getLabel().length());
                    }
                }
                // The "null" test catches a variable that received no sample value and was printed
                // as null. The "${" test catches a placeholder left unreplaced.
                assertTrue(template.getId() + ": " + example, !example.contains("null") && !example.contains("${"));
            });
        }
    }
}
