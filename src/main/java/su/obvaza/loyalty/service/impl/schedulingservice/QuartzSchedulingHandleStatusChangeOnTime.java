/*
 * Quartz job that, on each firing, takes the QuartzSchedulingService stored under
 * "quartzSchedulingService" in its JobDataMap and calls handleStatusChangeOnTime.
 * @DisallowConcurrentExecution keeps runs of the same job detail from overlapping.
 */
package su.obvaza.loyalty.service.impl.schedulingservice;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * This class is based on the STATELESS concept.
 */

@DisallowConcurrentExecution
public class QuartzSchedulingHandleStatusChangeOnTime implements Job {

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        JobDetail jobDetail = context.getJobDetail();
        // A missing entry leads to a NullPointerException on the next call.
        QuartzSchedulingService quartzSchedulingService = (QuartzSchedulingService)jobDetail.getJobDataMap().get("quartzSchedulingService");
        quartzSchedulingService.handleStatusChangeOnTime();
    }

}
