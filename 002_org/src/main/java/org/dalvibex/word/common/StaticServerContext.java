/*
 * Implements ServerContext by forwarding each call to the WordServerBase given at construction.
 * Code holding a context can therefore reach the server's caches, request queues, repository,
 * settings, monitors and timed file deletion without holding the server itself. The only state of
 * its own is the storage gate, which is either supplied up front or fetched once from the server
 * and then kept.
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

public class StaticServerContext implements ServerContext {
	/**
	 * Target of every delegated call. No method checks it for null, so it must be set.
	 */
	private WordServerBase server;
	StorageGate storageGate;

	/**
	 * Package-private, so contexts are built only within this package. A null storageGate defers
	 * the lookup to getStorageGate.
	 */
	StaticServerContext(WordServerBase server, StorageGate storageGate) {
		this.server = server;
		this.storageGate = storageGate;
	}

	@Override
	public CacheManager getCacheManager() {
		return server.getCacheManager();
	}

	@Override
	public void registerMoniter(MonitorAction action) {
		server.registerMoniter(action);
	}

	@Override
	public void unregisterMoniter(MonitorAction action) {
		server.unregisterMoniter(action);
	}

	@Override
	public int cancelBulletinValidateRequest(String bulletinID) {
		return server.cancelBulletinValidateRequest(bulletinID);
	}

	@Override
	public boolean isValidatePeriodicalCompanyRules() {
		return server.isValidatePeriodicalCompanyRules();
	}

	@Override
	public boolean isValidatePeriodicaltanceCommon() {
		return server.isValidatePeriodicaltanceCommon();
	}

	@Override
	public boolean isWriteBackValidateMessage() {
		return server.isWriteBackValidateMessage();
	}

	@Override
	public boolean isWriteLocalWordReport() {
		return server.isWriteLocalWordReport();
	}

	@Override
	public String getReportHome() {
		return server.getReportHome();
	}

	@Override
	public StorageGate getStorageGate() {
		// Copies the server's gate on first use and keeps it, so if the server later switches
		// gates this context still returns the cached one. A null from the server leaves the field
		// null, and the lookup repeats on the next call.
		if (this.storageGate == null) {
			this.storageGate = server.getStorageGate();
		}
		return this.storageGate;
	}

	@Override
	public boolean isValidating(String validateId) {
		return server.isValidating(validateId);
	}

	@Override
	public DBWriteService getDbWriteService() {
		return server.getDbWriteService();
	}

	@Override
	public Repository getRepository() {
		return server.getRepository();
	}

	@Override
	public ResourceResolver getResourceResolver() {
		return server.getResourceResolver();
	}

	@Override
	public void setResourceResolver(ResourceResolver resourceResolver) {
		server.setResourceResolver(resourceResolver);
	}

	@Override
	public boolean isShutdown() {
		return server.isShutdown();
	}

	@Override
	public boolean isSuspend() {
		return server.isSuspend();
	}

	@Override
	public boolean isConsoleMode() {
		return server.isConsoleMode();
	}

	@Override
	public StartupParams getRunningParams() {
		return server.getRunningParams();
	}

	@Override
	public OnlineLog getOnlineRedo() {
		return server.getOnlineRedo();
	}

	@Override
	public CacheInfo getCacheInfo(CacheType type) {
		return server.getCacheInfo(type);
	}

	@Override
	public void clearCache(CacheType type) {
		server.clearCache(type);
	}

	@Override
	public boolean isLinux() {
		return server.isLinux();
	}

	@Override
	public void enqueAsyncRequest(Request req) throws ServerException {
		server.enqueAsyncRequest(req);
	}

	/**
	 * Both deleteWhen overloads hand scheduling to the server. This one takes an absolute Date;
	 * the other takes a delay with its TimeUnit.
	 */
	@Override
	public void deleteWhen(String fileName, Date timeout) {
		server.deleteWhen(fileName, timeout);
	}

	@Override
	public List<RemovableFile> getRemovableFiles() {
		return server.getRemovableFiles();
	}

	@Override
	public void deleteWhen(String fileName, int timeout, TimeUnit unit) {
		server.deleteWhen(fileName, timeout, unit);
	}

	@Override
	public void clearCache(CacheType type, String prefix) {
		server.clearCache(type, prefix);
	}

	@Override
	public void enqueAsyncRequest(Request req, int delaySeconds)
			throws ServerException {
		server.enqueAsyncRequest(req, delaySeconds);
	}

	@Override
	public List<DelayRequest> getDelayRequests() {	
		return server.getDelayRequests();
	}
}
