/*
 * Saves an active discount campaign, pushes the discount scheme to the default shop through the
 * unload executor and checks the command the VPOS stub recorded. It then sends a test check to the
 * demo cash desk service for discount calculation and bonus spending.
 */
package su.obvaza.loyalty.service.impl.unload;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;

import su.obvaza.loyalty.TestApp;
import su.obvaza.loyalty.domain.CampaignCondition;
import su.obvaza.loyalty.domain.CampaignResultImpact;
import su.obvaza.loyalty.domain.CampaignState;
import su.obvaza.loyalty.domain.DiscountCampaign;
import su.obvaza.loyalty.domain.DiscountRate;
import su.obvaza.loyalty.domain.DiscountRatePercent;
import su.obvaza.loyalty.domain.demo.vpos.Check;
import su.obvaza.loyalty.service.discountscheme.VPosDiscountSchemeFactory;
import su.obvaza.loyalty.service.impl.DemoVPosDataService;
import su.obvaza.loyalty.service.impl.DiscountCampaignServiceMongo;
import su.obvaza.loyalty.service.impl.DiscountExchangeServiceTest;
import su.obvaza.loyalty.stubs.VposStub;

/** The scheme is pushed to the demo cash desk, which then takes test checks. */
public class SingleUnloadToVposExecutorTest {

    @Test
    public void schemeReachesDemoCashDesk() throws Exception {
        long tag = System.nanoTime();
        DiscountCampaign discount = new DiscountCampaign();
        discount.setName("VPOS " + tag);
        discount.setState(CampaignState.ACTIVE);
        CampaignCondition condition = new CampaignCondition();
        // The threshold is the nanoTime value, so the 10-sum check below is expected to come back
        // from the demo cash desk equal to the one sent.
        condition.setExpression("check['sum'] >= " + tag);
        discount.addCondition(condition);
        DiscountRate rate = new DiscountRatePercent();
        rate.setCalculationType(DiscountRate.CalculationType.CALCULATED);
        // A calculated percent rate whose expression is the constant 2.
        rate.setCalculateExpression("2");
        CampaignResultImpact result = new CampaignResultImpact();
        result.setRate(rate);
        discount.addResult(result);
        TestApp.bean(DiscountCampaignServiceMongo.class).saveCampaign(discount);

        ((SingleUnloadToVposExecutor) TestApp.bean(VPosDiscountSchemeFactory.class).getUnloadExecutor()).execToDefaultShop();

        // The first recorded command is expected to replace the whole discount system.
        JsonNode command = VposStub.lastCommands().get(0);
        assertEquals("replaceDiscountSystem", command.get("command").asText());
        // groupOf finds the group that holds the campaign in the scheme description; it must be
        // default because the unload went to the default shop.
        assertEquals("default", DiscountExchangeServiceTest.groupOf(command.get("discsystemdesc").asText(), discount.getId()));

        DemoVPosDataService vpos = TestApp.bean(DemoVPosDataService.class);
        Check check = new Check();
        check.setIdentifier("check-" + tag);
        check.setSum(BigDecimal.TEN);
        assertEquals(check, vpos.calculateDiscount(check));
        assertEquals(check, vpos.spendBonus(check));
    }
}
