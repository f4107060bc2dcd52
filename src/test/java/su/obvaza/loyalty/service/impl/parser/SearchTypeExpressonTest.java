/*
 * Checks that SearchTypeExpresson maps a campaign condition to a one-element list of
 * ConditionTypeLM values, using the condition's type together with its expression text. Each test
 * builds a bare CampaignCondition through the condition helper and compares the whole returned
 * list, so any extra type in the result fails the test.
 */
package su.obvaza.loyalty.service.impl.parser;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Test;

import su.obvaza.loyalty.domain.CampaignCondition;
import su.obvaza.loyalty.domain.template.ConditionType;
import su.obvaza.loyalty.domain.template.ConditionTypeLM;

/**
 * Тип условия по выражениям шаблонов условий (130 - по карте, 122 и 1004 - на позицию).
 */
public class SearchTypeExpressonTest {

    private final SearchTypeExpresson search = new SearchTypeExpresson();

    @Test
    public void cardCondition() {
        assertEquals(Collections.singletonList(ConditionTypeLM.CARD),
                search.searchConditionType(condition(ConditionType.CARD, "100 <= card['card']['cardsum'] <= 500")));
    }

    @Test
    public void positionCondition() {
        assertEquals(Collections.singletonList(ConditionTypeLM.POSITION),
                search.searchConditionType(condition(ConditionType.COMMON, "50 <= object['price'] <= 100")));
        // This expression has no comparison, only a function call, and a COMMON condition of this
        // form still gives POSITION.
        assertEquals(Collections.singletonList(ConditionTypeLM.POSITION),
                search.searchConditionType(condition(ConditionType.COMMON, "cf.hasInventOptions([u'fruits'])")));
    }

    private static CampaignCondition condition(ConditionType type, String expression) {
        CampaignCondition condition = new CampaignCondition();
        condition.setType(type);
        condition.setExpression(expression);
        return condition;
    }
}
