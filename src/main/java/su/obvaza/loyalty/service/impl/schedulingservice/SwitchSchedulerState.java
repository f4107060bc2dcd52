/*
 * Start and stop contract for switching a scheduled job on or off.
 */
package su.obvaza.loyalty.service.impl.schedulingservice;

public interface SwitchSchedulerState {

    void start();

    void stop();
}
