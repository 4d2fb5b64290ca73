/*
 * Holds the server's runtime settings, read from a ConfigProperties source into typed fields whose
 * setters clamp out-of-range values. The config constructor reads its settings once and ends with
 * loadConfig(false), which reads a subset that refresh() later re-reads after asking the source to
 * reload. Settings outside that subset keep their first values. Some getters (getProperty, the
 * Eureka lookups, getValue, isUfmsEnabled) query the source on every call, so they see reloads
 * directly. The same object answers the UserToken calls with its FTP server, port, user name,
 * password and passive-mode fields.
 */
package org.dalvibex.word.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import net.gbicc.xbrl.core.MsgLevel;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.eureka.EurekaClientType;
import org.dalvibex.eureka.ReportType;
import org.dalvibex.word.common.io.StorageType;
import org.dalvibex.word.common.io.UserToken;
import org.dalvibex.word.common.util.ImageSignature;

/**
 * 系统启动参数。
 */
public class StartupParams implements Cloneable,UserToken {
	/**
	 * Returns a shallow copy from Object.clone, so the config source and the array fields are
	 * shared with the original rather than duplicated. If cloning fails, it prints the stack trace
	 * and returns a new instance that has only the field defaults and no config.
	 */
	@Override
	public StartupParams clone()
	{
		StartupParams result = null;
		try
		{
			result = (StartupParams) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			result = new StartupParams();
			e.printStackTrace();
		}

		return result;
	}
	public StartupParams() {
	}
	
	/**
	 * Reads a raw value from the config source on each call. Returns null when the object was
	 * built with the no-argument constructor and so has no source.
	 */
	public String getProperty(String key) {
		if(this.config!=null) {
			return this.config.getProperty(key);
		}
		return null;
	}
	
	/**
	 * Returns a new empty list, not null, when there is no config source, so callers can iterate
	 * without a check.
	 */
	public Collection<String> getPropertyNames() {
		if (this.config != null) {
			return this.config.getPropertyNames();
		}
		return new ArrayList<String>();
	}
	
	/**
	 * Falls back to defaultValue only when no source is attached; otherwise the source decides how
	 * a missing key is handled.
	 */
	public int getInt32(String key,int defaultValue)
	{
		if(this.config!=null) {
			return this.config.getInt32(key, defaultValue);
		}
		return defaultValue;
	}

	/**
	 * Both counts are overwritten by the config constructor, where a missing key reads as 0. The
	 * setters then keep 0 outside console mode and raise it to 1 in console mode.
	 */
	private int fastThreadCount = 2;
	private int normalThreadCount = 2;

	public final static int DEFAULT_QUEUE_SIZE = 200;

	/**
	 * Queue limits never fall below DEFAULT_QUEUE_SIZE because the setters replace anything
	 * smaller. A missing key, read as 0, gives 200, and 500 stays 500.
	 */
	private int fastQueueMaxSize = DEFAULT_QUEUE_SIZE;
	private int normalQueueMaxSize = DEFAULT_QUEUE_SIZE;
	private int queryThreadCount = 2;
	/**
	 * Set directly from db.query.thread.count in the constructor, with no clamping, unlike the
	 * other thread counts.
	 */
	private int dbQueryThreadCount = 5;
	private int queryQueueMaxSize = DEFAULT_QUEUE_SIZE;

	private boolean validatePeriodicalCompanyRules = true;
	private boolean validatePeriodicalInstanceCommon = true;

	private boolean writeBackValidateMessage = false;

	private boolean writeLocalWordReport = true;

	public final static int DEFAULT_WAIT_TIMEOUT = 1000 * 60 * 10; // 十分钟
	private int syncWaitProcessTimeout = DEFAULT_WAIT_TIMEOUT;

	private boolean traceProcess = true;
	private boolean dbWriteServiceEnabled = true;

	private String instanceId;
	private String systemVersion;
	private boolean pathTranslateEnabled = false;

