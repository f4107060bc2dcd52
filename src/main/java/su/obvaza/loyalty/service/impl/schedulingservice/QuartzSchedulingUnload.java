/*
 * Quartz job that takes the QuartzSchedulingService out of its job data map and calls unload.
 * @DisallowConcurrentExecution stops Quartz from running two executions of the same job detail at
 * once.
 */
package su.obvaza.loyalty.service.impl.schedulingservice;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import su.obvaza.loyalty.service.exeptions.ServerException;

@DisallowConcurrentExecution
public class QuartzSchedulingUnload implements Job {

    private static final Logger log = LoggerFactory.getLogger(QuartzSchedulingUnload.class);

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        try {
            JobDetail jobDetail = context.getJobDetail();
            // The entry must be stored under exactly this key when the job is built, or the lookup
            // yields null.
            QuartzSchedulingService quartzSchedulingService = (QuartzSchedulingService) jobDetail.getJobDataMap()
                    .get("quartzSchedulingService");
            quartzSchedulingService.unload();
        } catch (ServerException e) {
            // The ServerException is only logged, so Quartz sees the execution as completed
            // normally.
            log.error(e.toString());
        }
    }
}
