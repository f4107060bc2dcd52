/*
 * Contract for producing an EncodedDiscount, from shop info or from five loyalty systems, for
 * reporting whether the discount has changed, and for exposing the IDiscountScheme that unloads
 * the result together with a string naming its type.
 */
package su.obvaza.loyalty.service.discountscheme;

import su.obvaza.loyalty.domain.LoyaltySystem;
import su.obvaza.loyalty.service.exeptions.ClientException;
import su.obvaza.loyalty.service.impl.model.EncodedDiscount;
import su.obvaza.loyalty.service.impl.rest.api.model.ShopInfoDto;

public interface IDiscountSchemeBuilder {

    EncodedDiscount buildDiscount(ShopInfoDto shopInfo);

    /**
     * Declared to throw ClientException, so callers and wrapping states that combine several
     * change checks must handle it.
     */
    boolean isDiscountChanged() throws ClientException;

    String getTypeUnloader();

    IDiscountScheme getUnloader();

    EncodedDiscount buildUnloaderDiscount(LoyaltySystem discountSystem,
                                          LoyaltySystem secondTreeSystem,
                                          LoyaltySystem bonusSystem,
                                          LoyaltySystem bonusPeriodicSystem,
                                          LoyaltySystem limitSystem,
                                          ShopInfoDto shopInfo);
}
