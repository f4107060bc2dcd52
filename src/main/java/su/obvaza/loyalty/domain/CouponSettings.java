package su.obvaza.loyalty.domain;

import lombok.Data;

/**
 * Параметры купона, подставляемые в шаблон.
 */
@Data
public class CouponSettings {
    /**
     * These values are substituted into the coupon template. They are plain strings with no
     * checks.
     */
    private String id;
    private String number;
    private String name;
}
