/*
 * Registers a cron-triggered Quartz job for removing campaigns and lets it be paused. init runs
 * after injection through @PostConstruct, then creates and starts a scheduler. start builds the
 * job and its trigger from properties and schedules them, replacing any job already under the same
 * key. stop pauses that job. start depends on init having produced a scheduler.
 */
package su.obvaza.loyalty.service.impl.schedulingservice;

import javax.annotation.PostConstruct;

import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import su.obvaza.loyalty.util.service.PropertyService;

@Component
public class RemovalCampaignScheduler implements SwitchSchedulerState {

    @Autowired
    QuartzSchedulingService quartzSchedulingService;

    @Autowired
    private PropertyService propertyService;

    /**
     * This stays null if the factory fails in init. In that case stop skips its work because of
     * its null check.
     */
    Scheduler scheduler;

    @Override
    public void start() {
        JobDataMap jobDataMap = new JobDataMap();
        jobDataMap.put("quartzSchedulingService", quartzSchedulingService);
        // quantityDays is stored as the raw property value, and converting it to a number is left
        // to the job.
        jobDataMap.put("quantityDays", propertyService.getProperty("removalCampaign.quantityDays"));
        JobDetail job = JobBuilder.newJob(QuartzSchedulingRemovalCampaign.class)
                .withIdentity("removalCampaignJob")
                .usingJobData(jobDataMap)
                .build();
        // An unparsable cron expression makes cronSchedule throw a RuntimeException before
        // anything is scheduled.
        String cronStatus = propertyService.getProperty("quartz.cronRemovalCampaign");
        Trigger trigger = TriggerBuilder.newTrigger()
                .withIdentity("jobsRemovalCampaign")
                .withSchedule(CronScheduleBuilder.cronSchedule(cronStatus))
                .build();
        try {
            // Deleting first also removes the old job's triggers. This lets a repeated start
            // re-register the job with fresh data and a new cron rather than failing because the
            // key already exists.
            if (scheduler.checkExists(job.getKey())) {
                scheduler.deleteJob(job.getKey());
                scheduler.scheduleJob(job, trigger);

            } else scheduler.scheduleJob(job, trigger);
        } catch (SchedulerException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void stop() {
        try {
            if (scheduler != null) {
                // The job key matches the identity given in start. Nothing here resumes the job,
                // but calling start again replaces it with an active one.
                scheduler.pauseJob(JobKey.jobKey("removalCampaignJob"));
            }
        } catch (SchedulerException e) {
            throw new RuntimeException(e);
        }
    }

    @PostConstruct
    public void init() {
        Logger log = LoggerFactory.getLogger(RemovalCampaignScheduler.class);
        try {
            // StdSchedulerFactory with no arguments uses the default Quartz configuration.
            scheduler = new StdSchedulerFactory().getScheduler();
        } catch (SchedulerException e) {
            log.error("Error init scheduler", e);
        }
        try {
            scheduler.start();
        } catch (SchedulerException e) {
            log.error("Error starting scheduler", e);
        }
    }
}
