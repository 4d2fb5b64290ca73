/*
 * Adapts a MonitorAction into a schedulable TimerTask. The action's period is copied once at
 * construction, and each timer tick delegates to action.run().
 */
package org.dalvibex.word.common.moniter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimerWrapper extends TimerScheduleTask {

    private final MonitorAction action;
    private static final Logger logger = LoggerFactory.getLogger(TimerWrapper.class);

    public TimerWrapper(MonitorAction action) {
        // Later setPeriod calls on the action do not change this task's period.
        super(action.getPeriod());
        this.action = action;
    }

    public MonitorAction getAction() {
        return action;
    }

    @Override
    public void run() {
        if (action != null) {
            // An exception escaping a TimerTask kills the Timer thread and all its tasks, so
            // everything is caught and logged here.
            try {
                action.run();
            } catch (Throwable t) {
                logger.error("timer trigger "+action.getClass().getName(),t);
            }
        }
    }
}
