/*
 * Reads cash desks, currencies and shop and cash details from the cash server through the
 * controllers and RestCampaignDataService, comparing them with the fixed data the test server
 * returns. It also shows that shop and cash lookups are cached by code and that a refused request
 * yields empty lists.
 */
package su.obvaza.loyalty.service.impl.rest.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.AbstractMap.SimpleEntry;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import su.obvaza.loyalty.TestApp;
import su.obvaza.loyalty.domain.Cash;
import su.obvaza.loyalty.domain.LoyaltyUser;
import su.obvaza.loyalty.domain.Valut;
import su.obvaza.loyalty.service.impl.RestCampaignDataService;

/**
 * Кассы, валюты, сведения о магазине и кассе - справочники КС (магазины - ShopsControllerTest).
 */
public class CashControllerTest {

    private final LoyaltyUser manager = LoyaltyUser.builder().userName("manager").password("manager").build();

    @Test
    public void cashesCurrenciesShopAndCashAreRead() throws Exception {
        List<Object> terminals = TestApp.bean(CashController.class).getCashes(manager).stream()
                .map(c -> c.getProperties().get("terminalId")).collect(Collectors.toList());
        // Terminal ids are compared as an ordered list, so the order in which the server returns
        // cash desks matters.
        assertEquals(List.of("101", "201"), terminals);

        Valut rub = TestApp.bean(ValutsController.class).getValuts("1", manager).iterator().next();
        // The result is compared with a fully built Valut, so every field has to match.
        assertEquals(Valut.builder().code(643).name("Российский рубль").chr("RUB").type("1").mode(1).build(), rub);

        RestCampaignDataService cs = TestApp.bean(RestCampaignDataService.class);
        assertEquals(new SimpleEntry<>("Магазин №2 (Невский)", "2"), cs.getShopInfo(manager, "2"));
        assertEquals("2", cs.getCash(manager, "201").getProperties().get("shopCode"));
    }

    /** Сведения о магазине и кассе кэшируются по коду: повторный запрос на КС не уходит. */
    @Test
    public void shopAndCashInfoAreCachedById() throws Exception {
        RestCampaignDataService cs = TestApp.bean(RestCampaignDataService.class);
        // These first calls with valid credentials fill the cache for shop 1 and cash 101.
        SimpleEntry<String, String> shop = cs.getShopInfo(manager, "1");
        Cash cash = cs.getCash(manager, "101");
        LoyaltyUser stranger = LoyaltyUser.builder().userName("manager").password("wrong").build();
        assertEquals(shop, cs.getShopInfo(stranger, "1"));
        // assertSame shows the very same Cash object comes back, so the stranger's request is
        // answered from the cache despite the wrong password.
        assertSame(cash, cs.getCash(stranger, "101"));
    }

    /** Отказ КС (чужой пароль) даёт пустые списки, а не null. */
    @Test
    public void refusedRequestsGiveEmptyLists() {
        LoyaltyUser stranger = LoyaltyUser.builder().userName("manager").password("wrong").build();
        assertTrue(TestApp.bean(CashController.class).getCashes(stranger).isEmpty());
        assertTrue(TestApp.bean(ValutsController.class).getValuts("1", stranger).isEmpty());
    }
}
