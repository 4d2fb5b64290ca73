/*
 * TimerTask base that carries its own repeat period, which SmonThread reads when scheduling it.
 */
package org.dalvibex.word.common.moniter;

import java.util.TimerTask;

/**
 * 抽象类，TimerWrapper继承该类
 */
public abstract class TimerScheduleTask extends TimerTask {

    private long period;

    public TimerScheduleTask(long period) {
        setPeriod(period);
    }

    public long getPeriod() {
        // A zero period becomes 1000 on first read and is stored. Negative values pass through
        // unchanged.
        if (this.period == 0) {
            this.period = 1000;
        }
        return this.period;
    }

    public void setPeriod(long period) {
        this.period = period;
    }
}
