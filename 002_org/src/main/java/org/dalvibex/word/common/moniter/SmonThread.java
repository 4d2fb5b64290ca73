/*
 * Daemon Timer that schedules a TimerScheduleTask using the task's own period, so the timer thread
 * does not keep the JVM alive.
 */
package org.dalvibex.word.common.moniter;

import java.util.Timer;

public class SmonThread extends Timer {

    public SmonThread() {
        super("SMON", true);
    }

    public SmonThread(String name) {
        super(name, true);
    }

    /**
     * 重载该方法
     * @param action
     */
    public void schedule(TimerScheduleTask action) {
        // The first run waits one period, and later runs follow at that fixed delay.
        schedule(action, action.getPeriod(), action.getPeriod());
    }

    /**
     * 停止结束线程
     */
    public void stop() {
        // cancel stops future runs, and purge then drops the cancelled tasks from the queue.
        cancel();
        purge();
    }
}
