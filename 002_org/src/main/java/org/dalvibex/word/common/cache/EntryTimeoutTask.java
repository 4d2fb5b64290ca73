/*
 * Periodic task that walks the taxonomy cache's entry map and handles entries whose
 * SoftTaxonomyHolder has expired. An expired holder whose taxonomy set is gone is unregistered.
 * One whose set isInUse reports as in use is refreshed instead; otherwise it is unregistered and
 * its key is printed.
 */
package org.dalvibex.word.common.cache;

import java.util.HashSet;
import java.util.List;

import net.gbicc.xbrl.core.TaxonomySet;

import org.dalvibex.word.common.moniter.MonitorAction;

/**
 * 入口文件加载的任务超时监视定时任务。
 */
public class EntryTimeoutTask implements MonitorAction {
	private XbrlTaxonomyCache taxonomyCache;
	private long period = 2000; // 缺省2秒定时监视

	public EntryTimeoutTask(XbrlTaxonomyCache factory) {
		this.taxonomyCache = factory;
	}

	@Override
	public long getPeriod() {
		return period;
	}

	@Override
	public void setPeriod(long period) {
		this.period = period < 1 ? 1000 : period;
	}

	@Override
	public void run() {
		if (taxonomyCache != null) {
			// 获取报表缓存的所有键
			List<Object> reportKeys = taxonomyCache.getReportCache().getKeys();
			// 在键集合的副本上遍历
			for (String key : new HashSet<String>(taxonomyCache.entryTaxonomySets.keySet())) {
				Object obj = taxonomyCache.entryTaxonomySets.get(key);
				// Entries that are not SoftTaxonomyHolder instances are left untouched here.
				if (obj instanceof SoftTaxonomyHolder) {
					SoftTaxonomyHolder taxHolder = (SoftTaxonomyHolder) obj;
					if (taxHolder.isExpired()) {
						TaxonomySet tx = taxHolder.getTaxonomySet();
						if (tx == null) {
							taxonomyCache.unregisterEntryTaxonomySet(key);
						} else if (isInUse(reportKeys, tx)) {
							taxHolder.refresh();
						} else {
							taxonomyCache.unregisterEntryTaxonomySet(key);
							System.out.println("Entry timeout: " + key);
						}
					}
				}
			}
		}
	}

	/**
	 * 是否仍然在使用中，当前总是返回false.
	 *
	 * @param reportKeys
	 * @param tx
	 */
	private boolean isInUse(List<Object> reportKeys, TaxonomySet tx) {
		return false;
	}
}