	private boolean validateFormula = true;

	private boolean supportAsyncActions = true;

	/**
	 * Filled by loadConfig from a '|'-separated list. It is null until then, and
	 * getDowngradeReportTypes replaces null with an empty array.
	 */
	private String[] downgradeReportTypes;

	private boolean redisEnabled = false;
	private boolean disclosureDateRequired = false;
	private boolean bondCodeRequired = false;

	private boolean xbrlFeedback = false;
	private boolean xbrlFeedbackSaveLocal = true;
	/**
	 * Seconds. Both the getter and the setter raise any value below 60 to 60, so 30 yields 60 and
	 * the default 180 stays 180.
	 */
	private int validateTimeoutSeconds = 180;

	public int getValidateTimeoutSeconds() {
		return validateTimeoutSeconds < 60 ? 60 : validateTimeoutSeconds;
	}

	/**
	 * Rewrites the parameter before storing it, so the field itself never holds less than 60
	 * through this path.
	 */
	public void setValidateTimeoutSeconds(int validateTimeoutSeconds) {
		if (validateTimeoutSeconds <= 60)
			validateTimeoutSeconds = 60;
		this.validateTimeoutSeconds = validateTimeoutSeconds;
	}

	/**
	 * The key is the client type's value followed by .eureka.client.name. With no config source
	 * the result is an empty string rather than null.
	 */
	public String getEurekaClientName(EurekaClientType eurekaClientType) {
		return (this.config != null) ? this.config
				.getString(eurekaClientType.value() + ".eureka.client.name") : "";
	}

	public String getEurekaUserName(EurekaClientType eurekaClientType) {
		return (this.config != null) ? this.config
				.getString(eurekaClientType.value() + ".eureka.username") : "";
	}

	public String getEurekaPassword(EurekaClientType eurekaClientType) {
		return (this.config != null) ? this.config
				.getString(eurekaClientType.value() + ".eureka.password") : "";
	}

	/**
	 * Builds the key from optional prefixes, each followed by a dot and skipped when null: the
	 * client value, then the report type value, then callback.report.data.url. With both null the
	 * key is just callback.report.data.url; with both set it is
	 * client.report.callback.report.data.url.
	 */
	public String getCallbackReportDataUrl(EurekaClientType eurekaClientType,
			ReportType reportType) {
		StringBuilder sb = new StringBuilder();
		if (eurekaClientType != null)
			sb.append(eurekaClientType.value()).append(".");
		if (reportType != null)
			sb.append(reportType.value()).append(".");
		sb.append("callback.report.data.url");
		return (this.config != null) ? this.config.getString(sb.toString()) : "";
	}

	/**
	 * Uses the same optional-prefix scheme as getCallbackReportDataUrl but with a caller-chosen
	 * suffix. A null client type reads the bare name.
	 */
	public String getValue(EurekaClientType eurekaClientType, String name) {
		StringBuilder sb = new StringBuilder();
		if (eurekaClientType != null)
			sb.append(eurekaClientType.value()).append(".");
		sb.append(name);
		return (this.config != null) ? this.config.getString(sb.toString()) : "";
	}

	/**
	 * Three-part form: client prefix, then report-type prefix, then name. Each null prefix is
	 * skipped along with its dot.
	 */
	public String getValue(EurekaClientType eurekaClientType,
			ReportType reportType, String name) {
		StringBuilder sb = new StringBuilder();
		if (eurekaClientType != null)
			sb.append(eurekaClientType.value()).append(".");
		if (reportType != null)
			sb.append(reportType.value()).append(".");
		sb.append(name);
		return (this.config != null) ? this.config.getString(sb.toString()) : "";
	}

	public boolean isRedisEnabled() {
		return redisEnabled;
	}

	public void setRedisEnabled(boolean redisEnabled) {
		this.redisEnabled = redisEnabled;
	}

	public boolean isSupportAsyncActions() {
		return supportAsyncActions;
	}

