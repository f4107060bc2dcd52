package su.obvaza.loyalty.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import su.obvaza.loyalty.domain.cards.EntitySearchResult;
import su.obvaza.loyalty.domain.coupons.Coupon;

/**
 * Страница купонов сервера купонов.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CouponSearchResult extends EntitySearchResult<Coupon> {
}
