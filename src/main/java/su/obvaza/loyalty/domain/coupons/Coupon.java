package su.obvaza.loyalty.domain.coupons;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Купон сервера купонов (rest/coupon/coupons).
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class Coupon {
    private String number;
    private String campaignId;
    /**
     * The state is sent as its constant name, e.g. state=ACTIVE, since the enum does not override
     * toString().
     */
    private CouponStatus state;

    /**
     * Состояние купона; toString() передается в фильтр как параметр state.
     */
    public enum CouponStatus {
        ACTIVE,
        USED,
        EXPIRED
    }
}