	public void setSupportAsyncActions(boolean supportAsyncActions) {
		this.supportAsyncActions = supportAsyncActions;
	}

	public boolean isValidateFormula() {
		return validateFormula;
	}

	public void setValidateFormula(boolean validateFormula) {
		this.validateFormula = validateFormula;
	}

	/**
	 * Replaced in the constructor by StorageType.parse of storage.type, whose default is the
	 * string fileSystem.
	 */
	private StorageType storageType = StorageType.FileSystem;

	private String ftpServer;
	private String ftpServer2;
	private String ftpServer3;
	
	private int ftpPort;	
	
	private String storageRemoteHome;
	private String ftpLocalHome;
	private boolean ftpPassiveMode;
	
	private int maxDtsInMemory = 3;

	private String transferWordSucc;
	private String transferWordFail;
	private String transferXbrlDir;

	private boolean consoleProcessMode;
	private String ftpUserName;
	private String ftpUserPassword;
	private String xbrlCacheHome;

	private String reportHome;
	private String websiteUrl;
	private String cloudDownloadUrl;
	private String rssCollectUrl;
	private String rsyncServer;
	private String rsyncShell;
	private boolean tojsonInclusionAlways;

	/**
	 * Source of every config-backed value. It is null only after the no-argument constructor, in
	 * which case the config-backed getters return their fallbacks and refresh does nothing.
	 */
	private ConfigProperties config;

	public String getRsyncServer() {
		return rsyncServer;
	}

	public String getRsyncShell() {
		return rsyncShell;
	}

	public boolean isTojsonInclusionAlways() {
		return tojsonInclusionAlways;
	}

	public void setTojsonInclusionAlways(boolean tojsonInclusionAlways) {
		this.tojsonInclusionAlways = tojsonInclusionAlways;
	}

