/*
 * Builds the encoded discount from the five discount systems and the shop held in the
 * UnloadContext, then stores it back into the context for the later unload step.
 */
package su.obvaza.loyalty.service.impl.unload.chains.multichains;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import su.obvaza.loyalty.service.discountscheme.CSDiscountSchemeFactory;
import su.obvaza.loyalty.service.impl.model.EncodedDiscount;
import su.obvaza.loyalty.service.impl.unload.UnloadChain;
import su.obvaza.loyalty.service.impl.unload.UnloadContext;

@Component
public class MultiCreateYamlChain implements UnloadChain {

    @Autowired
    private CSDiscountSchemeFactory discountSchemaFactory;

    @Override
    public boolean execute(final UnloadContext context) {
        EncodedDiscount encodedDiscount = discountSchemaFactory.getDiscountBuilder().buildUnloaderDiscount(
                context.getDiscountSystem(),
                context.getSecondTreeSystem(),
                context.getBonusSystem(),
                context.getBonusPeriodicSystem(),
                context.getLimitSystem(),
                context.getShop());
        // The value is stored even when it is null, so the next unload step sees the null and
        // skips sending; a null also makes this step return false.
        context.setEncodedDiscount(encodedDiscount);

        return encodedDiscount != null;
    }
}
