/*
 * Sends the encoded discount that the create step prepared to the context's shop through the
 * unloader, and retries with growing pauses if the first attempt fails. The outcome is written to
 * the context's unload-success flag, which the save step checks before storing anything.
 */
package su.obvaza.loyalty.service.impl.unload.chains.multichains;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import su.obvaza.loyalty.service.discountscheme.CSDiscountSchemeFactory;
import su.obvaza.loyalty.service.impl.model.EncodedDiscount;
import su.obvaza.loyalty.service.impl.unload.UnloadChain;
import su.obvaza.loyalty.service.impl.unload.UnloadContext;

@Component
public class MultiUnloadYamlChain implements UnloadChain {

    @Autowired
    private CSDiscountSchemeFactory discountSchemaFactory;

    @Override
    public boolean execute(final UnloadContext context) throws InterruptedException {
        boolean isUnloadSuccessfully = false;
        EncodedDiscount encodedDiscount = context.getEncodedDiscount();
        // With no encoded discount, nothing is sent and the flag is set to false.
        if (encodedDiscount != null) {
            isUnloadSuccessfully = discountSchemaFactory.getDiscountBuilder().getUnloader().unloadToCS(
                    encodedDiscount,
                    context.getShop().getId());
            if (!isUnloadSuccessfully) {
                isUnloadSuccessfully = retryUnloadChain(context, encodedDiscount);
            }
        }
        context.setUnloadSuccessfully(isUnloadSuccessfully);

        return isUnloadSuccessfully;
    }

    /**
     * Starting from the context's delay in milliseconds, a delay of 100 gives pauses of 200, 400,
     * 800 and 1600 before up to four more attempts, stopping at the first success; the loop ends
     * once the counter passes maxRetries.
     */
    private boolean retryUnloadChain(UnloadContext context, EncodedDiscount encodedDiscount) throws InterruptedException {
        int executionCounter = 0;
        int delayTime = context.getDelayTime();
        final int maxRetries = 3;
        boolean result;
        // each retry doubles the delay before the next attempt
        do {
            executionCounter++;
            delayTime *= 2;
            Thread.sleep(delayTime);
            result = discountSchemaFactory.getDiscountBuilder().getUnloader().unloadToCS(
                    encodedDiscount,
                    context.getShop().getId());
        } while (executionCounter <= maxRetries && !result);
        return result;
    }
}
