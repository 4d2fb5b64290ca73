/*
 * Contract for a periodic job: the work itself and its repeat period.
 */
package org.dalvibex.word.common.moniter;

public interface MonitorAction {

    void run();

    long getPeriod();

    void setPeriod(long second);
}
