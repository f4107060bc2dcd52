/*
 * Wraps another scheme builder while also acting as the unloader. While a discount is being built,
 * it captures the wrapped builder's unloader in discountScheme. Its save and unload calls are then
 * forwarded to that unloader. Subclasses add their own change checks through isChanged.
 */
package su.obvaza.loyalty.service.discountscheme.discountstate;

import org.springframework.beans.factory.annotation.Autowired;

import su.obvaza.loyalty.domain.LoyaltySystem;
import su.obvaza.loyalty.service.discountscheme.IDiscountScheme;
import su.obvaza.loyalty.service.impl.model.EncodedDiscount;
import su.obvaza.loyalty.service.impl.rest.api.model.ShopInfoDto;
import su.obvaza.loyalty.util.service.PropertyService;

public abstract class ActivityTrackingDiscountState extends DiscountStateService implements IDiscountScheme {
    @Autowired
    protected PropertyService propertyService;

    /**
     * Null until buildDiscount or buildUnloaderDiscount has run; save, unloadToVPos and unloadToCS
     * dereference it, so calling them first throws NullPointerException.
     */
    protected IDiscountScheme discountScheme;

    /**
     * Returns this decorator instead of the wrapped unloader, so callers unload through it and it
     * forwards each call to discountScheme.
     */
    @Override
    public IDiscountScheme getUnloader() {
        return this;
    }

    @Override
    public EncodedDiscount buildDiscount(ShopInfoDto shopInfo) {
        discountScheme = extendedScheme.getUnloader();

        return super.buildDiscount(shopInfo);
    }

    @Override
    public void save(String shopId, EncodedDiscount encodedDiscount) {
        discountScheme.save(shopId, encodedDiscount);
    }

    @Override
    public void unloadToVPos(EncodedDiscount encodedDiscount) {
        discountScheme.unloadToVPos(encodedDiscount);
    }

    @Override
    public boolean unloadToCS(EncodedDiscount encodedDiscount, String shopId) {
        return discountScheme.unloadToCS(encodedDiscount, shopId);
    }

    @Override
    public EncodedDiscount buildUnloaderDiscount(LoyaltySystem discountSystem, LoyaltySystem secondTreeSystem, LoyaltySystem bonusSystem, LoyaltySystem bonusPeriodicSystem, LoyaltySystem limitSystem, ShopInfoDto shopInfo) {
        discountScheme = extendedScheme.getUnloader();

        return extendedScheme.buildUnloaderDiscount(discountSystem, secondTreeSystem, bonusSystem, bonusPeriodicSystem, limitSystem, shopInfo);
    }
}
