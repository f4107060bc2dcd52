/*
 * Runs one shop's unload as a pool task. It chains YAML creation, YAML unload and a database save
 * over the context it was built with, and turns a failed chain into an UnloadDiscountException.
 */
package su.obvaza.loyalty.service.impl.unload;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import su.obvaza.loyalty.service.exeptions.UnloadDiscountException;
import su.obvaza.loyalty.service.impl.unload.chains.SaveToDbChain;
import su.obvaza.loyalty.service.impl.unload.chains.multichains.MultiCreateYamlChain;
import su.obvaza.loyalty.service.impl.unload.chains.multichains.MultiUnloadYamlChain;

@Component
@RequiredArgsConstructor
public class MultiUnloaderToCs implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(MultiUnloaderToCs.class);

    @Autowired
    private BeanFactory beanFactory;

    @Getter
    private final UnloadContext context;

    @Override
    public void run() {
        try {
            // run cannot throw checked exceptions, so an interrupt is caught here and the thread's
            // flag is restored. A failed unload still leaves as the unchecked exception below.
            unloadDiscountSchemaToShop(context);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void unloadDiscountSchemaToShop(UnloadContext context) throws InterruptedException {
        // The order matters: the database save runs only after the create and unload steps have
        // both returned true.
        UnloadChain unloadChain = new FullChain(
                beanFactory.getBean(MultiCreateYamlChain.class),
                beanFactory.getBean(MultiUnloadYamlChain.class),
                beanFactory.getBean(SaveToDbChain.class));

        String shopId = context.getShop().getId();

        if (!unloadChain.execute(context)) {
            // The message is given in English and in Russian, both naming the shop id.
            throw new UnloadDiscountException("Error unloading a discount to shop " + shopId,
                    "Ошибка выгрузки дисконта для магазина " + shopId);
        }
    }
}
