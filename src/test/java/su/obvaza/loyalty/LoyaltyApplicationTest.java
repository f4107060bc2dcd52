/*
 * Starts the application and checks that it leaves its Quartz scheduler running with two jobs
 * named "jobsQuartz", in groups jobUnload and jobHandleStatusChangeOnTime.
 */
package su.obvaza.loyalty;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;

public class LoyaltyApplicationTest {

    @Test
    public void startSchedulesUnloadAndStateChangeJobs() throws Exception {
        TestApp.context();
        // Relies on getScheduler returning the scheduler the application already started under the
        // same name. A fresh scheduler would not be started.
        Scheduler scheduler = new StdSchedulerFactory().getScheduler();
        assertTrue(scheduler.isStarted());
        assertTrue(scheduler.checkExists(JobKey.jobKey("jobsQuartz", "jobUnload")));
        assertTrue(scheduler.checkExists(JobKey.jobKey("jobsQuartz", "jobHandleStatusChangeOnTime")));
    }
}