	/**
	 * Requires a non-null config, because config is dereferenced at once. Order matters here.
	 * Console mode must be set before the thread-count setters, which consult it.
	 * support.async.servlet must be read before async.thread.count, whose default depends on it.
	 */
	public StartupParams(ConfigProperties config) {
		this.config = config;
		this.setConsoleProcessMode(config.getBoolean("console.process.mode",
				false));

		this.dbWriteServiceEnabled = config.getBoolean(
				"db.write_service.enabled", true);
		// A missing key reads as 0 here, so the setters' clamping, not the field initialisers,
		// decides the stored value.
		this.setFastQueueMaxSize(config.getInt32("fast.queue.size", 0));
		this.setFastThreadCount(config.getInt32("fast.thread.count", 0));
		this.setQueryQueueMaxSize(config.getInt32("query.queue.size", 0));
		this.setQueryThreadCount(config.getInt32("query.thread.count", 0));
		this.setNormalQueueMaxSize(config.getInt32("normal.queue.size", 0));
		this.setNormalThreadCount(config.getInt32("normal.thread.count", 0));
		// The key is read exactly as spelled here, so the config file must use the same spelling.
		this.setValidatePeriodicalCompanyRules(config.getBoolean(
				"validate.periodical.comany.rules", true));
		this.setValidatePeriodicalInstanceCommon(config.getBoolean(
				"validate.periodical.instance.common", true));
		this.setWriteBackValidateMessage(config.getBoolean(
				"write.back.validate.message", false));
		this.setWriteLocalWordReport(config.getBoolean(
				"write.local.word.report", true));
		
		// A zero or negative value falls back to DEFAULT_WAIT_TIMEOUT inside the setter.
		int timeout = config.getInt32("sync_wait_process_timeout",
				DEFAULT_WAIT_TIMEOUT);
		this.setSyncWaitProcessTimeout(timeout);

		this.setStorageType(StorageType.parse(config.getString("storage.type",
				"fileSystem")));
		this.setFtpServer(config.getProperty("ftp.server"));
		this.setFtpServer2(config.getProperty("ftp.server2"));
		this.setFtpServer3(config.getProperty("ftp.server3"));
		
		this.setFtpPort(config.getInt32("ftp.port", 21));
		// This only fills the storage remote home while it is empty. The storage.remote_home read
		// below replaces it only when that key is present.
		this.setFtpRemoteHome(config.getString("ftp.remote_home", ""));
		this.setFtpLocalHome(config.getString("ftp.local_home", ""));

		this.setFtpUserName(config.getString("ftp.user_name", ""));
		this.setFtpUserPassword(config.getString("ftp.user_password", ""));
		this.setFtpPassiveMode(config.getBoolean("ftp.passive_mode", false));

		this.setStorageRemoteHome(config.getString("storage.remote_home", this.getStorageRemoteHome()));

		this.traceProcess = config.getBoolean("trace.process", true);

		this.setTransferWordSucc(config.getString("transfer.word.succ", ""));
		this.setTransferWordFail(config.getString("transfer.word.fail", ""));
		this.setTransferXbrlDir(config.getString("transfer.xbrl.dir", ""));
		
		this.setWebsiteUrl(config.getString("website.url", ""));
		this.setCloudDownloadUrl(config.getString("cloud.download.url", ""));
		this.setRssCollectUrl(config.getString("rss.collect.url", ""));
		
		this.setSaveControlInfo(config.getBoolean("xdb.save.control.info", false));

		// When instance.id is missing or empty, the instance_id key is used instead, and then the
		// value 1.
		this.instanceId = config.getString("instance.id", "");
		if (StringUtils.isEmpty(this.instanceId)) {
			this.instanceId = config.getString("instance_id", "1");
		}
		this.setMaxDtsInMemory(config.getInt32("max.dts.in-memory", 3));
		this.reportHome = config.getString("SSE_REPORT_HOME", "");
		this.setXbrlCacheHome(config.getString("XBRL_CACHE_HOME", ""));
		this.systemVersion = config.getString("system.version", "");
		this.pathTranslateEnabled = config.getBoolean("path.translate.enabled",
				false);
		this.dbQueryThreadCount = config.getInt32("db.query.thread.count", 5);
		
		this.validateFormula=config.getBoolean("validate.formula", true);
		this.supportAsynServlet = config.getBoolean("support.async.servlet", true);
		// With async servlet support off and no async.thread.count key the count is 0; with
		// support on it is 2.
		this.setAsyncThreadCount(config.getInt32("async.thread.count",
				this.supportAsynServlet ? 2 : 0));
		
		redisEnabled = config.getBoolean("redis.enabled", false);
		// Reads the reloadable subset without calling dynamicReload first.
		loadConfig(false);
	}

	/**
	 * Asks the source to reload, then re-reads only what loadConfig covers. Thread counts, queue
	 * sizes, FTP settings and home paths keep their constructor values.
	 */
	public void refresh() {
		loadConfig(true);
	}

