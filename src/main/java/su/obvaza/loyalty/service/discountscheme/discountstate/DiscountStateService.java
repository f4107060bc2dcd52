/*
 * Base decorator for scheme builders. Each call is forwarded to the wrapped builder held in
 * extendedScheme. isDiscountChanged adds the subclass's own isChanged test to the wrapped
 * builder's answer, so several states can be chained, each contributing one reason for a changed
 * discount.
 */
package su.obvaza.loyalty.service.discountscheme.discountstate;

import su.obvaza.loyalty.domain.LoyaltySystem;
import su.obvaza.loyalty.service.discountscheme.IDiscountScheme;
import su.obvaza.loyalty.service.discountscheme.IDiscountSchemeBuilder;
import su.obvaza.loyalty.service.exeptions.ClientException;
import su.obvaza.loyalty.service.impl.model.EncodedDiscount;
import su.obvaza.loyalty.service.impl.rest.api.model.ShopInfoDto;

public abstract class DiscountStateService implements IDiscountState {
    /**
     * Set through extended; every method dereferences it, so extended must be called before any
     * other method.
     */
    protected IDiscountSchemeBuilder extendedScheme;

    @Override
    public void extended(IDiscountSchemeBuilder discountScheme) {
        this.extendedScheme = discountScheme;
    }

    @Override
    public EncodedDiscount buildDiscount(ShopInfoDto shopInfo) {
        return extendedScheme.buildDiscount(shopInfo);
    }

    @Override
    public boolean isDiscountChanged() throws ClientException {
        // Short-circuit OR: when the wrapped builder already reports a change, this state's
        // isChanged is not run. This matters because some subclasses, such as
        // LatestKnownTagsStateService, have side effects in isChanged.
        return extendedScheme.isDiscountChanged() || isChanged();
    }

    @Override
    public String getTypeUnloader() {
        return extendedScheme.getTypeUnloader();
    }

    @Override
    public IDiscountScheme getUnloader() {
        return extendedScheme.getUnloader();
    }

    @Override
    public EncodedDiscount buildUnloaderDiscount(LoyaltySystem discountSystem, LoyaltySystem secondTreeSystem, LoyaltySystem bonusSystem, LoyaltySystem bonusPeriodicSystem, LoyaltySystem limitSystem, ShopInfoDto shopInfo) {
        return extendedScheme.buildUnloaderDiscount(discountSystem, secondTreeSystem, bonusSystem, bonusPeriodicSystem, limitSystem, shopInfo);
    }

    protected abstract boolean isChanged() throws ClientException;
}
