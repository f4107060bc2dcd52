/*
 * Registers the unload pipeline pieces as Spring beans: YAML and database chains obtained from a
 * fresh ChainFactory and cast to their concrete types, plus CS and VPOS unloaders that each wrap
 * an UnloadContext. Every bean except the multi-create chain is prototype-scoped, so each lookup
 * or injection builds a new instance instead of sharing state between unload runs.
 */
package su.obvaza.loyalty.service.impl.unload;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

import su.obvaza.loyalty.service.impl.unload.chains.SaveToDbChain;
import su.obvaza.loyalty.service.impl.unload.chains.multichains.MultiCreateYamlChain;
import su.obvaza.loyalty.service.impl.unload.chains.multichains.MultiUnloadYamlChain;
import su.obvaza.loyalty.service.impl.unload.chains.singlechains.SingleCreateYamlChain;
import su.obvaza.loyalty.service.impl.unload.chains.singlechains.SingleUnloadYamlChain;

@Configuration
public class UnloadConfig {

	/**
	 * Default singleton scope gives one shared multi-create chain for the whole application
	 * context. The cast throws ClassCastException if the factory returns a different chain type
	 * for MULTI_CREATE.
	 */
	@Bean
	public MultiCreateYamlChain multiCreateYamlChain() {
		return (MultiCreateYamlChain) new ChainFactory().getChain(ChainFactory.Chains.MULTI_CREATE);
	}

	@Bean
	@Scope(SCOPE_PROTOTYPE)
	public MultiUnloadYamlChain multiUnloadYamlChain() {
		return (MultiUnloadYamlChain) new ChainFactory().getChain(ChainFactory.Chains.MULTI_UNLOAD);
	}

	@Bean
	@Scope(SCOPE_PROTOTYPE)
	public SaveToDbChain saveToDbChain() {
		return (SaveToDbChain) new ChainFactory().getChain(ChainFactory.Chains.SAVE_TO_DB);
	}

	/**
	 * When getBean is called without arguments, Spring supplies the context from the prototype
	 * unloadContext bean, so each unloader gets its own new context.
	 */
	@Bean
	@Scope(SCOPE_PROTOTYPE)
	public MultiUnloaderToCs multiUnloaderToCs(final UnloadContext context) {
		return new MultiUnloaderToCs(context);
	}

	@Bean
	@Scope(SCOPE_PROTOTYPE)
	public SingleUnloaderToCs singleUnloaderToCs(final UnloadContext context) {
		return new SingleUnloaderToCs(context);
	}

	@Bean
	@Scope(SCOPE_PROTOTYPE)
	public SingleUnloaderToVpos singleUnloaderToVpos(final UnloadContext context) {
		return new SingleUnloaderToVpos(context);
	}

	@Bean
	@Scope(SCOPE_PROTOTYPE)
	public SingleCreateYamlChain singleCreateYamlChain(final UnloadContext context) {
		return (SingleCreateYamlChain) new ChainFactory().getChain(ChainFactory.Chains.SINGLE_CREATE);
	}

	@Bean
	@Scope(SCOPE_PROTOTYPE)
	public SingleUnloadYamlChain singleUnloadYamlChain(final UnloadContext context) {
		return (SingleUnloadYamlChain) new ChainFactory().getChain(ChainFactory.Chains.SINGLE_UNLOAD);
	}

	@Bean
	@Scope(SCOPE_PROTOTYPE)
	public UnloadContext unloadContext() {
		return new UnloadContext();
	}
}
