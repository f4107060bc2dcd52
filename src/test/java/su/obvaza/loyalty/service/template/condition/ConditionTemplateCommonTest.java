/*
 * Checks that the static lookup ConditionTemplateCommon.getTemplate returns the templates with ids
 * "120" and "1000", one from each half of its set, and null for the unknown id "999999".
 */
package su.obvaza.loyalty.service.template.condition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ConditionTemplateCommonTest {

    @Test
    public void holdsTemplatesOfBothHalves() {
        assertEquals("120", ConditionTemplateCommon.getTemplate("120").getId());
        assertEquals("1000", ConditionTemplateCommon.getTemplate("1000").getId());
        assertNull(ConditionTemplateCommon.getTemplate("999999"));
    }
}