	/**
	 * Does nothing without a source. The checkReload flag only decides whether dynamicReload runs
	 * first; the reads that follow are the same on both paths.
	 */
	private void loadConfig(boolean checkReload) {
		if (config == null)
			return;
		if (checkReload) {
			System.out.println("reload system config...");
			config.dynamicReload();
		}
		ConfigProperties cfg = config;
		String types = cfg.getString("syncIO.periodic.reportTypes",
				"GB0101|GB0301|GB0701|GB0501");
		// StringUtils.split drops empty tokens, so GB0101||GB0301 gives two entries and a trailing
		// '|' adds none.
		downgradeReportTypes = StringUtils.split(types, '|');
		String emptyTableCheckLevel = cfg.getString("emptyTable.checkLevel",
				"warning");
		// An empty value leaves the current level unchanged. If tryParse yields null,
		// getEmptyTableCheckLevel reports Error instead.
		if (!StringUtils.isEmpty(emptyTableCheckLevel)) {
			this.emptyTableCheckLevel = MsgLevel.tryParse(emptyTableCheckLevel);
		}
		this.disclosureDateRequired = cfg.getBoolean(
				"disclosure.date.required", false);
		this.bondCodeRequired = cfg.getBoolean("bond.code.required", false);
		// Defaults to true here although the field starts as false, so with a config source a
		// missing key turns feedback on.
		this.xbrlFeedback = cfg.getBoolean("xbrl.instance.feedback", true);
		this.xbrlFeedbackSaveLocal = cfg.getBoolean(
				"xbrl.instance.feedback.save.local", true);
		
		this.rsyncServer=cfg.getString("rsync.server","");
		this.rsyncShell=cfg.getString("rsync.shell","");
		this.tojsonInclusionAlways = cfg.getBoolean("tojson.inclusion.always", false);
		
		redoValidation = config.getBoolean("redo.validation", false);
		// Goes through the setter, so values below 60 become 60 on every load and reload.
		this.setValidateTimeoutSeconds(config.getInt32(
				"validate.timeout.seconds", 180));
	}

	public int getFastThreadCount() {
		return fastThreadCount;
	}

	/**
	 * In console mode the count is at least 1, so 0 or -3 become 1. Otherwise only negative values
	 * are raised, to 0, so zero threads is allowed.
	 */
	public void setFastThreadCount(int fastThreadCount) {
		if (isConsoleProcessMode())
			this.fastThreadCount = fastThreadCount <= 1 ? 1 : fastThreadCount;
		else
			this.fastThreadCount = fastThreadCount < 0 ? 0 : fastThreadCount;
	}

	public int getNormalThreadCount() {
		return normalThreadCount;
	}

	/**
	 * Uses the same floors as setFastThreadCount, depending on console mode.
	 */
	public void setNormalThreadCount(int normalThreadCount) {
		if (isConsoleProcessMode())
			this.normalThreadCount = normalThreadCount <= 1 ? 1
					: normalThreadCount;
		else
			this.normalThreadCount = normalThreadCount < 0 ? 0 : normalThreadCount;
	}

	public int getFastQueueMaxSize() {
		return fastQueueMaxSize;
	}

	/**
	 * Values up to and including DEFAULT_QUEUE_SIZE become DEFAULT_QUEUE_SIZE; only larger values
	 * are kept.
	 */
	public void setFastQueueMaxSize(int fastQueueMaxSize) {
		this.fastQueueMaxSize = fastQueueMaxSize <= DEFAULT_QUEUE_SIZE ? DEFAULT_QUEUE_SIZE
				: fastQueueMaxSize;
	}

	public int getNormalQueueMaxSize() {
		return normalQueueMaxSize;
	}

	public void setNormalQueueMaxSize(int normalQueueMaxSize) {
		this.normalQueueMaxSize = normalQueueMaxSize <= DEFAULT_QUEUE_SIZE ? DEFAULT_QUEUE_SIZE
				: normalQueueMaxSize;
	}

	public int getQueryThreadCount() {
		return queryThreadCount;
	}

	/**
	 * Uses the same floors as setFastThreadCount: at least 1 in console mode and at least 0
	 * otherwise.
	 */
	public void setQueryThreadCount(int queryThreadCount) {
		if (isConsoleProcessMode())
			this.queryThreadCount = queryThreadCount <= 1 ? 1 : queryThreadCount;
		else
			this.queryThreadCount = queryThreadCount < 0 ? 0 : queryThreadCount;
	}

	public boolean isValidatePeriodicalCompanyRules() {
		return validatePeriodicalCompanyRules;
	}

	public void setValidatePeriodicalCompanyRules(
			boolean validatePeriodicalCompanyRules) {
		this.validatePeriodicalCompanyRules = validatePeriodicalCompanyRules;
	}

	public boolean isValidatePeriodicaltanceCommon() {
		return validatePeriodicalInstanceCommon;
	}

