/*
 * Periodic MonitorAction that evicts expired elements from the taxonomy cache's report cache on
 * every run. On the first run, and again after each further fifteen-count cycle, it reloads
 * word-image.properties into ImageSignature entries in the server's running parameters. The file
 * is parsed only when its last-modified time differs from the one recorded after the previous
 * successful load.
 */
package org.dalvibex.word.common.cache;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import net.sf.ehcache.Cache;

import org.dalvibex.word.common.ConfigProperties;
import org.dalvibex.word.common.moniter.MonitorAction;
import org.dalvibex.word.common.util.ImageSignature;

import system.io.IOHelper;

/**
 * 缓存过期清理及配置文件监视定时任务。
 */
public class CacheTimeoutTask implements MonitorAction {
	private XbrlTaxonomyCache taxonomyCache;
	private long period = 4000;
	private volatile int runCount; // 运行次数，每隔15次重新读取配置文件。
	private volatile long lastLoadedModified; // 配置文件最后修改时间

	public CacheTimeoutTask(XbrlTaxonomyCache factory) {
		this.taxonomyCache = factory;
	}

	@Override
	public long getPeriod() {
		return period;
	}

	@Override
	public void setPeriod(long period) {
		// Values below 1 fall back to 1000.
		this.period = period < 1 ? 1000 : period;
	}

	/**
	 * 1，定时清除缓存 2，定时获取配置文件word-image.properties，放到服务器的runningParams对象中
	 */
	@Override
	public void run() {
		if (taxonomyCache != null) {
			Cache cache = taxonomyCache.getReportCache();
			if (cache != null && !cache.isDisabled()) {
				// Eviction errors are swallowed so the configuration check below still runs.
				try {
					cache.evictExpiredElements();
				} catch (Throwable e) {
					// 忽略清理异常
				}
			}

			// runCount++ yields 0 on the first run, so that run reloads. Later runs return while
			// the new count is at most 15, and the run that takes it to 16 reloads and resets it.
			if (runCount++ != 0 && runCount <= 15) {
				return; // 仅首次运行及每隔15次读取参数。
			}

			if (runCount > 15) {
				runCount = 0;
			}

			try {
				URL url = CacheTimeoutTask.class.getResource("/word-image.properties");
				if (url != null) {
					// Conversion only works for a resource on the file system; any other URI makes
					// new File throw, and the catch prints the trace.
					File configFile = new File(url.toURI());
					if (configFile.exists() && lastLoadedModified != configFile.lastModified()) {
						List<ImageSignature> imageSignatures = new ArrayList<ImageSignature>();
						ConfigProperties configs = new ConfigProperties();
						configs.load(IOHelper.toInputStream(configFile), "UTF-8");
						for (String key : configs.getPropertyNames()) {
							String value = configs.getProperty(key);
							imageSignatures.add(new ImageSignature(key, value));
						}
						if (taxonomyCache.serverContext != null) {
							taxonomyCache.serverContext.getRunningParams().setImageSignatures(imageSignatures.toArray(new ImageSignature[0]));
						}
						// Recorded only after parsing succeeds, so a failed read is retried on a
						// later reload run.
						lastLoadedModified = configFile.lastModified();
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}

		}
	}
}
