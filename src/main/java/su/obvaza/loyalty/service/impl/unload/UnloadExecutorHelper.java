/*
 * Hands out unloaders of type T, each built from an UnloadContext.
 */
package su.obvaza.loyalty.service.impl.unload;

import javax.annotation.PostConstruct;

public interface UnloadExecutorHelper<T> {

	@PostConstruct
	void init();

	T getUnloader(final UnloadContext context);
}