	public void setValidatePeriodicalInstanceCommon(
			boolean validatePeriodicaltanceCommon) {
		this.validatePeriodicalInstanceCommon = validatePeriodicaltanceCommon;
	}

	public boolean isWriteBackValidateMessage() {
		return writeBackValidateMessage;
	}

	public void setWriteBackValidateMessage(boolean writeBackValidateMessage) {
		this.writeBackValidateMessage = writeBackValidateMessage;
	}

	public boolean isWriteLocalWordReport() {
		return writeLocalWordReport;
	}

	public void setWriteLocalWordReport(boolean value) {
		this.writeLocalWordReport = value;
	}

	public int getQueryQueueMaxSize() {
		return queryQueueMaxSize;
	}

	/**
	 * Uses < rather than <=, but the result matches the other queue setters, since 200 maps to 200
	 * either way.
	 */
	public void setQueryQueueMaxSize(int queryQueueMaxSize) {
		this.queryQueueMaxSize = queryQueueMaxSize < DEFAULT_QUEUE_SIZE ? DEFAULT_QUEUE_SIZE
				: queryQueueMaxSize;
	}

	public int getSyncWaitProcessTimeout() {
		return syncWaitProcessTimeout;
	}

	public void setSyncWaitProcessTimeout(int syncWaitProcessTimeout) {
		if (syncWaitProcessTimeout <= 0) {
			syncWaitProcessTimeout = DEFAULT_WAIT_TIMEOUT;
		}
		this.syncWaitProcessTimeout = syncWaitProcessTimeout;
	}

	public StorageType getStorageType() {
		return storageType;
	}
	
	private boolean saveControlInfo = false;

	public void setStorageType(StorageType storageType) {
		this.storageType = storageType;
	}

	public String getFtpServer() {
		return ftpServer;
	}

	public void setFtpServer(String ftpServer) {
		this.ftpServer = ftpServer;
	}

	public int getFtpPort() {
		return ftpPort;
	}

	public void setFtpPort(int ftpPort) {
		this.ftpPort = ftpPort;
	}

	/**
	 * Fills storageRemoteHome only when it is null or empty. A second call, or an earlier
	 * setStorageRemoteHome, therefore leaves the existing value in place.
	 */
	@Deprecated
	public void setFtpRemoteHome(String ftpRemoteHome) {
		if (StringUtils.isEmpty(this.getStorageRemoteHome())) {
			this.setStorageRemoteHome(ftpRemoteHome);
		}
	}

	public String getFtpLocalHome() {
		return ftpLocalHome;
	}
	
	public void setFtpLocalHome(String ftpLocalHome) {
		this.ftpLocalHome = ftpLocalHome;
	}

	public String getFtpServer2() {
		return ftpServer2;
	}

	public void setFtpServer2(String ftpServer2) {
		this.ftpServer2 = ftpServer2;
	}

	public String getFtpServer3() {
		return ftpServer3;
	}

	public void setFtpServer3(String ftpServer3) {
		this.ftpServer3 = ftpServer3;
	}

	/**
	 * The UserToken methods map straight onto the FTP fields, so code that takes a UserToken gets
	 * these connection settings and credentials.
	 */
	@Override
	public String getServer() {
		return getFtpServer();
	}

	@Override
	public int getPort() {
		return getFtpPort();
	}

	@Override
	public String getUserName() {
		return getFtpUserName();
	}

	@Override
	public String getPassword() {
		return getFtpUserPassword();
	}

	public String getFtpUserName() {
		return ftpUserName;
	}

	public void setFtpUserName(String ftpUserName) {
		this.ftpUserName = ftpUserName;
	}

	public String getFtpUserPassword() {
		return ftpUserPassword;
	}

	public void setFtpUserPassword(String ftpUserPassword) {
		this.ftpUserPassword = ftpUserPassword;
	}

	public boolean isFtpPassiveMode() {
		return ftpPassiveMode;
	}

