/*
 * Tests ValidationService.checkConditionPosition on a discount campaign whose object type is CHECK
 * and which has an impact result, so a position-tagged condition that reads an object field must
 * be refused while one that reads the check passes. An incomplete expression passes the check, and
 * AstParser, which throws Jython's PySyntaxError for it, turns that error into a readable message.
 */
package su.obvaza.loyalty.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;

import org.junit.Test;
import org.python.core.PySyntaxError;

import su.obvaza.loyalty.domain.Campaign;
import su.obvaza.loyalty.domain.CampaignCondition;
import su.obvaza.loyalty.domain.CampaignObjectType;
import su.obvaza.loyalty.domain.CampaignResultImpact;
import su.obvaza.loyalty.domain.ConditionTags;
import su.obvaza.loyalty.domain.DiscountCampaign;
import su.obvaza.loyalty.domain.template.ConditionType;
import su.obvaza.loyalty.service.exeptions.ClientException;
import su.obvaza.loyalty.service.impl.parser.AstParser;

/**
 * Позиционные условия в акции с результатом на чек.
 */
public class ValidationServiceConditionTest {

    @Test
    public void checkConditionIsAccepted() throws ClientException {
        // Reads only the check total, so it is allowed.
        ValidationService.checkConditionPosition(checkCampaign("check['sumb'] >= 500"));
    }

    @Test
    public void positionConditionIsRejected() {
        try {
            // Reads object['price'], a position field; the chained comparison is valid syntax.
            ValidationService.checkConditionPosition(checkCampaign("50 <= object['price'] <= 100"));
            fail();
        } catch (ClientException e) {
            // The condition's description "цена" is quoted in the message.
            assertEquals("Условие \"цена\" неприменимо, т.к. в акции присутствует результат с типом \"чек\".", e.getMessage());
        }
    }

    /**
     * Выражение с ошибкой не даёт типов, поэтому проверка его пропускает; ошибку описывает
     * parseSyntaxException.
     */
    @Test
    public void brokenExpression() throws Exception {
        String broken = "50 <= object['price'] <= ";
        // Must not throw even though the expression is incomplete.
        ValidationService.checkConditionPosition(checkCampaign(broken));
        AstParser parser = new AstParser();
        try {
            parser.parse(broken);
            fail();
        } catch (PySyntaxError e) {
            assertTrue(parser.parseSyntaxException(e).getMessage().startsWith("Проверьте наличие скобок"));
        }
    }

    /**
     * Builds the campaign: CHECK object type, one impact result and one condition tagged POSITION
     * whose description appears in error messages.
     */
    private static Campaign checkCampaign(String expression) {
        CampaignCondition condition = new CampaignCondition();
        condition.setType(ConditionType.COMMON);
        condition.setDescription("цена");
        condition.setExpression(expression);
        condition.setTags(Collections.singleton(ConditionTags.POSITION));
        DiscountCampaign campaign = new DiscountCampaign();
        campaign.setObjectType(CampaignObjectType.CHECK);
        campaign.addResult(new CampaignResultImpact());
        campaign.addCondition(condition);
        return campaign;
    }
}
