/*
 * Checks receipt rendering by SalesRendererController. One test builds a check with one position,
 * a percent discount and a position bonus, then looks for exact text lines in the returned HTML.
 * The other asks the cash server for a receipt and checks the found, missing and refused answers
 * with their Russian messages.
 */
package su.obvaza.loyalty.service.impl.rest.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Test;

import su.obvaza.loyalty.TestApp;
import su.obvaza.loyalty.domain.LoyaltyUser;
import su.obvaza.loyalty.domain.vpos.Check;
import su.obvaza.loyalty.domain.vpos.Discount;
import su.obvaza.loyalty.domain.vpos.EarnedBonuse;
import su.obvaza.loyalty.domain.vpos.Position;
import su.obvaza.loyalty.service.impl.rest.api.valueobjects.ResponseEntity;

/**
 * Отображение чеков рендером чеков.
 */
public class SalesRendererControllerTest {

    private final SalesRendererController controller = TestApp.bean(SalesRendererController.class);
    private final LoyaltyUser manager = LoyaltyUser.builder().userName("manager").password("manager").build();

    /** Тестовый чек уходит на рендер со скидками (тип 1 - процент) и начисленными бонусами позиций. */
    @Test
    public void testCheckIsRenderedWithDiscountsAndBonuses() {
        Discount discount = new Discount();
        discount.setDiscountRate(new BigDecimal("5"));
        discount.setDiscountSum(new BigDecimal("9.5"));
        // Type 1 is rendered as percent, as the expected line "скидка percent: 5 / -9.5" shows.
        discount.setDiscountType(1);
        EarnedBonuse bonus = new EarnedBonuse();
        bonus.setAmount(new BigDecimal("4.5"));
        bonus.setCardNumber("2000000000017");
        bonus.setIsPositionBonus(true);
        Position position = new Position();
        position.setCode("1001");
        position.setName("Молоко 3,2% 1 л");
        position.setQuant(new BigDecimal("2"));
        position.setPrice(new BigDecimal("90"));
        position.setSumWithoutDiscounts(new BigDecimal("180"));
        // 180 without discounts minus the 9.5 discount gives 170.5, the figure the rendered line
        // shows after 2 x 90.
        position.setSum(new BigDecimal("170.5"));
        position.setDiscounts(List.of(discount));
        position.setEarnedBonuses(List.of(bonus));
        Check check = new Check();
        check.setIdentifier("check-" + System.nanoTime());
        check.setSum(new BigDecimal("170.5"));
        check.setPositions(List.of(position));

        String html = controller.get(check, manager);

        // The HTML is passed as the message, so a failed check prints the whole page.
        assertTrue(html, html.contains("(" + check.getIdentifier() + ")"));
        assertTrue(html, html.contains("Молоко 3,2% 1 л [1001] 2 x 90 = 170.5"));
        assertTrue(html, html.contains("скидка percent: 5 / -9.5"));
        assertTrue(html, html.contains("бонусы 4.5 на карту 2000000000017"));
        assertTrue(html, html.contains("ИТОГО: 170.5"));
    }

    /** Чек с кассы: найденный показывается, ненайденный и ошибка сервиса объясняются по-русски. */
    @Test
    public void receiptFromCashIsShownOrExplained() {
        // A found receipt is not an error, and its body holds the item name the cash server
        // returns.
        ResponseEntity<String> found = controller.get("1", "1", 1, 1, null, manager);
        assertFalse(found.isError());
        assertTrue(found.body(), found.body().contains("Батон нарезной"));

        // Changing only the fourth argument from 1 to 99 gives the not-found error.
        ResponseEntity<String> missing = controller.get("1", "1", 1, 99, null, manager);
        assertTrue(missing.isError());
        assertEquals("Не удалось найти кассовый чек на сервере", missing.body());

        // A null third argument leads to the refusal message instead.
        ResponseEntity<String> refused = controller.get("1", "1", null, 1, null, manager);
        assertTrue(refused.isError());
        assertEquals("Кассовый сервер не поддерживает функционал передачи чека", refused.body());

        assertTrue(controller.isAccessServer());
    }
}
