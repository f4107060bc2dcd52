package su.obvaza.loyalty.service.impl.rest.api;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import su.obvaza.loyalty.TestApp;
import su.obvaza.loyalty.domain.LoyaltyUser;

public class ShopsControllerTest {

    @Test
    public void callsCashServerWithUserCredentials() {
        ShopsController controller = TestApp.bean(ShopsController.class);
        LoyaltyUser user = LoyaltyUser.builder().userName("manager").password("manager").build();
        assertFalse(controller.getShops(user).isEmpty());
        LoyaltyUser stranger = LoyaltyUser.builder().userName("manager").password("wrong").build();
        assertTrue(controller.getShops(stranger).isEmpty());
    }
}
