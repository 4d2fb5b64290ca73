/*
 * Holds engine settings with defaults: language, report home directory, in-memory report limit,
 * idle timeout, currency, lock tracing and single-writer mode. XbrlTaxonomyCache creates one on
 * demand, reads the cache limits when it starts and reads the lock flags when it hands out locks.
 * The language and currency setters fall back to their defaults on null or empty input.
 */
package org.dalvibex.word.common.cache;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

/**
 * XPE引擎支持的环境配置
 */
public class XpeEnviroment {
    /** 获得系统默认语言，默认为“zh-CN”。 */
    private String defaultLang = "zh-CN";

    public void setDefaultLang(String lang) {
        if (StringUtils.isEmpty(lang))
            this.defaultLang = "zh-CN";
        else
            this.defaultLang = lang;
    }

    public String getDefaultLang() {
        return this.defaultLang;
    }

    private String reportHome;

    /**
     * Resolved lazily and then kept: the value set by setReportHome comes first, then the
     * XBRL_REPORT_HOME system property, then the environment variable, then
     * user.home/XBRL/reports. A trailing separator is stripped only from a resolved value, so with
     * "/" as separator "/data/reports/" becomes "/data/reports", while a non-empty value passed to
     * setReportHome is returned as given.
     */
    public String getReportHome() {
        if (reportHome == null || reportHome.length() == 0) {
            reportHome = System.getProperty("XBRL_REPORT_HOME");
            if (StringUtils.isEmpty(reportHome)) {
                reportHome = System.getenv("XBRL_REPORT_HOME");
                if (StringUtils.isEmpty(reportHome)) {
                    reportHome = System.getProperty("user.home") + File.separator + "XBRL" + File.separator + "reports";
                }
            }
            if (reportHome.endsWith(File.separator)) {
                reportHome = reportHome.substring(0, reportHome.length() - 1);
            }
        }
        return reportHome;
    }

    /**
     * 设置XPE默认的数据存储位置。 数据存储位置优先级为以下顺序。 1 由方法参数指定 2 由XBRL_REPORT_HOME系统属性指定 3
     * 由XBRL_REPORT_HOME环境变量指定 4 user.home目录下XBRL/reports文件夹下
     */
    public void setReportHome(String reportHome) {
        this.reportHome = reportHome;
    }

    /**
     * Passed to the report cache as its in-memory element limit, but only when the cache is
     * created in start, so later changes do not affect an existing cache.
     */
    private int maxCacheInMemory = 3;

    /**
     * 获取内存中能够保持的最大报告数量
     */
    public int getMaxCacheInMemory() {
        return maxCacheInMemory;
    }

    /**
     * 设置内存中能够保持的最大报告数量
     */
    public void setMaxCacheInMemory(int maxCacheInMemory) {
        this.maxCacheInMemory = maxCacheInMemory;
    }

    /**
     * Used as the report cache's time-to-idle in seconds when start creates it; the time-to-live
     * is passed as 0.
     */
    private int maxSecondsToIdle = 600;

    /**
     * 获得一个报告的最大空置时间（单位为秒）。超过这个时间没有活动，则从内存清除出报告。
     */
    public int getMaxSecondsToIdle() {
        return maxSecondsToIdle;
    }

    /**
     * 设置内一个报告的最大空置时间（单位为秒）。超过这个时间没有活动，则从内存清除出报告。
     */
    public void setMaxSecondsToIdle(int maxSecondsToIdle) {
        this.maxSecondsToIdle = maxSecondsToIdle;
    }

    private String defaultCurrency = "iso4217:CNY";

    /**
     * 获得默认的货币QName，默认为“iso4217:CNY” 。货币的QName应该使用命名空间前缀，并遵循iso4217标准。
     */
    public String getDefaultCurrency() {
        return defaultCurrency;
    }

    /**
     * 设置默认的货币QName，默认为“iso4217:CNY” 货币的QName应该使用命名空间前缀，并与加载的分类标准中的命名空间前缀匹配，并遵循iso4217标准。
     */
    public void setDefaultCurrency(String defaultCurrency) {
        if (StringUtils.isEmpty(defaultCurrency))
            this.defaultCurrency = "iso4217:CNY";
        else
            this.defaultCurrency = defaultCurrency;
    }

    private boolean traceLock;

    public boolean isTraceLock() {
        return traceLock;
    }

    /**
     * 设置是否跟踪锁。默认不跟踪。
     */
    public void setTraceLock(boolean traceLock) {
        this.traceLock = traceLock;
    }

    /**
     * When true, getLock returns the one global lock for every guid, and freeLock always replaces
     * that lock.
     */
    private boolean singleWriter;

    /**
     * 是否同一时间只允许更新一个报告
     *
     * @return 默认为false。
     */
    public boolean isSingleWriter() {
        return singleWriter;
    }

    /**
     * 设置是否同一时间只允许更新一个报告。默认为false。
     */
    public void setSingleWriter(boolean singleWriter) {
        this.singleWriter = singleWriter;
    }
}
