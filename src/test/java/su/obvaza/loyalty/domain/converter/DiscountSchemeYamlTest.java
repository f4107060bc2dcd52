/*
 * Builds a loyalty system with one discount campaign and one bonus campaign. It converts the
 * system to the library's discount system, then to YAML, and checks the text for group names, ids,
 * priority, conditions and rate expressions. fill gives each campaign one condition and one impact
 * result with a calculated percent rate.
 */
package su.obvaza.loyalty.domain.converter;

import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import su.obvaza.loyalty.domain.BonusCampaign;
import su.obvaza.loyalty.domain.Campaign;
import su.obvaza.loyalty.domain.CampaignCondition;
import su.obvaza.loyalty.domain.CampaignResultImpact;
import su.obvaza.loyalty.domain.DiscountCampaign;
import su.obvaza.loyalty.domain.DiscountRate;
import su.obvaza.loyalty.domain.DiscountRatePercent;
import su.obvaza.loyalty.domain.LoyaltySystem;

public class DiscountSchemeYamlTest {

    @Test
    public void yamlHoldsGroupsAndExpressions() {
        DiscountCampaign discount = fill(new DiscountCampaign(), "101", "check['sum'] >= 1000", "5");
        discount.setPriority(3);
        BonusCampaign bonus = fill(new BonusCampaign(), "202", "card['type'] == 'gold'", "check['sum'] * 0.1");
        bonus.setActualWithAll(true);

        LoyaltySystem system = new LoyaltySystem();
        // Per the YAML assertions below, discount campaigns land in the group "default" and bonus
        // campaigns in "additional".
        system.addGroups(CampaignGroupsUtils.fillDiscountGroups(
                Collections.singletonList(discount), Collections.emptyList()));
        system.addGroups(CampaignGroupsUtils.fillBonusGroups(
                Collections.singletonList(bonus), Collections.emptyList()));

        String yaml = DiscountToStringConverter.convert(LoyaltyToDiscountConverter.convert(system));

        // Matches the exact block layout: two-space indent under the group, and the id quoted
        // because it would otherwise read back as a number.
        assertTrue(yaml, yaml.contains("- name: default\n  campaigns:\n  - id: '101'"));
        assertTrue(yaml, yaml.contains("- name: additional\n  campaigns:\n  - id: '202'"));
        assertTrue(yaml, yaml.contains("priority: 3"));
        assertTrue(yaml, yaml.contains("- check['sum'] >= 1000"));
        // The expression "5" is quoted for the same reason. The bonus expression checked below is
        // written unquoted.
        assertTrue(yaml, yaml.contains("expression: '5'"));
        assertTrue(yaml, yaml.contains("- card['type'] == 'gold'"));
        assertTrue(yaml, yaml.contains("expression: check['sum'] * 0.1"));
    }

    /**
     * Gives the campaign the id, a single condition and a single impact result whose percent rate
     * is CALCULATED from rateExpression. The generic return lets callers keep the concrete type
     * for setPriority and setActualWithAll.
     */
    private static <T extends Campaign> T fill(T campaign, String id, String condition, String rateExpression) {
        campaign.setId(id);
        CampaignCondition campaignCondition = new CampaignCondition();
        campaignCondition.setExpression(condition);
        campaign.addCondition(campaignCondition);
        DiscountRate rate = new DiscountRatePercent();
        rate.setCalculationType(DiscountRate.CalculationType.CALCULATED);
        rate.setCalculateExpression(rateExpression);
        CampaignResultImpact result = new CampaignResultImpact();
        result.setRate(rate);
        campaign.addResult(result);
        return campaign;
    }
}
