/*
 * Defines one unload step: it works on a shared UnloadContext and returns true to let the next
 * step run or false to stop the chain.
 */
package su.obvaza.loyalty.service.impl.unload;

public interface UnloadChain {
    boolean execute(UnloadContext context) throws InterruptedException;
}
