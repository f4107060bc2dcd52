/*
 * start refreshes an annotation context, then calls the Quartz configurer's contextInitialized and
 * logs the known job keys; stop calls contextDestroyed and then closes the context, and main ties
 * stop to JVM shutdown. The configurer is a bean, so it can be reached only after refresh and has
 * to be shut down before close.
 */
package su.obvaza.loyalty;

import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import su.obvaza.loyalty.service.impl.schedulingservice.QuartzSchedulingConfigurer;

/**
 * Starts the service layer without a servlet container: the context of the "webapp" profile, then
 * what the container does with the Quartz listener.
 */
public class LoyaltyApplication {

    private static final Logger log = LoggerFactory.getLogger(LoyaltyApplication.class);

    public static AnnotationConfigApplicationContext start() {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // The profile has to be set before refresh, because refresh is when profile-dependent
        // beans are chosen.
        context.getEnvironment().setActiveProfiles("webapp");
        context.register(LoyaltyConfiguration.class);
        context.refresh();
        context.getBean(QuartzSchedulingConfigurer.class).contextInitialized(null);
        try {
            // Lists the job keys of every group; if the scheduler fails, the error is only logged
            // and start still returns the running context.
            log.info("Контекст запущен, задания Quartz: {}",
                    new StdSchedulerFactory().getScheduler().getJobKeys(GroupMatcher.anyJobGroup()));
        } catch (SchedulerException e) {
            log.error("Планировщик Quartz недоступен", e);
        }
        return context;
    }

    public static void stop(AnnotationConfigApplicationContext context) {
        context.getBean(QuartzSchedulingConfigurer.class).contextDestroyed(null);
        context.close();
    }

    public static void main(String[] args) {
        AnnotationConfigApplicationContext context = start();
        // Runs stop on JVM shutdown, such as a normal exit or an interrupt signal.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> stop(context)));
    }
}
