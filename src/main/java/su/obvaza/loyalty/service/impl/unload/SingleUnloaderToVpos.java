/*
 * Runs the single-shop Vpos unload as two steps, YAML creation and then the Vpos unload, over the
 * context given at construction. It raises an UnloadDiscountException when either step fails.
 */
package su.obvaza.loyalty.service.impl.unload;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import su.obvaza.loyalty.service.exeptions.UnloadDiscountException;
import su.obvaza.loyalty.service.impl.unload.chains.singlechains.SingleCreateYamlChain;
import su.obvaza.loyalty.service.impl.unload.chains.singlechains.SingleVposUnloadYamlChain;

@Component
@RequiredArgsConstructor
public class SingleUnloaderToVpos implements Runnable {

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
        // This chain has only these two steps, so no database save follows the unload.
        UnloadChain unloadChain = new FullChain(beanFactory.getBean(SingleCreateYamlChain.class),
                beanFactory.getBean(SingleVposUnloadYamlChain.class));

        if (!unloadChain.execute(context)) {
            // The message is given in English and in Russian, with no shop id in either.
            throw new UnloadDiscountException("Error unloading a discount",
                    "Ошибка выгрузки дисконта");
        }
    }
}
