/*
 * Mongo document in the couponFormat collection holding a named coupon print format as a string,
 * with a flag marking the default format.
 */
package su.obvaza.loyalty.domain;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

import lombok.Data;

/**
 * Формат печати купона (XML).
 */
@Document(collection = "couponFormat")
@Data
public class CouponFormat {
    @Id
    private String id;
    private String name;
    private String format;
    /** Формат по умолчанию. */
    private boolean defaultFormat;
}
