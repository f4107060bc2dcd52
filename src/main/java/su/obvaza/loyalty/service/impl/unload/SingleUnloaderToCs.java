/*
 * Runs the single-shop Cs unload: YAML creation, YAML unload and a database save, in that order,
 * over the context given at construction.
 */
package su.obvaza.loyalty.service.impl.unload;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import su.obvaza.loyalty.service.impl.unload.chains.SaveToDbChain;
import su.obvaza.loyalty.service.impl.unload.chains.singlechains.SingleCreateYamlChain;
import su.obvaza.loyalty.service.impl.unload.chains.singlechains.SingleUnloadYamlChain;

@Component
@RequiredArgsConstructor
public class SingleUnloaderToCs implements Runnable {

    @Autowired
    private BeanFactory beanFactory;

    private final UnloadContext context;

    @Override
    public void run() {
        try {
            // An interrupt is caught here and the thread's flag is restored, because run cannot
            // throw checked exceptions.
            unloadDiscountSchema(context);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void unloadDiscountSchema(UnloadContext context) throws InterruptedException {
        // Each step runs only if the one before returned true, so the database save follows a
        // successful unload.
        UnloadChain unloadChain = new FullChain(
                beanFactory.getBean(SingleCreateYamlChain.class),
                beanFactory.getBean(SingleUnloadYamlChain.class),
                beanFactory.getBean(SaveToDbChain.class));

        // A false result from the chain ends this call without raising an error.
        unloadChain.execute(context);
    }
}
