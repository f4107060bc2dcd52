/*
 * A Lombok data holder for a gift. Every field is a wrapper type and starts as null.
 */
package su.obvaza.loyaltylib.domain.java.discountsystem;

import lombok.Data;

/** Подарок результата воздействия. */
@Data
public class DiscountGift {
    private Integer catalogCode;
    private Integer count;
    private Integer minCount;
    private Boolean canCancel;
    private Boolean asGoods;
}
