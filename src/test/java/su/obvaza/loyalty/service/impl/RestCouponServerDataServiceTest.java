/*
 * Tests of RestCouponServerDataService against the coupon server: two coupons are posted under a
 * unique number prefix, one is activated, they are counted and filtered, then removed first
 * without and then with the force flag. A second test covers lookups of unknown and empty numbers,
 * which fail with different exception types, and checks the server mode flag.
 */
package su.obvaza.loyalty.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import su.obvaza.loyalty.TestApp;
import su.obvaza.loyalty.domain.coupons.Coupon;
import su.obvaza.loyalty.domain.coupons.Coupon.CouponStatus;
import su.obvaza.loyalty.service.EmptyBonusCardRequestException;
import su.obvaza.loyalty.service.ServiceLoyaltyException;

/**
 * Купоны на купонном сервере.
 */
public class RestCouponServerDataServiceTest {

    private final RestCouponServerDataService service = TestApp.bean(RestCouponServerDataService.class);

    /**
     * Купоны создаются, активируются и ищутся по началу номера; удаление без force оставляет
     * активный купон, с force удаляет всё.
     */
    @Test
    public void couponsAreCreatedActivatedAndRemovedByFilter() throws Exception {
        // Unique prefix; every filter below uses it, so counts only see this test's two coupons.
        String prefix = "coupon-" + System.nanoTime() + "-";
        service.postCoupon(coupon(prefix + "1"));
        service.postCoupon(coupon(prefix + "2"));
        // Both coupons are still inactive right after posting.
        assertFalse(service.isHasActiveCoupons(prefix, null, null, null, null, CouponStatus.ACTIVE));

        service.activateCoupon(prefix + "1");

        assertEquals(CouponStatus.ACTIVE, service.getCouponByNumber(prefix + "1").getState());
        assertTrue(service.isHasActiveCoupons(prefix, null, null, null, null, CouponStatus.ACTIVE));
        // Filtering by number prefix alone counts both coupons, active or not.
        assertEquals(2, service.getCouponsByPage(10, 0, prefix, null, null, null, null, null).getTotalElements());
        // A wildcard pattern, the campaign id set by coupon() and the ACTIVE status together
        // narrow the count to the one activated coupon.
        assertEquals(1, service.getCouponsByPage(10, 0, null, prefix + "*", "camp-coupons", null, null, CouponStatus.ACTIVE)
                .getTotalElements());

        // Without force only the inactive coupon is removed; the active one stays.
        service.removeCoupons(false, prefix, null, null, null, null, null);
        List<Coupon> left = service.getCouponsByPage(10, 0, prefix, null, null, null, null, null).getContent();
        assertEquals(1, left.size());
        assertEquals(prefix + "1", left.get(0).getNumber());
        service.deactivateCoupon(prefix + "1");
        // Deactivation moves the coupon to EXPIRED, not back to its earlier state.
        assertEquals(CouponStatus.EXPIRED, service.getCouponByNumber(prefix + "1").getState());
        // With force the remaining coupon goes too, so the prefix search ends empty.
        service.removeCoupons(true, prefix, null, null, null, null, null);
        assertTrue(service.getCouponsByPage(10, 0, prefix, null, null, null, null, null).getContent().isEmpty());
    }

    @Test
    public void unknownCouponIsNotFoundAndServerManagesCoupons() throws Exception {
        ServiceLoyaltyException missing = assertThrows(ServiceLoyaltyException.class,
                () -> service.getCouponByNumber("missing-" + System.nanoTime()));
        assertEquals("Coupon not found", missing.getMessage());
        // An empty number is refused with its own exception type rather than the not-found
        // message.
        assertThrows(EmptyBonusCardRequestException.class, () -> service.getCouponByNumber(""));
        assertThrows(ServiceLoyaltyException.class, () -> service.activateCoupon("missing-" + System.nanoTime()));
        assertTrue(service.isServerModeRelatedToCouponServer());
    }

    /**
     * Every test coupon belongs to "camp-coupons", which the campaign filter above relies on.
     */
    private static Coupon coupon(String number) {
        Coupon coupon = new Coupon();
        coupon.setNumber(number);
        coupon.setCampaignId("camp-coupons");
        return coupon;
    }
}
