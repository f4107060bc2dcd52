/*
 * Maps each Chains constant to a new unload step, so a caller can pick a step by name instead of
 * by class. Every call builds a fresh instance with new, and a null argument matches no branch and
 * yields null.
 */
package su.obvaza.loyalty.service.impl.unload;

import su.obvaza.loyalty.service.impl.unload.chains.SaveToDbChain;
import su.obvaza.loyalty.service.impl.unload.chains.multichains.MultiCreateYamlChain;
import su.obvaza.loyalty.service.impl.unload.chains.multichains.MultiUnloadYamlChain;
import su.obvaza.loyalty.service.impl.unload.chains.singlechains.SingleCreateYamlChain;
import su.obvaza.loyalty.service.impl.unload.chains.singlechains.SingleUnloadYamlChain;

public class ChainFactory {

    public enum Chains {
        MULTI_CREATE,
        MULTI_UNLOAD,
        SAVE_TO_DB,
        SINGLE_CREATE,
        SINGLE_UNLOAD
    }

    /**
     * The steps are compared by identity, which is enough for enum constants. At most one branch
     * can match, so the order of the branches has no effect.
     */
    public UnloadChain getChain(Chains chain) {
        if (Chains.MULTI_CREATE == chain) {
            return new MultiCreateYamlChain();
        } else if (Chains.MULTI_UNLOAD == chain) {
            return new MultiUnloadYamlChain();
        } else if (Chains.SAVE_TO_DB == chain) {
            return new SaveToDbChain();
        } else if (Chains.SINGLE_CREATE == chain) {
            return new SingleCreateYamlChain();
        } else if (Chains.SINGLE_UNLOAD == chain) {
            return new SingleUnloadYamlChain();
        }

        // Reached only when chain is null, since each of the five constants returns above.
        return null;
    }
}
