/*
 * Lists shops from the cash server through ShopsController with the user's credentials, and checks
 * that listing by label groups adds the default shop without duplicates.
 */
package su.obvaza.loyalty.service.impl.rest.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import su.obvaza.loyalty.TestApp;
import su.obvaza.loyalty.domain.LoyaltyUser;
import su.obvaza.loyalty.domain.ShopGroupLabel;
import su.obvaza.loyalty.domain.ShopLabel;
import su.obvaza.loyalty.service.impl.rest.api.model.ShopInfoDto;

public class ShopsControllerTest {

    private final ShopsController controller = TestApp.bean(ShopsController.class);
    private final LoyaltyUser user = LoyaltyUser.builder().userName("manager").password("manager").build();

    @Test
    public void callsCashServerWithUserCredentials() {
        assertFalse(controller.getShops(user).isEmpty());
        LoyaltyUser stranger = LoyaltyUser.builder().userName("manager").password("wrong").build();
        // A wrong password gives an empty list rather than an exception.
        assertTrue(controller.getShops(stranger).isEmpty());
    }

    /** Магазин по умолчанию (1) есть в обеих группах меток и в списке встречается один раз. */
    @Test
    public void defaultShopInEveryGroupIsListedOnce() {
        // Both groups are expected to hold shop 1; the result must still list it only once.
        List<String> codes = controller.getShopsByGroupLabelsWithDefaultShop(List.of(group("SHOP_1"), group("MSK")), user)
                .stream().map(ShopInfoDto::getShopCode).collect(Collectors.toList());
        assertEquals(List.of("1"), codes);
    }

    /**
     * Builds a group that holds a single label with the given code.
     */
    private static ShopGroupLabel group(String labelCode) {
        ShopLabel label = new ShopLabel();
        label.setCode(labelCode);
        ShopGroupLabel group = new ShopGroupLabel();
        group.addLabel(label);
        return group;
    }
}
