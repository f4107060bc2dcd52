/*
 * Composes several unload steps into one step that runs them in the given order over a single
 * shared context and stops at the first step that reports failure.
 */
package su.obvaza.loyalty.service.impl.unload;

public class FullChain implements UnloadChain {

    private final UnloadChain[] chains;

    FullChain(UnloadChain... chains) {
        this.chains = chains;
    }

    @Override
    public boolean execute(UnloadContext context) throws InterruptedException {

        for (final UnloadChain unloadChain : chains) {
            // A false result skips every later step. With no steps, the loop ends at once and the
            // chain reports success.
            if (!unloadChain.execute(context)) {
                return false;
            }
        }

        return true;
    }
}
