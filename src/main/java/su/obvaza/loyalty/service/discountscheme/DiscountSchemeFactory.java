/*
 * Template for assembling an unloader: subclasses supply the scheme, the loyalty builder and the
 * unload executor. getDiscountBuilder injects the builder into the scheme and wraps it in a chain
 * of state-service beans. MetaInfoStateService is innermost, TypeUnloadStateService wraps it, and
 * LatestKnownTagsStateService is outermost, added only when unloading by shops. Callers receive
 * the outermost wrapper, not the scheme itself.
 */
package su.obvaza.loyalty.service.discountscheme;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;

import su.obvaza.loyalty.service.discountscheme.discountstate.IDiscountState;
import su.obvaza.loyalty.service.discountscheme.discountstate.LatestKnownTagsStateService;
import su.obvaza.loyalty.service.discountscheme.discountstate.MetaInfoStateService;
import su.obvaza.loyalty.service.discountscheme.discountstate.TypeUnloadStateService;
import su.obvaza.loyalty.service.impl.unload.UnloadExecutor;
import su.obvaza.loyalty.util.service.PropertyService;

public abstract class DiscountSchemeFactory {

    @Autowired
    protected BeanFactory beanFactory;

    @Autowired
    protected PropertyService propertyService;

    public IDiscountSchemeBuilder getDiscountBuilder() {
        DiscountScheme discountScheme = getCurrentDiscountSheme();
        discountScheme.setBuilder(getBuilder());
        IDiscountSchemeBuilder warppedBuilder = wrapBuilder(discountScheme);
        return warppedBuilder;
    }

    public UnloadExecutor getUnloadExecutor() {
        return getCurrentUnloadExecutor();
    }

    private IDiscountSchemeBuilder wrapBuilder(IDiscountSchemeBuilder builder) {
        builder = wrapBuilderInDiscountState(builder, MetaInfoStateService.class);
        builder = wrapBuilderInDiscountState(builder, TypeUnloadStateService.class);
        if (propertyService.isUnloadByShops()) {
            builder = wrapBuilderInDiscountState(builder, LatestKnownTagsStateService.class);
        }
        return builder;
    }

    /**
     * The state bean is told, through extended, which builder it wraps, and it then becomes the
     * builder for the next wrapping step.
     */
    private <T extends IDiscountState> IDiscountSchemeBuilder wrapBuilderInDiscountState(
            IDiscountSchemeBuilder builder, Class<T> classStateService) {
        IDiscountState discountState = beanFactory.getBean(classStateService);
        discountState.extended(builder);
        return discountState;
    }

    protected abstract BaseLoyaltySchemeBuilder getBuilder();

    protected abstract DiscountScheme getCurrentDiscountSheme();

    protected abstract UnloadExecutor getCurrentUnloadExecutor();
}
