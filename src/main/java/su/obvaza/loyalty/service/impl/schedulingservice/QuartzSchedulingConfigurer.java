/*
 * Starts a Quartz scheduler when the servlet context comes up and registers two cron jobs: an
 * unload job and a status-change job. Both jobs share one JobDataMap carrying the
 * QuartzSchedulingService, which the job classes fetch on each run. Cron expressions are read from
 * PropertyService; if one is missing, the profile's properties are saved and the value is read
 * again. updateCronUnloadExpression can later replace the unload schedule, but it relies on the
 * scheduler and unload job that contextInitialized creates, so it must run afterwards.
 * contextDestroyed shuts the scheduler down.
 */
package su.obvaza.loyalty.service.impl.schedulingservice;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.EnableScheduling;

import su.obvaza.loyalty.util.service.PropertyService;

@Configuration
@EnableScheduling
@Profile("webapp")
public class QuartzSchedulingConfigurer implements ServletContextListener {

    private static final Logger log = LoggerFactory.getLogger(QuartzSchedulingConfigurer.class);

    @Autowired
    private PropertyService propertyService;
    @Autowired
    private QuartzSchedulingService quartzSchedulingService;

    /**
     * Kept as fields so updateCronUnloadExpression can reschedule the unload job. The
     * status-change job's detail and trigger stay local.
     */
    private JobDetail jobDetailUnload;
    private Trigger triggerUnload;
    /**
     * Assigned in contextInitialized; stays null if the factory throws.
     */
    private Scheduler scheduler;

    /**
     * Rebuilds the unload trigger from the current property value, reusing the same trigger
     * identity, and registers the unload job again.
     */
    public void updateCronUnloadExpression() {
        String cron = propertyService.getProperty("quartz.cronUnload");

        // Only one retry: after saving the profile's properties, whatever the second read returns
        // is used.
        if (cron == null) {
            propertyService.saveProperties(propertyService.getProfile());
            cron = propertyService.getProperty("quartz.cronUnload");
        }

        try {
            // Removing the job first also removes its old trigger in Quartz, so the job key and
            // trigger identity are free for scheduleJob. Failures are only logged.
            scheduler.deleteJob(jobDetailUnload.getKey());
        } catch (SchedulerException e) {
            log.error(e.toString());
        }

        triggerUnload = TriggerBuilder
                .newTrigger()
                .withIdentity("triggersQuartz", "triggerUnload")
                .withSchedule(CronScheduleBuilder.cronSchedule(cron).withMisfireHandlingInstructionDoNothing())
                .build();

        try {
            scheduler.scheduleJob(jobDetailUnload, triggerUnload);
        } catch (SchedulerException e) {
            log.error(e.toString());
        }

    }

    @Override
    public void contextInitialized(ServletContextEvent sce) {
        // Built with default settings; the scheduler comes from the factory's configuration, not
        // from Spring.
        SchedulerFactory schedFact = new StdSchedulerFactory();
        scheduler = null;

        try {
            scheduler = schedFact.getScheduler();
        } catch (SchedulerException e) {
            log.error(e.toString());
        }

        // A failed start is only logged; jobs are still scheduled on the returned scheduler.
        try {
            //Запускаем шедулер на выполнение по расписанию
            if (scheduler != null) {
                scheduler.start();
            }
        } catch (SchedulerException e) {
            log.error(e.toString());
        }

        JobBuilder jobBuilder = JobBuilder.newJob(QuartzSchedulingUnload.class);

        // One map is shared by both jobs; the key must match the one the job classes read.
        JobDataMap data = new JobDataMap();
        data.put("quartzSchedulingService", quartzSchedulingService);

        // Name and group are given in that order, so both jobs are named "jobsQuartz" and differ
        // only by group.
        jobDetailUnload = jobBuilder
                .usingJobData(data)
                .withIdentity("jobsQuartz", "jobUnload")
                .build();

        String cron = propertyService.getProperty("quartz.cronUnload");

        if (cron == null) {
            propertyService.saveProperties(propertyService.getProfile());
            cron = propertyService.getProperty("quartz.cronUnload");
        }

        triggerUnload = TriggerBuilder
                .newTrigger()
                .withIdentity("triggersQuartz", "triggerUnload")
                .withSchedule(CronScheduleBuilder.cronSchedule(cron).withMisfireHandlingInstructionDoNothing())
                .build();

        // If no scheduler could be obtained, the job is built but never registered.
        try {
            if (scheduler != null) {
                scheduler.scheduleJob(jobDetailUnload, triggerUnload);
            }
        } catch (SchedulerException e) {
            log.error(e.toString());
        }

        JobBuilder jobBuilderHandleStatusChangeOnTime = JobBuilder.newJob(QuartzSchedulingHandleStatusChangeOnTime.class);

        JobDetail jobDetailHandleStatusChangeOnTime =
                jobBuilderHandleStatusChangeOnTime
                        .usingJobData(data)
                        .withIdentity("jobsQuartz", "jobHandleStatusChangeOnTime")
                        .build();

        // Uses its own property, with the same save-and-reread fallback as the unload schedule.
        String cronStatus = propertyService.getProperty("quartz.cronHandleStatusChangeOnTime");

        if (cronStatus == null) {
            propertyService.saveProperties(propertyService.getProfile());
            cronStatus = propertyService.getProperty("quartz.cronHandleStatusChangeOnTime");
        }

        Trigger triggerHandleStatusChangeOnTime = TriggerBuilder
                .newTrigger()
                .withIdentity("triggersQuartz", "triggerHandleStatusChangeOnTime")
                .withSchedule(CronScheduleBuilder.cronSchedule(cronStatus).withMisfireHandlingInstructionDoNothing())
                .build();

        try {
            if (scheduler != null) {
                scheduler.scheduleJob(jobDetailHandleStatusChangeOnTime, triggerHandleStatusChangeOnTime);
            }
        } catch (SchedulerException e) {
            log.error(e.toString());
        }

    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        try {
            // The no-argument shutdown does not wait for running jobs to finish.
            scheduler.shutdown();
            log.info("Scheduler shutdown.");
        } catch (SchedulerException ex) {
            log.error("Scheduler shutdown error", ex);
        }
    }

}
