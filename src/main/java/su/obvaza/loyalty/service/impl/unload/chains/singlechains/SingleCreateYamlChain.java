/*
 * Builds the encoded discount for the context's shop from the discount, second-tree, bonus,
 * periodic-bonus and limit systems in the UnloadContext and keeps it in the context.
 */
package su.obvaza.loyalty.service.impl.unload.chains.singlechains;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import su.obvaza.loyalty.service.discountscheme.CSDiscountSchemeFactory;
import su.obvaza.loyalty.service.impl.model.EncodedDiscount;
import su.obvaza.loyalty.service.impl.unload.UnloadChain;
import su.obvaza.loyalty.service.impl.unload.UnloadContext;

@Component
public class SingleCreateYamlChain implements UnloadChain {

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
        // The result goes into the context before the check, so a null replaces any earlier value
        // and the next step reads it; a null also makes this step return false.
        context.setEncodedDiscount(encodedDiscount);

        return encodedDiscount != null;
    }
}
