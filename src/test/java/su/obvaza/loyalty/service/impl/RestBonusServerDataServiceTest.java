/*
 * Exercises the bonus server client. Each test creates its own account and card, numbered from one
 * nanoTime tag ("A" and "B" plus the tag), so numbers differ between runs. The first test accrues
 * 150 on a card with applyAsset and reads the amount back through card, account, history and
 * date-range queries before cancelling the session. The second test checks which exception each
 * refused request raises. The third swaps the password and calls resetProfile before and after the
 * change.
 */
package su.obvaza.loyalty.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.UUID;

import org.junit.Test;

import su.obvaza.loyalty.TestApp;
import su.obvaza.loyalty.domain.cards.bonuses.Account;
import su.obvaza.loyalty.domain.cards.bonuses.AccountExtended;
import su.obvaza.loyalty.domain.cards.bonuses.Asset;
import su.obvaza.loyalty.domain.cards.bonuses.BonusCard;
import su.obvaza.loyalty.service.ServiceLoyaltyException;
import su.obvaza.loyalty.service.exception.bs.BSAccountAlreadyExistsException;
import su.obvaza.loyalty.service.exception.bs.BSAccountNotFoundException;
import su.obvaza.loyalty.service.exception.bs.BSCardAlreadyExistsException;
import su.obvaza.loyalty.service.exception.bs.BSCardNotFoundException;
import su.obvaza.loyalty.util.service.PropertyService;

/**
 * Бонусные карты, счета и операции на бонусном сервере.
 */
public class RestBonusServerDataServiceTest {

    private final RestBonusServerDataService service = TestApp.bean(RestBonusServerDataService.class);

    /**
     * Карта со счётом: начисление видно в балансе карты и счёта, в истории операций и в выборке по
     * датам; отмена сессии обнуляет баланс.
     */
    @Test
    public void bonusesAccrueOnCardAndAccountAndAreCancelled() throws Exception {
        String tag = String.valueOf(System.nanoTime());
        // The account is posted first, because the card refers to it by number.
        service.postAccount(account("A" + tag));
        service.postBonusCard(card("B" + tag, "A" + tag));
        assertTrue(service.isContainsAccount("A" + tag));
        assertTrue(service.isContainsBonusCard("B" + tag));

        String session = UUID.randomUUID().toString();
        Asset asset = new Asset();
        asset.setCardNumber("B" + tag);
        asset.setAmount(new BigDecimal("150"));
        asset.setSessionId(session);
        // Only card number, amount and session id are set on the asset; the other three arguments
        // are null.
        service.applyAsset(asset, null, null, null);

        // compareTo rather than equals, since BigDecimal equals also compares scale, so 150 and
        // 150.00 would not be equal.
        assertEquals(0, new BigDecimal("150").compareTo(service.getBonusCard("B" + tag).getBalance()));
        // Called with true and false; the returned account carries its cards, checked next.
        AccountExtended account = service.getAccount("A" + tag, true, false);
        assertEquals("B" + tag, account.getCards().get(0).getNumber());
        assertEquals(0, new BigDecimal("150").compareTo(account.getBalance()));
        // One operation on the card, read with paging arguments 0 and 10.
        assertEquals(1, service.getExtendedAssets("B" + tag, 0, 10).size());
        // The range runs from today to today, which covers the accrual just made.
        assertEquals(1, service.getExtendedAssetsByDates("B" + tag, LocalDate.now(), LocalDate.now(), 0, 10).size());
        // Transactions are looked up by the session id set on the asset.
        assertEquals(session, service.getAssetTransactions(session).get(0).getSessionId());

        // Cancelling by session, with a reason text, brings the card balance back to zero.
        service.cancelAsset(session, "Ошибка кассира");
        assertEquals(0, BigDecimal.ZERO.compareTo(service.getBonusCard("B" + tag).getBalance()));
    }

    /** Ответ 400 разбирается по errorClassName в свои исключения; прочие 400 - общая ошибка. */
    @Test
    public void badRequestsMapToBonusServerExceptions() throws Exception {
        String tag = String.valueOf(System.nanoTime());
        service.postAccount(account("A" + tag));
        service.postBonusCard(card("B" + tag, "A" + tag));

        // "X" plus the tag was never created, so every lookup of it is refused.
        assertThrows(BSCardNotFoundException.class, () -> service.getBonusCard("X" + tag));
        // For the same missing card, isContainsBonusCard answers false instead of throwing.
        assertFalse(service.isContainsBonusCard("X" + tag));
        assertThrows(BSCardNotFoundException.class, () -> service.putBonusCard("X" + tag, card("X" + tag, null), null));
        // Posting the same card number a second time raises the already-exists exception.
        assertThrows(BSCardAlreadyExistsException.class, () -> service.postBonusCard(card("B" + tag, "A" + tag)));
        assertThrows(BSAccountNotFoundException.class, () -> service.getAccount("X" + tag, null, null));
        assertFalse(service.isContainsAccount("X" + tag));
        assertThrows(BSAccountAlreadyExistsException.class, () -> service.postAccount(account("A" + tag)));

        // счёт карты не заведён, привязка без force - отказ другого класса
        ServiceLoyaltyException other = assertThrows(ServiceLoyaltyException.class,
                () -> service.putBonusCard("B" + tag, card("B" + tag, "Y" + tag), false));
        // assertSame on the class rules out every subclass, so this refusal is not mapped to any
        // specific exception.
        assertSame(ServiceLoyaltyException.class, other.getClass());
        assertEquals("Bad Request", other.getMessage());
        // With force set to true the same call succeeds and creates account "Y" plus the tag, as
        // the next check shows.
        service.putBonusCard("B" + tag, card("B" + tag, "Y" + tag), true);
        assertTrue(service.isContainsAccount("Y" + tag));
    }

    @Test
    public void wrongCredentialsAreReportedAsUnauthorized() throws Exception {
        PropertyService properties = TestApp.bean(PropertyService.class);
        String password = properties.getProperty("bonus.server.password");
        properties.setProperty("bonus.server.password", "wrong");
        // resetProfile is called after each password change, here and again in finally.
        service.resetProfile();
        try {
            assertFalse(service.isAuthorized());
            assertEquals("Unauthorized", assertThrows(ServiceLoyaltyException.class,
                    () -> service.getBonusCard("B" + System.nanoTime())).getMessage());
            // The server still counts as reachable; access and authorization are reported
            // separately.
            assertTrue(service.isAccessServer());
        } finally {
            properties.setProperty("bonus.server.password", password);
            service.resetProfile();
        }
        // After the password is restored and the profile reset, authorization succeeds again.
        assertTrue(service.isAuthorized());
    }

    /**
     * Only the number is set.
     */
    private static Account account(String number) {
        Account account = new Account();
        account.setNumber(number);
        return account;
    }

    private static BonusCard card(String number, String accountNumber) {
        BonusCard card = new BonusCard();
        card.setNumber(number);
        card.setAccountNumber(accountNumber);
        return card;
    }
}
