package su.obvaza.loyalty;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import su.obvaza.loyalty.service.impl.schedulingservice.QuartzSchedulingConfigurer;
import su.obvaza.loyalty.stubs.StubsLauncher;
import su.obvaza.loyalty.util.service.PropertyService;

/** The stand-ins and the program, started once for all tests of the JVM. */
public final class TestApp {

    /**
     * Guarded by the class lock of context().
     */
    private static AnnotationConfigApplicationContext context;

    private TestApp() {
    }

    public static synchronized AnnotationConfigApplicationContext context() {
        if (context == null) {
            try {
                // If the stubs fail, context stays null and the next call tries the whole start
                // again.
                StubsLauncher.startAll();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            context = LoyaltyApplication.start();
            // the tests run the unload themselves: the scheduled one is moved far away
            context.getBean(PropertyService.class).setProperty("quartz.cronUnload", "0 0 0 1 1 ? 2099");
            // Called after setProperty, so the job is rescheduled with the new cron.
            context.getBean(QuartzSchedulingConfigurer.class).updateCronUnloadExpression();
        }
        return context;
    }

    /**
     * Starts everything on first use, so a test may call bean before context.
     */
    public static <T> T bean(Class<T> type) {
        return context().getBean(type);
    }
}
