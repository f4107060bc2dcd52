/*
 * Spring factory that supplies the injected LoyaltySchemeBuilder and, depending on
 * propertyService.isUnloadByShops, picks either the multi-shop scheme and executor or the
 * single-shop scheme and executor. The beans are fetched from beanFactory on each call, not held
 * in fields.
 */
package su.obvaza.loyalty.service.discountscheme;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import su.obvaza.loyalty.service.impl.unload.MultiUnloadToCsExecutor;
import su.obvaza.loyalty.service.impl.unload.SingleUnloadToCsExecutor;
import su.obvaza.loyalty.service.impl.unload.UnloadExecutor;

@Service
public class CSDiscountSchemeFactory extends DiscountSchemeFactory {

    @Autowired
    private LoyaltySchemeBuilder builder;

    @Override
    protected BaseLoyaltySchemeBuilder getBuilder() {
        return builder;
    }

    @Override
    protected DiscountScheme getCurrentDiscountSheme() {
        if (propertyService.isUnloadByShops()) {
            return beanFactory.getBean(DiscountSchemeMultiShop.class);
        }
        return beanFactory.getBean(DiscountSchemeSingleShop.class);
    }

    @Override
    protected UnloadExecutor getCurrentUnloadExecutor() {
        if (propertyService.isUnloadByShops()) {
            return beanFactory.getBean(MultiUnloadToCsExecutor.class);
        }
        return beanFactory.getBean(SingleUnloadToCsExecutor.class);
    }
}
