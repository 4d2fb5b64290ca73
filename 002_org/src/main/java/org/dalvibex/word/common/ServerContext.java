/*
 * Declares the services a word server hands to its components: storage, the cache manager and
 * per-type cache clearing, monitor registration, the async request queue with optional delay,
 * database writing, repository and resource lookup, scheduled file deletion, and feature flags
 * read during validation. It holds no code of its own, so behavior depends wholly on the
 * implementing class.
 */
package org.dalvibex.word.common;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.dalvibex.word.common.cache.CacheInfo;
import org.dalvibex.word.common.cache.CacheManager;
import org.dalvibex.word.common.cache.CacheType;
import org.dalvibex.word.common.cache.DelayRequest;
import org.dalvibex.word.common.cache.RemovableFile;
import org.dalvibex.word.common.db.DBWriteService;
import org.dalvibex.word.common.db.Repository;
import org.dalvibex.word.common.exception.ServerException;
import org.dalvibex.word.common.io.StorageGate;
import org.dalvibex.word.common.moniter.MonitorAction;
import org.dalvibex.word.common.protocol.OnlineLog;

public interface ServerContext {
	/***
	 * 获取到文件存储服务
	 * @return
	 */
	 StorageGate getStorageGate();

	 CacheManager getCacheManager();
	
	void registerMoniter(MonitorAction action);
	void unregisterMoniter(MonitorAction action);
	int cancelBulletinValidateRequest(String bulletinID);
	OnlineLog getOnlineRedo();//恢复日志管理器
	void enqueAsyncRequest(Request request) throws ServerException;
	/**
	 * Overload taking a delay in minutes; requests still waiting are listed by getDelayRequests.
	 */
	void enqueAsyncRequest(Request request, int delayMinutes) throws ServerException;
	List<DelayRequest> getDelayRequests();//得到请求队列中的等待请求。
	/**
	 * 
	 * @return	如果正在关闭或已经关闭返回true
	 */
	boolean isShutdown();
	/**
	 * Separate from isShutdown: suspension means new work is not accepted.
	 */
	boolean isSuspend();//暂停不接受处理
	boolean isLinux();
	DBWriteService getDbWriteService();//数据库写入服务
	boolean isValidatePeriodicalCompanyRules();//是否校验周期内一致性
	boolean isValidatePeriodicaltanceCommon();//是否校验公告内一致性
	
	boolean isWriteBackValidateMessage();
	boolean isWriteLocalWordReport();
	String getReportHome();

	boolean isValidating(String id);

	Repository getRepository();
	ResourceResolver getResourceResolver();
	void setResourceResolver(ResourceResolver res);

	boolean isConsoleMode();

	StartupParams getRunningParams();
	CacheInfo getCacheInfo(CacheType cache);
	/***
	 * 根据缓存类型  清除excel缓存或word缓存
	 * @param cacheType
	 */
	void clearCache(CacheType cacheType);
	/***
	 * 根据缓存类型  清除excel缓存或word缓存
	 * @param cacheType
	 */
	void clearCache(CacheType cacheType,String cacheKey);
	/**
	 * Two ways to schedule a path: an absolute Date, or a duration counted in the given TimeUnit;
	 * getRemovableFiles returns the scheduled entries.
	 */
	void deleteWhen(String path, Date when);
	void deleteWhen(String path, int duration, TimeUnit timeUnit);

	List<RemovableFile> getRemovableFiles();
}