	public void setFtpPassiveMode(boolean ftpPassiveMode) {
		this.ftpPassiveMode = ftpPassiveMode;
	}

	@Override
	public boolean isPassiveMode() {
		return isFtpPassiveMode();
	}

	public String getStorageRemoteHome() {
		return storageRemoteHome;
	}

	public void setStorageRemoteHome(String storageRootPath) {
		this.storageRemoteHome = storageRootPath;
	}

	public String getTransferWordSucc() {
		return transferWordSucc;
	}

	public void setTransferWordSucc(String transferWordSucc) {
		this.transferWordSucc = transferWordSucc;
	}

	public String getTransferWordFail() {
		return transferWordFail;
	}

	public void setTransferWordFail(String transferWordFail) {
		this.transferWordFail = transferWordFail;
	}

	/**
	 * Falls back to transferWordSucc when no separate XBRL directory is set, so an empty
	 * transfer.xbrl.dir shares the Word success directory.
	 */
	public String getTransferXbrlDir() {
		if (StringUtils.isEmpty(transferXbrlDir))
			return transferWordSucc;
		return transferXbrlDir;
	}

	public void setTransferXbrlDir(String transferXbrlDir) {
		this.transferXbrlDir = transferXbrlDir;
	}

	public boolean isConsoleProcessMode() {
		return consoleProcessMode;
	}

	public void setConsoleProcessMode(boolean consoleProcessMode) {
		this.consoleProcessMode = consoleProcessMode;
	}

	public boolean isTraceProcess() {
		return traceProcess;
	}

	public void setTraceProcess(boolean traceProcess) {
		this.traceProcess = traceProcess;
	}

	public boolean isDbWriteServiceEnabled() {
		return dbWriteServiceEnabled;
	}

