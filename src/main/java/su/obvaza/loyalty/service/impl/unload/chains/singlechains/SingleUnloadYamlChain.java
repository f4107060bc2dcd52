/*
 * Sends the encoded discount held in the context to the context's shop in a single attempt and
 * records the outcome in the unload-success flag that the save step reads.
 */
package su.obvaza.loyalty.service.impl.unload.chains.singlechains;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import su.obvaza.loyalty.service.discountscheme.CSDiscountSchemeFactory;
import su.obvaza.loyalty.service.impl.unload.UnloadChain;
import su.obvaza.loyalty.service.impl.unload.UnloadContext;

@Component
public class SingleUnloadYamlChain implements UnloadChain {

    @Autowired
    private CSDiscountSchemeFactory discountSchemaFactory;

    @Override
    public boolean execute(final UnloadContext context) {
        // There is no null check or retry here, so a create step must have stored a discount
        // first.
        boolean isUnloadSuccessfully = discountSchemaFactory.getDiscountBuilder().getUnloader().unloadToCS(
                context.getEncodedDiscount(),
                context.getShop().getId());
        context.setUnloadSuccessfully(isUnloadSuccessfully);
        return isUnloadSuccessfully;
    }
}
