/*
 * Periodically evicts expired HandleSync entries from a shared map. run() first copies the map's
 * values while locked on the map itself, then compares each entry's timeout with the current time.
 * Expired entries are removed by their handle key, locking the map again for each removal. Other
 * code sharing the map must lock on that same map object for these locks to exclude it.
 */
package org.dalvibex.word.common.moniter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.common.HandleSync;

public class HandleSyncMonitor implements MonitorAction{
    private Map<String, HandleSync> handles;//需要检查的句柄
    private final boolean useSyncRemoval;//是否使用同步移除机制
    /**
     * 30 * 60 * 1000 = 1,800,000, which is 30 minutes when read as milliseconds by the timer that
     * schedules it.
     */
    private long period = 30 * 60 * 1000;

    public HandleSyncMonitor(Map<String, HandleSync> handles) {
        this.handles = handles;
        useSyncRemoval = true;
    }

    @Override
    public long getPeriod() {
        return period;
    }

    @Override
    public void setPeriod(long period) {
        // Zero or negative input falls back to the default, so setPeriod(0) stores 1,800,000.
        this.period = period < 1 ? 30 * 60 * 1000 : period;
    }

    @Override
    public void run() {
        if (handles != null) {
            List<HandleSync> list = new ArrayList<>();
            synchronized (handles) {
                // Iterating a snapshot lets entries be removed without changing the collection
                // being walked.
                list.addAll(handles.values());
            }
            long now = System.currentTimeMillis();
            for (HandleSync handler : list) {
                try {
                    // An entry is expired only when now is strictly past its timeout, and one with
                    // an empty or null handle stays in the map.
                    if (now > handler.getTimeount()) {
                        String keyInMap = handler.getHandle();
                        if (!StringUtils.isEmpty(keyInMap)) {
                            if (useSyncRemoval) {
                                synchronized (handles) {
                                    handles.remove(keyInMap);
                                }
                            } else {
                                handles.remove(keyInMap);
                            }
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
