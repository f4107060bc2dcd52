/*
 * Quartz job that removes expired campaigns, taking both the service and the day count from its
 * JobDataMap; concurrent runs of one detail are disallowed.
 */
package su.obvaza.loyalty.service.impl.schedulingservice;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

@DisallowConcurrentExecution
public class QuartzSchedulingRemovalCampaign implements Job {
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        QuartzSchedulingService quartzSchedulingService = (QuartzSchedulingService) jobExecutionContext.getJobDetail().getJobDataMap().get("quartzSchedulingService");
        // The day count goes through toString, so a stored "30" or 30 both give 30; a missing key
        // throws NullPointerException and non-numeric text throws NumberFormatException.
        quartzSchedulingService.removeExpiredCampaign(Integer.valueOf(jobExecutionContext.getJobDetail().getJobDataMap().get("quantityDays").toString()));
    }
}
