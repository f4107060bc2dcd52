package su.obvaza.loyalty;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import su.obvaza.loyalty.service.impl.schedulingservice.QuartzSchedulingConfigurer;

/**
 * Starts the service layer without a servlet container: the context of the "webapp" profile, then
 * what the container does with the Quartz listener.
 */
public class LoyaltyApplication {

    public static AnnotationConfigApplicationContext start() {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.getEnvironment().setActiveProfiles("webapp");
        context.register(LoyaltyConfiguration.class);
        context.refresh();
        context.getBean(QuartzSchedulingConfigurer.class).contextInitialized(null);
        return context;
    }

    public static void stop(AnnotationConfigApplicationContext context) {
        context.getBean(QuartzSchedulingConfigurer.class).contextDestroyed(null);
        context.close();
    }

    public static void main(String[] args) {
        AnnotationConfigApplicationContext context = start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> stop(context)));
    }
}
