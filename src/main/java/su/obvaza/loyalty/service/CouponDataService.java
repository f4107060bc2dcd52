package su.obvaza.loyalty.service;

import java.time.LocalDate;

import su.obvaza.loyalty.domain.CouponSearchResult;
import su.obvaza.loyalty.domain.coupons.Coupon;

/**
 * Coupon server: search, creation, activation and removal of coupons.
 */
public interface CouponDataService {

    /**
     * True when the server can be reached; never throws.
     */
    Boolean isAccessServer();

    /**
     * One page of the coupons matching the filter.
     */
    CouponSearchResult getCouponsByPage(Integer pageSize, Integer pageNumber, String numberStarting, String mask, String campaignId,
                                        LocalDate dateBegn, LocalDate dateEnd, Coupon.CouponStatus state) throws ServiceLoyaltyException;

    /**
     * True when an active coupon matches the filter.
     */
    boolean isHasActiveCoupons(String numberStarting, String mask, String campaignId, LocalDate dateBegn, LocalDate dateEnd,
                               Coupon.CouponStatus status);

    /**
     * Removes the coupons matching the filter; isForce is sent to the server as the force flag.
     */
    void removeCoupons(boolean isForce, String numberStarting, String mask, String campaignId, LocalDate dateBegn, LocalDate dateEnd,
                       Coupon.CouponStatus state) throws ServiceLoyaltyException;

    /**
     * isHasActiveCoupons declares no checked exception, unlike this lookup and the other calls to
     * the coupon server, which throw ServiceLoyaltyException.
     */
    Coupon getCouponByNumber(String couponNumber) throws ServiceLoyaltyException;

    /**
     * Creates a coupon.
     */
    void postCoupon(Coupon coupon) throws ServiceLoyaltyException;

    /**
     * Returns nothing; re-read the coupon to see its new status.
     */
    void activateCoupon(String couponNumber) throws ServiceLoyaltyException;

    /**
     * Also void; the resulting status is known only after getCouponByNumber.
     */
    void deactivateCoupon(String couponNumber) throws ServiceLoyaltyException;

    /**
     * True when the configured credentials are accepted by the server.
     */
    boolean isAuthorized() throws ServiceLoyaltyException;
}