	public void setDbWriteServiceEnabled(boolean dbWriteServiceEnabled) {
		this.dbWriteServiceEnabled = dbWriteServiceEnabled;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public int getMaxDtsInMemory() {
		return maxDtsInMemory;
	}

	public void setMaxDtsInMemory(int maxDtsInMemory) {
		this.maxDtsInMemory = maxDtsInMemory;
	}

	public String getReportHome() {
		return reportHome;
	}

	public void setReportHome(String reportHome) {
		this.reportHome = reportHome;
	}

	public String getXbrlCacheHome() {
		return xbrlCacheHome;
	}

	public void setXbrlCacheHome(String xbrlCacheHome) {
		this.xbrlCacheHome = xbrlCacheHome;
	}

	public String getSystemVersion() {
		return systemVersion;
	}

	public void setSystemVersion(String systemVersion) {
		this.systemVersion = systemVersion;
	}

	public boolean isPathTranslateEnabled() {
		return pathTranslateEnabled;
	}

	public void setPathTranslateEnabled(boolean pathTranslateEnabled) {
		this.pathTranslateEnabled = pathTranslateEnabled;
	}

	public String getWebsiteUrl() {
		return websiteUrl;
	}

	public void setWebsiteUrl(String websiteUrl) {
		this.websiteUrl = websiteUrl;
	}

	public String getCloudDownloadUrl() {
		return cloudDownloadUrl;
	}

	public void setCloudDownloadUrl(String cloudDownloadUrl) {
		this.cloudDownloadUrl = cloudDownloadUrl;
	}

	public String getRssCollectUrl() {
		return rssCollectUrl;
	}

	public void setRssCollectUrl(String rssCollectUrl) {
		this.rssCollectUrl = rssCollectUrl;
	}

	public boolean isSaveControlInfo() {
		return saveControlInfo;
	}

	public void setSaveControlInfo(boolean saveControlInfo) {
		this.saveControlInfo = saveControlInfo;
	}

	public int getDbQueryThreadCount() {
		return dbQueryThreadCount;
	}

	public void setDbQueryThreadCount(int dbQueryThreadCount) {
		this.dbQueryThreadCount = dbQueryThreadCount;
	}

	private int asyncThreadCount = 2;

	public int getAsyncThreadCount() {
		return asyncThreadCount;
	}

	public void setAsyncThreadCount(int asyncThreadCount) {
		this.asyncThreadCount = asyncThreadCount;
	}

	private boolean supportAsynServlet = false;

	public boolean isSupportAsynServlet() {
		return supportAsynServlet;
	}

	public void setSupportAsynServlet(boolean supportAsynServlet) {
		this.supportAsynServlet = supportAsynServlet;
	}

	/**
	 * Replaces a null array with an empty one on first call. It returns the stored array itself,
	 * not a copy, so a later loadConfig swap is seen only by calling again.
	 */
	public String[] getDowngradeReportTypes() {
		if (downgradeReportTypes == null) {
			downgradeReportTypes = new String[0];
		}
		return downgradeReportTypes;
	}

	/**
	 * Initial value. loadConfig overwrites it when emptyTable.checkLevel is non-empty, and the
	 * getter maps null back to Error.
	 */
	private MsgLevel emptyTableCheckLevel = MsgLevel.Error;

	public MsgLevel getEmptyTableCheckLevel() {
		return emptyTableCheckLevel == null ? MsgLevel.Error
				: emptyTableCheckLevel;
	}

	public boolean isDisclosureDateRequired() {
		return disclosureDateRequired;
	}

	public void setDisclosureDateRequired(boolean disclosureDateRequired) {
		this.disclosureDateRequired = disclosureDateRequired;
	}

	public boolean isBondCodeRequired() {
		return bondCodeRequired;
	}

	public void setBondCodeRequired(boolean bondCodeRequired) {
		this.bondCodeRequired = bondCodeRequired;
	}

	public boolean isXbrlFeedback() {
		return xbrlFeedback;
	}

	public void setXbrlFeedback(boolean xbrlFeedback) {
		this.xbrlFeedback = xbrlFeedback;
	}

	/**
	 * Volatile so that a replacement array stored by one thread is seen by others. The setter
	 * replaces the whole array rather than editing it.
	 */
	private volatile ImageSignature[] imageSignatures = new ImageSignature[0];
	private boolean redoValidation;

	public ImageSignature[] getImageSignatures() {
		return imageSignatures;
	}

	/**
	 * The sourceSystem argument is ignored; every caller gets the same stored array.
	 */
	public ImageSignature[] getImageSignatures(String sourceSystem) {
		return imageSignatures;
	}

	/**
	 * Stores a copy, so later changes to the caller's array do not reach this object. A null
	 * argument stores null, which both getters then return.
	 */
	public void setImageSignatures(ImageSignature[] imageSignatures) {
		this.imageSignatures = imageSignatures != null ? Arrays.copyOf(
				imageSignatures, imageSignatures.length) : null;
	}

	public boolean isXbrlFeedbackSaveLocal() {
		return xbrlFeedbackSaveLocal;
	}

	public void setXbrlFeedbackSaveLocal(boolean xbrlFeedbackSaveLocal) {
		this.xbrlFeedbackSaveLocal = xbrlFeedbackSaveLocal;
	}

	/**
	 * Makes a case-insensitive match against ufms. StringUtils.equalsIgnoreCase returns false for
	 * null, so a null type gives false.
	 */
	public boolean isResourceUFMS(String fileIdType) {
		boolean result = false;
		if (StringUtils.equalsIgnoreCase("ufms", fileIdType))
			result = true;
		return result;
	}

	/**
	 * Read from the source on every call rather than cached, so it follows refresh. It is false
	 * without a source or without the key.
	 */
	public boolean isUfmsEnabled() {
		return this.config != null && this.config.getBoolean("ufms.enabled", false);
	}

	public boolean isRedoValidation() {
		return this.redoValidation;
	}

	public void setRedoValidation(boolean redoValidation) {
		this.redoValidation = redoValidation;
	}
}
