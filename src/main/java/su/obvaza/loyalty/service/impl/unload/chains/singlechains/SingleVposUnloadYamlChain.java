/*
 * Pushes the encoded discount from the context through the unloader's VPos path and turns an
 * UnloadDiscountException into a false result.
 */
package su.obvaza.loyalty.service.impl.unload.chains.singlechains;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import su.obvaza.loyalty.service.discountscheme.CSDiscountSchemeFactory;
import su.obvaza.loyalty.service.exeptions.UnloadDiscountException;
import su.obvaza.loyalty.service.impl.unload.UnloadChain;
import su.obvaza.loyalty.service.impl.unload.UnloadContext;

@Component
public class SingleVposUnloadYamlChain implements UnloadChain {

    @Autowired
    private CSDiscountSchemeFactory discountSchemaFactory;

    @Override
    public boolean execute(final UnloadContext context) {
        // Unlike the other unload steps, this one does not set the context's unload-success flag,
        // so it leaves the save step's gate as it was.
        try {
            discountSchemaFactory.getDiscountBuilder().getUnloader().unloadToVPos(context.getEncodedDiscount());
            return true;
        } catch (UnloadDiscountException e) {
            return false;
        }
    }
}
