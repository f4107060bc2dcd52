/*
 * Declares the unload side of a discount: saving an encoded discount for a shop and pushing it to
 * CS or to VPos.
 */
package su.obvaza.loyalty.service.discountscheme;

import su.obvaza.loyalty.service.impl.model.EncodedDiscount;

public interface IDiscountScheme {
    void save(String shopId, EncodedDiscount encodedDiscount);

    boolean unloadToCS(EncodedDiscount encodedDiscount, String shopId);

    void unloadToVPos(EncodedDiscount encodedDiscount);
}
