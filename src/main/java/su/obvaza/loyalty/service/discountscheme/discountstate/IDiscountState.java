/*
 * A scheme builder that wraps another builder, set through extended, so that states can be
 * chained.
 */
package su.obvaza.loyalty.service.discountscheme.discountstate;

import su.obvaza.loyalty.service.discountscheme.IDiscountSchemeBuilder;

public interface IDiscountState extends IDiscountSchemeBuilder {
    void extended(IDiscountSchemeBuilder discountScheme);
}
