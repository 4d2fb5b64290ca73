/*
 * Runs a request-processing server that sorts incoming requests into in-memory queues: query, fast
 * and normal queues, plus one async queue per ProcessType. Worker runners on fixed thread pools
 * drain those queues. Redis workers, optional multi-channel async-servlet processors and a keyed
 * pool of pooled processors sit alongside them. Subclasses register processor classes and choose a
 * channel through getRequestChannel. Registration has to happen before startup, because startup
 * creates one processor per worker thread from the registered classes, each wrapped in a
 * StaticServerContext with its own StorageGate. The started and suspended flags gate every
 * enqueue, shutdown and close tear the executors down, and delayed requests and removable files
 * wait in synchronized lists that callers drain once they time out.
 */
package org.dalvibex.word.common;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.pool2.impl.GenericKeyedObjectPool;
import org.apache.commons.pool2.impl.GenericKeyedObjectPoolConfig;
import org.codehaus.jackson.map.util.LRUMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dalvibex.word.common.cache.CacheInfo;
import org.dalvibex.word.common.cache.CacheManager;
import org.dalvibex.word.common.cache.CacheType;
import org.dalvibex.word.common.cache.DelayRequest;
import org.dalvibex.word.common.cache.DelayRequestCaller;
import org.dalvibex.word.common.cache.RemovableFile;
import org.dalvibex.word.common.cache.WordCacheManager;
import org.dalvibex.word.common.db.DBWriteService;
import org.dalvibex.word.common.db.DummyDBWriteService;
import org.dalvibex.word.common.db.NormalRepository;
import org.dalvibex.word.common.db.Repository;
import org.dalvibex.word.common.exception.ServerException;
import org.dalvibex.word.common.exception.ServerNotStartupException;
import org.dalvibex.word.common.impl.DefaultResourceResolver;
import org.dalvibex.word.common.io.StorageGate;
import org.dalvibex.word.common.io.StorageGateServer;
import org.dalvibex.word.common.moniter.HandleSyncMonitor;
import org.dalvibex.word.common.moniter.MonitorAction;
import org.dalvibex.word.common.moniter.SmonThread;
import org.dalvibex.word.common.moniter.TimerWrapper;
import org.dalvibex.word.common.processor.PooledProcessor;
import org.dalvibex.word.common.processor.ProcessType;
import org.dalvibex.word.common.processor.Processor;
import org.dalvibex.word.common.processor.ProcessorRunner;
import org.dalvibex.word.common.processor.RedisProcessor;
import org.dalvibex.word.common.processor.WordProcessor;
import org.dalvibex.word.common.processor.WordProcessorRunner;
import org.dalvibex.word.common.protocol.OnlineLog;
import org.dalvibex.word.common.protocol.ValidateRequest;

import system.qizx.xquery.ext.IResolveServerice;
import system.xml.XmlBoolean;

/**
 * Abstract base for the server; a subclass must implement getRequestChannel and call the register
 * methods before startup.
 */
public abstract class WordServerBase implements Closeable, ServerContext {
	private static final Logger logger = LoggerFactory
			.getLogger(WordServerBase.class);

	/**
	 * Default gate created lazily by getStorageGate; each worker processor gets its own gate from
	 * createStorageGate instead.
	 */
	private StorageGate storageGate;
	private StartupParams startupParams;
	/**
	 * Set to the same object as startupParams in the constructor; nothing in this class assigns it
	 * again.
	 */
	private StartupParams runningParams;
	private ExecutorService queryExecutor;
	private ExecutorService fastExecutor;
	private ExecutorService normalExecutor;
	private ExecutorService processTypeExecutor;
	private ExecutorService redisExecutor;
	private ExecutorService redisPostExecutor;
	private ExecutorService asyncServletExecutor;
	/**
	 * Shared by the fast, normal and validate queues; the query queue is built without it.
	 */
	final ConcurrentHashMap<WordRequest, Object> requestSyncMap = new ConcurrentHashMap<WordRequest, Object>();

	private WordRequestQueue queryQueue = new WordRequestQueue();
	private WordRequestQueue fastQueue = new WordRequestQueue(requestSyncMap);
	private WordRequestQueue normalQueue = new WordRequestQueue(requestSyncMap);
	private WordRequestQueue validateQueue = new WordRequestQueue(
			requestSyncMap);

	/**
	 * Indexed by ProcessType.value(); created only when async actions are supported, and left null
	 * otherwise so that async enqueues return without queuing.
	 */
	private RequestQueue<Request>[] asyncRequestQueues;
	/**
	 * Parallel to asyncRequestQueues and created with the same length; startup starts async
	 * workers only when the two lengths match.
	 */
	private Class<Processor>[] asyncProcessorClasses;
	/**
	 * Indexed by channel number and grown on demand by registerAsyncIOProcessor; slots for
	 * unregistered channels stay null.
	 */
	private Class<MultipleChannelProcessor>[] asyncIOProcessorClasses;
	private Class<WordProcessor> processorClass;
	private Class<WordProcessor> queryProcessorClass;

	protected StorageGateServer storageGateServer;
	protected ScheduledExecutorService scheduledExecutorService;
	protected IResolveServerice resolveServerice;
	private List<RedisProcessor> redisProcessors;
	private List<RedisProcessor> redisPostProcessors;
	private SmonThread systemMoniter;
	private CacheManager cacheManager;

	/**
	 * Both enqueue paths accept requests only while started is true and suspended is false.
	 */
	private boolean started;
	private boolean suspended;
	/**
	 * Holds monitors registered at any time; startup schedules all of them on a fresh SmonThread,
	 * and close rebuilds them so a later startup can schedule them again.
	 */
	private List<TimerWrapper> timerWrappers = new ArrayList<>();
	private String reportHome;
	/**
	 * Starts as a dummy; getDbWriteService falls back to a new dummy if this is set to null.
	 */
	private DBWriteService dbWriteService = new DummyDBWriteService();
	private final Repository repository;
	private ResourceResolver resourceResolver;
	/**
	 * Set at shutdown and cleared at startup; exposed through isShutdown.
	 */
	private volatile boolean shutdownFlag;
	private OnlineLog onlineLog;
	public static final Charset UTF8Charset = Charset.forName("UTF-8");

	public StorageGateServer getStorageGateServer() {
		return storageGateServer;
	}

	public void setStorageGateServer(StorageGateServer storageGateServer) {
		this.storageGateServer = storageGateServer;
	}

	public ScheduledExecutorService getScheduledExecutorService() {
		return scheduledExecutorService;
	}

	public void setScheduledExecutorService(
			ScheduledExecutorService scheduledExecutorService) {
		this.scheduledExecutorService = scheduledExecutorService;
	}

	public IResolveServerice getResolveServerice() {
		return resolveServerice;
	}

	public void setResolveServerice(IResolveServerice resolveServerice) {
		this.resolveServerice = resolveServerice;
	}

	/**
	 * Params fall back in order: the argument, then /word_server.properties from the classpath,
	 * then an empty StartupParams. The final redisListeners and asyncServletEnabled fields
	 * declared further down are assigned here.
	 */
	public WordServerBase(StartupParams params) {
		if (params == null)
			params = loadDefaultStartupParams();
		if (params == null)
			params = new StartupParams();
		this.startupParams = params;
		this.runningParams = params;
		this.repository = new NormalRepository(this);
		if (this.startupParams.isSupportAsyncActions()) {
			// One async queue is made per ProcessType constant; with five constants, slots 0 to 4
			// exist and enqueues index them by value().
			ProcessType[] pp = ProcessType.class.getEnumConstants();
			int size = pp.length;
			this.asyncRequestQueues = new RequestQueue[size];
			for (int i = 0; i < size; i++) {
				this.asyncRequestQueues[i] = new RequestQueue<Request>();
			}
			this.asyncProcessorClasses = new Class[size];
		}
		// 计算区间表达式
		if (XmlBoolean.valueOf(this.startupParams.getProperty("support.interval.calc"))) {
			// Published as a JVM-wide system property, so code that reads System properties rather
			// than StartupParams also sees the setting.
			System.setProperty("support.interval.calc", "true");
		}
		// With async servlets, listeners are kept in Jackson's LRUMap, capped at 2000 entries with
		// the least recently used dropped. That map is not thread-safe, which is why register and
		// unregister synchronize on it in this mode; otherwise a ConcurrentHashMap is used without
		// locking.
		if (this.startupParams.isSupportAsynServlet()) {
			this.redisListeners = new LRUMap<String, HandleSync>(100, 2000);
			this.asyncServletEnabled = true;
		} else {
			this.redisListeners = new ConcurrentHashMap<String, HandleSync>();
			this.asyncServletEnabled = false;
		}
		// started is still false here, so the monitor is only added to timerWrappers; startup
		// schedules it.
		this.registerMoniter(new HandleSyncMonitor(redisListeners));
	}

	protected StartupParams getStartupParams() {
		return startupParams;
	}

	@Override
	public StartupParams getRunningParams() {
		return runningParams;
	}

	/**
	 * Class used for every fast and normal worker; it is created with newInstance, so it needs an
	 * accessible no-argument constructor.
	 */
	protected <T extends WordProcessor> void registerProcessor(Class<T> clz) {
		this.processorClass = (Class<WordProcessor>) (Class) clz;
	}

	/**
	 * Silently ignored when async actions are disabled, because asyncProcessorClasses is then
	 * null.
	 */
	protected void registerAsyncProcessor(ProcessType ptype, Class clz) {
		if (clz != null && ptype != null) {
			int i = ptype.value();
			if (this.asyncProcessorClasses == null
					|| i > this.asyncProcessorClasses.length)
				return;
			this.asyncProcessorClasses[i] = clz;
		}
	}

	/**
	 * Grows the array to ptype + 1 and keeps existing entries: with length 2 and ptype 4 the new
	 * length is 5, slots 2 and 3 are null and slot 4 holds clz. Registering the same channel twice
	 * prints a notice and the later class wins.
	 */
	protected void registerAsyncIOProcessor(int ptype,
			Class<MultipleChannelProcessor> clz) {
		if (clz != null && ptype > -1) {
			int i = ptype;
			if (this.asyncIOProcessorClasses == null
					|| i >= this.asyncIOProcessorClasses.length) {
				Class[] p = new Class[i + 1];
				if (this.asyncIOProcessorClasses != null)
					System.arraycopy(this.asyncIOProcessorClasses, 0, p, 0,
							this.asyncIOProcessorClasses.length);
				this.asyncIOProcessorClasses = p;
			}
			if (this.asyncIOProcessorClasses[i] != null) {
				System.out.println("重复设置：" + this.asyncIOProcessorClasses[i]
						+ " == " + clz);
			}
			this.asyncIOProcessorClasses[i] = clz;

		}
	}

	protected List<RedisProcessor> getRedisPostProcessors() {
		return this.redisPostProcessors;
	}

	protected List<RedisProcessor> getRedisProcessors() {
		return this.redisProcessors;
	}

	/**
	 * Duplicates are detected with List.contains, that is by equals. Each new processor gets its
	 * own StorageGate, and an IOException from creating it becomes a ServerException. Only
	 * processors present when startup runs are submitted to the Redis executor.
	 */
	protected void registerRedisProcessor(RedisProcessor processor)
			throws ServerException {
		if (processor == null)
			return;
		if (this.redisProcessors == null)
			this.redisProcessors = new ArrayList<RedisProcessor>();
		if (!this.redisProcessors.contains(processor)) {
			try {
				StorageGate s = createStorageGate();
				processor.setServerContext(new StaticServerContext(this, s));
			} catch (IOException e) {
				throw new ServerException("Can not init redisProcessor", e);
			}
			this.redisProcessors.add(processor);
		}
	}

	/**
	 * Same rules as registerRedisProcessor, applied to the post-processing list and its executor.
	 */
	protected void registerRedisPostProcessor(RedisProcessor processor)
			throws ServerException {
		if (processor == null)
			return;
		if (this.redisPostProcessors == null)
			this.redisPostProcessors = new ArrayList<RedisProcessor>();
		if (!this.redisPostProcessors.contains(processor)) {
			try {
				StorageGate s = createStorageGate();
				processor.setServerContext(new StaticServerContext(this, s));
			} catch (IOException e) {
				throw new ServerException("Can not init redisPostProcessor", e);
			}
			this.redisPostProcessors.add(processor);
		}
	}

	protected void registerQueryProcessor(Class<?> clz) {
		this.queryProcessorClass = (Class<WordProcessor>) clz;
	}

	/**
	 * Builds a fresh processor and gate for each worker thread, so fast and normal workers never
	 * share a StorageGate. Throws if registerProcessor was never called.
	 */
	private WordProcessor newProcessor() throws ServerException {
		try {
			if (this.processorClass == null)
				throw new ServerException(
						"MUST registerProcessor before startup server.");
			WordProcessor p = this.processorClass.newInstance();
			StorageGate s = createStorageGate();
			p.setServerContext(new StaticServerContext(this, s));
			return p;
		} catch (InstantiationException e) {
			throw new ServerException("Can not init WordProcessor", e);
		} catch (IllegalAccessException e) {
			throw new ServerException("Can not init WordProcessor", e);
		} catch (IOException e) {
			throw new ServerException("Can not init WordProcessor", e);
		}
	}

	/**
	 * Query counterpart of newProcessor; throws if registerQueryProcessor was never called.
	 */
	private WordProcessor newQueryProcessor() throws ServerException {
		try {
			if (this.queryProcessorClass == null)
				throw new ServerException(
						"MUST registerQueryProcessor before startup server.");
			WordProcessor p = this.queryProcessorClass.newInstance();
			StorageGate s = createStorageGate();
			p.setServerContext(new StaticServerContext(this, s));
			return p;
		} catch (InstantiationException e) {
			throw new ServerException("Can not init WordQueryProcessor", e);
		} catch (IllegalAccessException e) {
			throw new ServerException("Can not init WordQueryProcessor", e);
		} catch (IOException e) {
			throw new ServerException("Can not init WordQueryProcessor", e);
		}
	}

	/**
	 * Subclass hook; returning null, as this default does, makes startup fall back to a
	 * WordProcessorRunner.
	 */
	protected Runnable newQueryProcessRunnable(WordRequestQueue fastQueue,
			WordProcessor processor, String name) {
		return null;
	}

	protected Runnable newProcessRunnable(WordRequestQueue fastQueue,
			WordProcessor processor, String name) {
		return null;
	}

	/**
	 * Subclass hook for async workers; a null result makes startup use a plain ProcessorRunner.
	 */
	protected ProcessorRunner newProcessTypeRunnable(
			RequestQueue<Request> queue, Processor processor, String name) {
		return null;
	}

	/**
	 * Query requests always go to queryQueue, whatever their channel. Other requests use their own
	 * channel, or getRequestChannel when it is 0. Channels 1–3 and 7 go to the fast queue, which
	 * has no size check here. Everything else goes to the normal queue, which returns false once
	 * it reaches its max size. A disabled target queue, meaning its thread count was 0 or less at
	 * startup, throws ServerNotStartupException.
	 */
	public boolean enqueRequest(WordRequest req) throws ServerException {
		if (this.started && !this.suspended) {
			if (req == null) {
				logger.error("req is null!");
				return false;
			}
			if (req.isQuery()) {
				if (!this.queryQueue.isEnabled())
					throw new ServerNotStartupException(
							"参数未设置: query.thread.count");
				return this.queryQueue.add(req);
			}
			// 指定使用通道
			int c = req.getChannel();
			// If the subclass also returns 0, the request falls into the normal-queue branch
			// below.
			if (c == 0)
				c = this.getRequestChannel(req);
			if ((1 <= c && c <= 3) || c == 7) {
				if (!this.fastQueue.isEnabled())
					throw new ServerNotStartupException(
							"参数未设置: fast.thread.count");
				return this.fastQueue.add(req);
			} else if (c == 0 || (4 <= c && c <= 6) || c == 8) {
				if (!this.normalQueue.isEnabled())
					throw new ServerNotStartupException(
							"参数未设置: normal.thread.count");
				// Rejects instead of blocking, so callers can report that the server is busy.
				if (this.normalQueue.size() >= this.normalQueue.getMaxSize())
					return false;
				return this.normalQueue.add(req);
			} else {
				if (!this.normalQueue.isEnabled())
					throw new ServerNotStartupException(
							"参数未设置: normal.thread.count");
				if (this.normalQueue.size() >= this.normalQueue.getMaxSize())
					return false;
				return this.normalQueue.add(req);
			}
		} else {
			throw new ServerNotStartupException("系统未正常启动，请联系管理员！");
		}
	}

	/**
	 * When seconds is 0 or less, the request is enqueued immediately. Word2Xbrl WordRequests are
	 * also routed straight to enqueRequest, so the delay is ignored for them. For other types,
	 * nothing is added to the queue here. A DelayRequestCaller is scheduled for later instead, or,
	 * when no scheduler exists or scheduling throws, a DelayRequest is parked for getDelayRequests
	 * to hand out.
	 */
	@Override
	public void enqueAsyncRequest(Request req, int seconds)
			throws ServerException {
		if (seconds <= 0) {
			this.enqueAsyncRequest(req);
			return;
		}
		if (this.started && !this.suspended) {
			if (req == null)
				return;
			if (req instanceof WordRequest
					&& ProcessType.Word2Xbrl.equals(req.getProcessType())) {
				if (!this.enqueRequest((WordRequest) req))
					throw new ServerException("系统繁忙无法将请求推入队列，请稍后再试!");
			} else {
				ProcessType p = req.getProcessType();
				int i = p.value();
				if (this.asyncRequestQueues == null
						|| i > this.asyncRequestQueues.length) // 不支持的请求
					return;
				RequestQueue<Request> q = this.asyncRequestQueues[i];
				// If no queue exists in this slot, nothing is scheduled or parked; only the
				// missing-processor log below may fire.
				if (q != null) {
					if (ProcessType.Xbrl2Db.equals(req.getProcessType())) {
						// Xbrl2Db requests are deduplicated against what is already queued, using
						// the queue's contains.
						if (q.contains(req)) {
							logger.info("queue contains this request,please wait!");
							return;
						}
					}
					logger.info("request delay {} second to join the {} queue!",
							seconds, req.getProcessType());
					if (this.scheduledExecutorService != null) {
						try {
							this.scheduledExecutorService.schedule(
									new DelayRequestCaller(this, req), seconds,
									TimeUnit.SECONDS);
						} catch (Throwable e) {
							logger.info("scheduledExecutorService schedule DelayRequestCaller fail, try adding to _delayRequests.");
							// delayRequests is always accessed under its own monitor, here and in
							// getDelayRequests.
							synchronized (this.delayRequests) {
								this.delayRequests.add(new DelayRequest(req,
										seconds));
							}
						}
					} else {
						synchronized (this.delayRequests) {
							this.delayRequests.add(new DelayRequest(req,
									seconds));
						}
					}
				}
				// Only logs; the request has already been scheduled or parked even though no
				// worker class exists for its type.
				if (this.asyncProcessorClasses == null
						|| this.asyncProcessorClasses[i] == null)
					logger.error("Processor not initialized: {}",
							p.toString());
			}
		} else {
			throw new ServerNotStartupException("系统未正常启动，请联系管理员！");
		}
	}

	/**
	 * Immediate counterpart of the delayed overload: the same Word2Xbrl routing and Xbrl2Db
	 * deduplication apply, but other requests are added straight to their async queue. When the
	 * server is not running, this overload also logs an error before throwing.
	 */
	@Override
	public void enqueAsyncRequest(Request req) throws ServerException {
		if (this.started && !this.suspended) {
			if (req == null)
				return;
			// As in the delayed overload, a false result from enqueRequest is turned into an
			// exception here.
			if (req instanceof WordRequest
					&& ProcessType.Word2Xbrl.equals(req.getProcessType())) {
				if (!this.enqueRequest((WordRequest) req))
					throw new ServerException("系统繁忙无法将请求推入队列，请稍后再试!");
			} else {
				ProcessType p = req.getProcessType();
				int i = p.value();
				if (this.asyncRequestQueues == null
						|| i > this.asyncRequestQueues.length) // 不支持的请求
					return;
				RequestQueue<Request> q = this.asyncRequestQueues[i];
				if (q != null) {
					if (ProcessType.Xbrl2Db.equals(req.getProcessType())) {
						if (q.contains(req)) {
							logger.info("the queue contains this req,", req.getProcessType());
							return;
						}
					}
					q.add(req);
					logger.info("请求成功推入队列!");
				}
				if (this.asyncProcessorClasses == null
						|| this.asyncProcessorClasses[i] == null)
					logger.error("Processor not initialized: {}",
							p.toString());
			}
		} else {
			logger.error("系统未正常启动，请联系管理员！");
			throw new ServerNotStartupException("系统未正常启动，请联系管理员！");
		}
	}

	/**
	 * Called only for non-query requests whose channel is 0; enqueRequest maps the returned number
	 * onto the fast or normal queue.
	 */
	protected abstract int getRequestChannel(WordRequest req);

	/**
	 * 加载默认启动参数
	 * 
	 * @return
	 */
	public static StartupParams loadDefaultStartupParams() {
		InputStream inputStream = null;
		try {
			// A missing resource yields a null stream, so loadStartupParams returns null and the
			// constructor falls back to an empty StartupParams; the stream is closed in finally.
			inputStream = StartupParams.class
					.getResourceAsStream("/word_server.properties");
			return loadStartupParams(inputStream);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns null both for a null stream and for a read error, so callers must handle null.
	 */
	public static StartupParams loadStartupParams(InputStream inputStream) {
		if (inputStream == null)
			return null;
		try {
			ConfigProperties properties = new ConfigProperties();
			properties.load(inputStream);
			return new StartupParams(properties);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 设置默认StorageGate对象。
	 * 
	 * @param storageGate
	 */
	public void setDefaultStorageGate(StorageGate storageGate) {
		this.storageGate = storageGate;
	}

	@Override
	public StorageGate getStorageGate() {
		// On first use the default gate is created from startupParams. If creation throws, the
		// stack trace is printed and null is returned. Later calls re-point the existing gate at
		// the current server and resolver, so setter changes made after creation still reach it.
		if (this.storageGate == null) {
			try {
				storageGate = StorageGate.create(this.startupParams);
				if (storageGate != null) {
					storageGate.setReportHome(getReportHome());
					storageGate.setStorageGateServer(storageGateServer);
				}
				if (this.resolveServerice != null && storageGate != null)
					storageGate.setResolveServerice(resolveServerice);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			storageGate.setStorageGateServer(storageGateServer);
			storageGate.setResolveServerice(resolveServerice);
		}
		return storageGate;
	}

	/**
	 * Unlike getStorageGate, this builds a new gate on every call and lets IOException propagate;
	 * each processor instance gets one.
	 */
	public StorageGate createStorageGate() throws IOException {
		StorageGate s = StorageGate.create(this.startupParams);
		s.setReportHome(getReportHome());
		s.setStorageGateServer(storageGateServer);
		s.setResolveServerice(resolveServerice);
		return s;
	}

	/**
	 * Lazily created, but startup stops any existing monitor thread and replaces it with a new
	 * one.
	 */
	public SmonThread getSystemMoniter() {
		if (this.systemMoniter == null)
			this.systemMoniter = new SmonThread();
		return this.systemMoniter;
	}

	@Override
	public CacheManager getCacheManager() {
		if (this.cacheManager == null)
			this.cacheManager = new WordCacheManager(this);
		return this.cacheManager;
	}

	public boolean isValidateWordEnalbed() {
		int qc = this.startupParams.getQueryThreadCount();
		int fc = this.startupParams.getFastThreadCount();
		int nc = this.startupParams.getNormalThreadCount();
		// True when at least one of the three thread counts is positive; for example Q=0, F=0, N=2
		// gives true.
		return !(qc <= 0 && fc <= 0 && nc <= 0);
	}

	/**
	 * Does nothing while already started. Steps run in this order: online log, query, fast and
	 * normal workers, async-type workers, Redis workers, monitor thread, cache manager, processor
	 * pool, async-servlet processors. Executors are created only when null, so a restart after
	 * shutdown, which nulls them, builds new pools. If a ServerException is thrown partway, pools
	 * already started keep running and started stays false.
	 */
	public void startup() throws ServerException {
		if (this.started)
			return;
		onlineLog = new OnlineLog(this, getRunningParams().getInstanceId());
		this.shutdownFlag = false;
		System.out.println("Word Server Threads: Q="
				+ this.startupParams.getQueryThreadCount() + " F="
				+ this.startupParams.getFastThreadCount() + " N="
				+ this.startupParams.getNormalThreadCount());
		/*******************************************************************
		 * 启动查询队列
		 ******************************************************************/
		int qc = this.startupParams.getQueryThreadCount();
		// The enabled flag is set even when no threads start, which is what makes enqueRequest
		// throw for a queue configured with 0 threads.
		this.queryQueue.setEnabled(qc > 0);
		if (this.queryExecutor == null && qc > 0) {
			this.queryExecutor = Executors.newFixedThreadPool(qc);
			for (int i = 0; i < qc; i++) {
				WordProcessor p = this.newQueryProcessor();
				if (p != null) {
					Runnable pr = newQueryProcessRunnable(this.queryQueue, p,
							"Query-" + i);
					if (pr == null)
						pr = new WordProcessorRunner(this.queryQueue, p, this);
					this.queryExecutor.execute(pr);
				}
			}
		}
		/*******************************************************************
		 * 启动FAST队列
		 ******************************************************************/
		int fc = this.startupParams.getFastThreadCount();
		this.fastQueue.setEnabled(fc > 0);
		if (this.fastExecutor == null && fc > 0) {
			this.fastExecutor = Executors.newFixedThreadPool(fc);
			for (int i = 0; i < fc; i++) {
				WordProcessor p = this.newProcessor();
				if (p != null) {
					Runnable pr = newProcessRunnable(this.fastQueue, p, "Fast-"
							+ i);
					if (pr == null)
						pr = new WordProcessorRunner(this.fastQueue, p, this);
					this.fastExecutor.execute(pr);
				}
			}
		}
		/*******************************************************************
		 * 启动NORMAL队列
		 ******************************************************************/
		int nc = this.startupParams.getNormalThreadCount();
		this.normalQueue.setEnabled(nc > 0);
		// The normal queue's max size is reapplied from params on every startup; enqueRequest
		// compares against it.
		this.normalQueue.setMaxSize(this.startupParams.getNormalQueueMaxSize());
		if (this.normalExecutor == null && nc > 0) {
			this.normalExecutor = Executors.newFixedThreadPool(nc);
			for (int i = 0; i < nc; i++) {
				WordProcessor p = this.newProcessor();
				if (p != null) {
					Runnable pr = newProcessRunnable(this.normalQueue, p,
							"Normal-" + i);
					if (pr == null)
						pr = new WordProcessorRunner(this.normalQueue, p, this);
					this.normalExecutor.execute(pr);
				}
			}
		}
		// 启动
		if (this.asyncProcessorClasses != null
				&& this.asyncRequestQueues != null) {
			// The two arrays are built with equal lengths in the constructor; a mismatch skips
			// every async worker and only prints a message.
			if (this.asyncProcessorClasses.length != this.asyncRequestQueues.length) {
				System.out.println("Queue.size != Processor.size");
			} else {
				// Fixed at two threads, so at most two async runners execute at once; any further
				// runners wait in the executor's queue until a thread frees up.
				this.processTypeExecutor = Executors.newFixedThreadPool(2);
				Class clz;
				RequestQueue<Request> queue;
				for (int i = 0; i < this.asyncRequestQueues.length; i++) {
					queue = this.asyncRequestQueues[i];
					clz = this.asyncProcessorClasses[i];
					if (queue == null || clz == null)
						continue;
					try {
						// Async workers also require registerProcessor to have been called, even
						// though they are built from the async class.
						if (this.processorClass == null)
							throw new ServerException(
									"MUST registerProcessor before startup server.");
						Processor p = (Processor) clz.newInstance();
						StorageGate s = createStorageGate();
						p.setServerContext(new StaticServerContext(this, s));
						ProcessorRunner pr = newProcessTypeRunnable(queue, p,
								Integer.toString(i));
						if (pr == null)
							pr = new ProcessorRunner(queue, p, this);
						this.processTypeExecutor.execute(pr);
					} catch (InstantiationException e) {
						throw new ServerException("Can not init WordProcessor",
								e);
					} catch (IllegalAccessException e) {
						throw new ServerException("Can not init WordProcessor",
								e);
					} catch (IOException e) {
						throw new ServerException("Can not init WordProcessor",
								e);
					}
				}
			}
		}
		// Redis
		if (this.redisProcessors != null && this.redisProcessors.size() > 0) {
			// One thread per Redis processor, each submitted directly as a Runnable.
			if (this.redisExecutor == null)
				this.redisExecutor = Executors
						.newFixedThreadPool(this.redisProcessors.size());
			for (RedisProcessor p : this.redisProcessors) {
				this.redisExecutor.execute(p);
			}
			System.out.println("Redis.worker.size = "
					+ this.redisProcessors.size());
		}
		if (this.redisPostProcessors != null
				&& this.redisPostProcessors.size() > 0) {
			if (this.redisPostExecutor == null)
				this.redisPostExecutor = Executors
						.newFixedThreadPool(this.redisPostProcessors.size());
			for (RedisProcessor p : this.redisPostProcessors) {
				this.redisPostExecutor.execute(p);
			}
			System.out.println("Redis.post.worker.size = "
					+ this.redisPostProcessors.size());
		}
		// 统计线程
		if (this.systemMoniter != null)
			this.systemMoniter.stop();
		// Set only after all workers are submitted, so enqueues keep being rejected until the
		// pools are running.
		this.started = true;
		this.suspended = false;
		this.systemMoniter = new SmonThread();
		// Schedules every monitor, including those registered before startup, such as the
		// HandleSyncMonitor added in the constructor.
		for (TimerWrapper tw : this.timerWrappers) {
			this.systemMoniter.schedule(tw);
		}
		// Forces the cache manager to be created during startup rather than on first use.
		getCacheManager();
		this.configureProcessorPool();
		// 异步结果
		int ac = this.startupParams.getAsyncThreadCount();
		if (this.startupParams.isSupportAsynServlet()
				&& this.asyncServletExecutor == null && ac > 0) {
			// The pool size counts every channel slot, including null ones. For example, ac=2 with
			// classes at channels 0 and 3 gives ct=4, an 8-thread pool and 4 processors started.
			int ct = this.asyncIOProcessorClasses != null ? this.asyncIOProcessorClasses.length
					: 0;
			if (ct > 0) {
				this.multipleChannelProcessors = new ArrayList<MultipleChannelProcessor[]>();
				this.asyncServletExecutor = Executors
						.newFixedThreadPool(ac * ct);
				int t = -1;
				MultipleChannelProcessor p;
				for (Class clz : this.asyncIOProcessorClasses) {
					t++;
					// A placeholder is added for every slot so that list indexes match channel
					// numbers for getMultipleClientChannel.
					this.multipleChannelProcessors.add(null);
					if (clz == null)
						continue;
					MultipleChannelProcessor[] ps = new MultipleChannelProcessor[ac];
					this.multipleChannelProcessors.set(t, ps);
					for (int i = 0; i < ac; i++) {
						try {
							p = (MultipleChannelProcessor) clz.newInstance();
							// Each processor receives its index within its channel, from 0 to
							// ac-1.
							p.setup(this, i);
							ps[i] = p;
							this.asyncServletExecutor.execute(p);
						} catch (InstantiationException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		this.printServerInfo();
	}

	/**
	 * Runs only when a factory was set, and closes any previous pool before building a new one.
	 * Total size comes from pooled.processor.max, default 4, and each key may hold 1 + max /
	 * keyCount. With max 4 and 3 keys, that is 2 per key. Borrowing does not block when the pool
	 * is exhausted. Eviction runs every 60 s and removes objects idle for 30 min, and objects are
	 * validated on borrow.
	 */
	private void configureProcessorPool() {
		if (this.pooledProcessorFactory == null)
			return;
		if (this.pooledProcessorPool != null) {
			this.pooledProcessorPool.clear();
			this.pooledProcessorPool.close();
		}
		GenericKeyedObjectPoolConfig config = new GenericKeyedObjectPoolConfig();
		int max = this.startupParams.getInt32("pooled.processor.max", 4);
		int t = ProcessType.poolKeyCount();
		// Guards the division below when ProcessType reports no pool keys.
		if (t == 0)
			t = 1;
		config.setMaxTotal(max);
		config.setMaxTotalPerKey(1 + max / t);
		config.setBlockWhenExhausted(false);
		config.setMinIdlePerKey(0);
		config.setMaxWaitMillis(500L);
		config.setNumTestsPerEvictionRun(Integer.MAX_VALUE);
		config.setTestOnBorrow(true);
		config.setTestOnReturn(false);
		config.setTestWhileIdle(false);
		config.setTimeBetweenEvictionRunsMillis(60000L);
		config.setMinEvictableIdleTimeMillis(1800000L);
		config.setTestWhileIdle(false);
		this.pooledProcessorPool = new GenericKeyedObjectPool<ProcessType, PooledProcessor>(
				this.pooledProcessorFactory, config);
	}

	public void printServerInfo() {
		System.out.println("SSE_REPORT_HOME = " + this.getReportHome());
	}

	/**
	 * Only sets the flag, which makes enqueues throw; running workers are untouched. Only shutdown
	 * clears it here, since startup returns early while started.
	 */
	public void suspend() {
		this.suspended = true;
	}

	public void shutdown() {
		this.shutdown(ShutdownType.Normal);
	}

	/**
	 * A null type is treated as Normal. Normal stops the Redis processors, then calls shutdown on
	 * each executor, letting tasks already submitted finish. It also marks pending removable files
	 * for deletion on JVM exit and stops the scheduler. Abort calls shutdownNow, which interrupts
	 * running tasks, and logs each task that never started. Each executor field is nulled so
	 * startup can recreate it.
	 */
	public void shutdown(ShutdownType t) {
		this.suspended = false;
		this.started = false;
		if (t == null)
			t = ShutdownType.Normal;
		this.shutdownFlag = true;
		switch (t) {
		case Normal:
			if (this.normalExecutor != null) {
				this.normalExecutor.shutdown();
				this.normalExecutor = null;
			}
			if (this.fastExecutor != null) {
				this.fastExecutor.shutdown();
				this.fastExecutor = null;
			}
			if (this.queryExecutor != null) {
				this.queryExecutor.shutdown();
				this.queryExecutor = null;
			}
			if (this.processTypeExecutor != null) {
				this.processTypeExecutor.shutdown();
				this.processTypeExecutor = null;
			}
			if (this.redisExecutor != null) {
				for (RedisProcessor p : this.redisProcessors) {
					p.stop();
				}
				this.redisExecutor.shutdown();
				this.redisExecutor = null;
			}
			if (this.redisPostExecutor != null) {
				for (RedisProcessor p : this.redisPostProcessors) {
					p.stop();
				}
				this.redisPostExecutor.shutdown();
				this.redisPostExecutor = null;
			}
			if (this.asyncServletExecutor != null) {
				this.asyncServletExecutor.shutdown();
				this.asyncServletExecutor = null;
			}
			try {
				// Works on a copy of the list and swallows any failure, so file cleanup cannot
				// stop the shutdown.
				List<RemovableFile> tmpFiles = new ArrayList<RemovableFile>(
						this.removableFiles);
				for (RemovableFile rf : tmpFiles) {
					(new File(rf.getFileName())).deleteOnExit();
				}
			} catch (Throwable e) {

			}
			if (this.scheduledExecutorService != null) {
				this.scheduledExecutorService.shutdown();
				this.scheduledExecutorService = null;
			}
			// falls through: every executor has already been released above
		case Abort:
			if (this.fastExecutor != null) {
				List<Runnable> rr = this.fastExecutor.shutdownNow();
				if (rr != null && rr.size() > 0) {
					for (Runnable r : rr) {
						logger.warn("Stop server, not process "
								+ r.toString());
					}
				}
				this.fastExecutor = null;
			}
			if (this.normalExecutor != null) {
				List<Runnable> rr = this.normalExecutor.shutdownNow();
				if (rr != null && rr.size() > 0) {
					for (Runnable r : rr) {
						logger.warn("Stop server, not process "
								+ r.toString());
					}
				}
				this.normalExecutor = null;
			}
			if (this.queryExecutor != null) {
				List<Runnable> rr = this.queryExecutor.shutdownNow();
				if (rr != null && rr.size() > 0) {
					for (Runnable r : rr) {
						logger.warn("Stop server, not process "
								+ r.toString());
					}
				}
				this.queryExecutor = null;
			}
			if (this.processTypeExecutor != null) {
				List<Runnable> rr = this.processTypeExecutor.shutdownNow();
				if (rr != null && rr.size() > 0) {
					for (Runnable r : rr) {
						logger.warn("Stop server, not process "
								+ r.toString());
					}
				}
				this.processTypeExecutor = null;
			}
			if (this.redisExecutor != null) {
				for (RedisProcessor p : this.redisProcessors) {
					p.stop();
				}
				List<Runnable> rr = this.redisExecutor.shutdownNow();
				if (rr != null && rr.size() > 0) {
					for (Runnable r : rr) {
						logger.warn("Stop server, not process "
								+ r.toString());
					}
				}

				this.redisExecutor = null;
			}
			if (this.redisPostExecutor != null) {
				for (RedisProcessor p : this.redisPostProcessors) {
					p.stop();
				}
				List<Runnable> rr = this.redisPostExecutor.shutdownNow();
				if (rr != null && rr.size() > 0) {
					for (Runnable r : rr) {
						logger.warn("Stop server, not process "
								+ r.toString());
					}
				}
				this.redisPostExecutor = null;
			}
			if (this.asyncServletExecutor != null) {
				List<Runnable> rr = this.asyncServletExecutor.shutdownNow();
				if (rr != null && rr.size() > 0) {
					for (Runnable r : rr) {
						logger.warn("Stop server, not process "
								+ r.toString());
					}
				}
				this.asyncServletExecutor = null;
			}
			if (this.scheduledExecutorService != null) {
				List<Runnable> rr = this.scheduledExecutorService.shutdownNow();
				if (rr != null && rr.size() > 0) {
					for (Runnable r : rr) {
						logger.warn("Stop scheduledExecutorService, not process "
								+ r.toString());
					}
				}
				this.scheduledExecutorService = null;
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void close() {
		// close always performs a Normal shutdown first, then tears down monitoring.
		this.shutdown(ShutdownType.Normal);
		if (this.systemMoniter != null) {
			this.systemMoniter.cancel();
			this.systemMoniter.stop();
			this.systemMoniter = null;
			// Each cancelled wrapper is replaced by a new wrapper around the same action, so
			// registered monitors survive close and are scheduled again by a later startup.
			for (int i = this.timerWrappers.size() - 1; i > -1; i--) {
				TimerWrapper tw = this.timerWrappers.get(i);
				tw.cancel();
				TimerWrapper tw2 = new TimerWrapper(tw.getAction());
				this.timerWrappers.set(i, tw2);
			}
		}
	}

	/**
	 * Duplicates are detected by action identity (==). When the server is already running with a
	 * monitor thread, the new wrapper is scheduled at once; otherwise it waits for startup.
	 */
	@Override
	public void registerMoniter(MonitorAction action) {
		if (action == null)
			return;
		boolean b = false;
		for (TimerWrapper w : this.timerWrappers) {
			if (w.getAction() == action) {
				b = true;
			}
		}
		if (b)
			return;
		TimerWrapper w = new TimerWrapper(action);
		this.timerWrappers.add(w);
		if (this.started && this.systemMoniter != null) {
			this.systemMoniter.schedule(w);
		}
	}

	@Override
	public void unregisterMoniter(MonitorAction action) {
		if (action == null)
			return;
		TimerWrapper w;
		// Iterates backwards so that removing an element does not shift entries that have not been
		// checked yet.
		for (int i = this.timerWrappers.size() - 1; i > -1; i--) {
			w = this.timerWrappers.get(i);
			if (w.getAction() == action) {
				w.cancel();
				this.timerWrappers.remove(i);
			}
		}
	}

	@Override
	public boolean isValidatePeriodicalCompanyRules() {
		return this.startupParams.isValidatePeriodicalCompanyRules();
	}

	@Override
	public boolean isValidatePeriodicaltanceCommon() {
		return this.startupParams.isValidatePeriodicaltanceCommon();
	}

	@Override
	public boolean isWriteBackValidateMessage() {
		return this.startupParams.isWriteBackValidateMessage();
	}

	@Override
	public String getReportHome() {
		// Resolved once and cached, in this order: startupParams, the SSE_REPORT_HOME system
		// property, the SSE_REPORT_HOME environment variable, then user.home/XBRL/SSEReport. A
		// trailing separator is stripped only from the last three sources; for example, an
		// environment value of /data/report/ becomes /data/report.
		if (this.reportHome == null || this.reportHome.length() == 0) {
			this.reportHome = this.startupParams.getReportHome();
			if (StringUtils.isEmpty(this.reportHome)) {
				this.reportHome = System.getProperty("SSE_REPORT_HOME");
				if (StringUtils.isEmpty(this.reportHome)) {
					this.reportHome = System.getenv("SSE_REPORT_HOME");
					if (StringUtils.isEmpty(this.reportHome))
						this.reportHome = System.getProperty("user.home")
								+ File.separator + "XBRL" + File.separator
								+ "SSEReport";
				}
				if (this.reportHome.endsWith(File.separator))
					this.reportHome = this.reportHome.substring(0,
							this.reportHome.length() - 1);
			}
		}
		return this.reportHome;
	}

	@Override
	public boolean isWriteLocalWordReport() {
		return this.startupParams.isWriteLocalWordReport();
	}

	/**
	 * Each matching ValidateRequest is marked cancelled and removed, and the return value counts
	 * the matches. Each queue is scanned through a toArray snapshot, so the loops never iterate
	 * the live queue while removing from it.
	 */
	@Override
	public int cancelBulletinValidateRequest(String bulletinID) {
		if (StringUtils.isEmpty(bulletinID))
			return 0;
		int count = 0;
		for (Object obj : this.normalQueue.toArray()) {
			if (obj instanceof ValidateRequest) {
				if (bulletinID.equals(((ValidateRequest) obj).getBulletinID())) {
					((ValidateRequest) obj).setCancelled(true);
					this.normalQueue.remove((ValidateRequest) obj);
					count++;
				}
			}
		}
		for (Object obj : this.validateQueue.toArray()) {
			if (obj instanceof ValidateRequest) {
				if (bulletinID.equals(((ValidateRequest) obj).getBulletinID())) {
					((ValidateRequest) obj).setCancelled(true);
					this.normalQueue.remove((ValidateRequest) obj);
					count++;
				}
			}
		}
		return count;
	}

	public int getSyncWaitProcessTimeout() {
		return this.startupParams.getSyncWaitProcessTimeout();
	}

	@Override
	public boolean isValidating(String validateId) {
		if (StringUtils.isEmpty(validateId))
			return false;
		// Scans snapshots of the normal, validate and fast queues; the query queue is not checked.
		for (Object obj : this.normalQueue.toArray()) {
			if (obj instanceof ValidateRequest) {
				if (validateId
						.equals(((ValidateRequest) obj).getValidateID())) {
					return true;
				}
			}
		}
		for (Object obj : this.validateQueue.toArray()) {
			if (obj instanceof ValidateRequest) {
				if (validateId
						.equals(((ValidateRequest) obj).getValidateID())) {
					return true;
				}
			}
		}
		for (Object obj : this.fastQueue.toArray()) {
			if (obj instanceof ValidateRequest) {
				if (validateId
						.equals(((ValidateRequest) obj).getValidateID())) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public DBWriteService getDbWriteService() {
		// Setting the service to null therefore restores the dummy default instead of returning
		// null.
		if (this.dbWriteService == null)
			this.dbWriteService = new DummyDBWriteService();
		return dbWriteService;
	}

	public void setDbWriteService(DBWriteService dbWriteServide) {
		this.dbWriteService = dbWriteServide;
	}

	@Override
	public Repository getRepository() {
		return this.repository;
	}

	@Override
	public ResourceResolver getResourceResolver() {
		if (this.resourceResolver == null)
			this.resourceResolver = new DefaultResourceResolver();
		return resourceResolver;
	}

	@Override
	public void setResourceResolver(ResourceResolver resourceResolver) {
		this.resourceResolver = resourceResolver;
	}

	@Override
	public boolean isShutdown() {
		return this.shutdownFlag;
	}

	@Override
	public boolean isSuspend() {
		return this.suspended;
	}

	@Override
	public boolean isConsoleMode() {
		return this.startupParams.isConsoleProcessMode();
	}

	@Override
	public OnlineLog getOnlineRedo() {
		// Lazily created here for callers that arrive before startup; startup always replaces it
		// with a new OnlineLog.
		if (onlineLog == null)
			onlineLog = new OnlineLog(this, getRunningParams().getInstanceId());
		return onlineLog;
	}

	public int getCurrentQueueSum() {
		// The query queue and the async queues are not counted; getCurrentRequestQueuesSum covers
		// the async queues.
		return this.fastQueue.size() + this.normalQueue.size()
				+ this.validateQueue.size();
	}

	public int getCurrentRequestQueuesSum() {
		int total = 0;
		if (this.asyncRequestQueues != null) {
			for (int i = 0; i < this.asyncRequestQueues.length; i++) {
				total += (this.asyncRequestQueues[i] == null ? 0
						: this.asyncRequestQueues[i].size());
			}
		}
		return total;
	}

	@Override
	public CacheInfo getCacheInfo(CacheType cacheType) {
		if (cacheType == null)
			return null;
		// Taxonomy and WordTemplate come from the cache manager, and BulletinType, Currencies and
		// Industries from the repository; every other type, Rule included, yields null.
		switch (cacheType) {
		case Taxonomy:
			return this.getCacheManager().getCacheInfo(cacheType);
		case WordTemplate:
			return this.getCacheManager().getCacheInfo(cacheType);
		case BulletinType:
		case Currencies:
		case Industries:
			return this.getRepository().getCacheInfo(cacheType);
		default:
			return null;
		}
	}

	@Override
	public void clearCache(CacheType cacheType) {
		// Uses an empty uris string, which is passed on unchanged to processors and factories.
		this.clearCache(cacheType, "");
	}

	@Override
	public void clearCache(CacheType cacheType, String uris) {
		if (cacheType == null)
			return;
		// Clears the local cache first, then broadcasts the same request to Redis processors, post
		// processors and pooled-processor factories below.
		switch (cacheType) {
		case Rule:
			this.getRepository().clearCache(cacheType);
			break;
		case Taxonomy:
			this.getCacheManager().clearCache(cacheType);
			break;
		case WordTemplate:
			this.getCacheManager().clearCache(cacheType);
			break;
		case BulletinType:
		case Currencies:
		case Industries:
		case Xbrl2DbMapping:
			this.getRepository().clearCache(cacheType);
			break;
		case RuleLevel:
			// RuleLevel also resets the repository's rule-level center before clearing its cache.
			this.getRepository().setRuleLevelCenter(null);
			this.getRepository().clearCache(cacheType);
			break;
		case SystemConfig:
			// SystemConfig reloads startupParams in place; runningParams refers to the same
			// object, so it sees the reload too.
			this.startupParams.refresh();
			break;
		default:
			break;
		}
		if (this.redisProcessors != null && this.redisProcessors.size() > 0) {
			for (RedisProcessor p : this.redisProcessors) {
				// Each processor's failure is printed and does not stop the rest from being
				// cleared.
				try {
					p.clearCache(cacheType, uris);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
		if (this.redisPostProcessors != null
				&& this.redisPostProcessors.size() > 0) {
			for (RedisProcessor p : this.redisPostProcessors) {
				try {
					p.clearCache(cacheType, uris);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
		if (this.pooledProcessorFactory != null) {
			this.pooledProcessorFactory.clearProcessorCaches(cacheType, uris);
		}
		if (this.pooledProcessorPool != null
				&& this.pooledProcessorPool.getFactory() instanceof BasePooledProcessorFactory) {
			BasePooledProcessorFactory t = (BasePooledProcessorFactory) this.pooledProcessorPool
					.getFactory();
			// The pool's factory is cleared separately only when it is a different instance from
			// pooledProcessorFactory, so the same factory is never cleared twice.
			if (t != this.pooledProcessorFactory) {
				t.clearProcessorCaches(cacheType, uris);
			}
		}
	}

	/**
	 * Evaluated once at class load; covers Linux, AIX, other Unix and macOS.
	 */
	private static final boolean linuxOs = SystemUtils.IS_OS_LINUX
			|| SystemUtils.IS_OS_AIX || SystemUtils.IS_OS_UNIX
			|| SystemUtils.IS_OS_MAC;
	/**
	 * Both lists are guarded by synchronizing on the list itself.
	 */
	private List<DelayRequest> delayRequests = new ArrayList<DelayRequest>();
	private List<RemovableFile> removableFiles = new ArrayList<RemovableFile>();
	
	/**
	 * Unix-like systems: Linux, AIX, other Unix and macOS.
	 */
	@Override
	public boolean isLinux() {
		return linuxOs;
	}

	@Override
	public void deleteWhen(String filename, Date timeout) {
		synchronized (this.removableFiles) {
			this.removableFiles.add(new RemovableFile(filename, timeout));
		}
	}

	@Override
	public void deleteWhen(String filename, int timeout, TimeUnit unit) {
		// Converts a relative timeout into an absolute date; for example, 30 SECONDS means now
		// plus 30000 ms.
		Date date = new Date();
		date.setTime(date.getTime() + unit.toMillis(timeout));
		this.deleteWhen(filename, date);
	}

	@Override
	public List<DelayRequest> getDelayRequests() {
		// Removes and returns every request whose timeout has passed, keeping insertion order by
		// scanning backwards and inserting at the front. For example, [A at 5, B at 20, C at 8] at
		// time 10 returns [A, C] and leaves [B].
		synchronized (this.delayRequests) {
			long time = new Date().getTime();
			List<DelayRequest> timeoutRequests = new ArrayList<DelayRequest>(
					this.delayRequests.size());
			DelayRequest r;
			for (int i = this.delayRequests.size() - 1; i > -1; i--) {
				r = this.delayRequests.get(i);
				if (time >= r.getTimeout()) {
					timeoutRequests.add(0, r);
					this.delayRequests.remove(i);
				}
			}
			return timeoutRequests;
		}
	}

	@Override
	public List<RemovableFile> getRemovableFiles() {
		// Same drain-by-timeout scheme as getDelayRequests, applied to files waiting for deletion.
		synchronized (this.removableFiles) {
			long time = new Date().getTime();
			List<RemovableFile> out = new ArrayList<RemovableFile>(
					this.removableFiles.size());
			RemovableFile r;
			for (int i = this.removableFiles.size() - 1; i > -1; i--) {
				r = this.removableFiles.get(i);
				if (time >= r.getTimeout()) {
					out.add(0, r);
					this.removableFiles.remove(i);
				}
			}
			return out;
		}
	}

	private BasePooledProcessorFactory pooledProcessorFactory;
	private GenericKeyedObjectPool<ProcessType, PooledProcessor> pooledProcessorPool;

	public BasePooledProcessorFactory getPooledProcessorFactory() {
		return pooledProcessorFactory;
	}

	public void setPooledProcessorFactory(
			BasePooledProcessorFactory pooledProcessorFactory) {
		this.pooledProcessorFactory = pooledProcessorFactory;
	}

	/**
	 * Returns null when no pool exists, either because no factory was set or startup has not run,
	 * and also when borrowing fails. Borrowing fails immediately when the pool is exhausted, since
	 * it was configured not to block. Callers must handle null and give processors back through
	 * returnProcessor.
	 */
	public PooledProcessor borrowProcessor(ProcessType pt) {
		if (this.pooledProcessorPool != null) {
			PooledProcessor p = null;
			try {
				p = this.pooledProcessorPool.borrowObject(pt);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return p;
		}
		return null;
	}

	public void returnProcessor(PooledProcessor p) {
		if (this.pooledProcessorPool != null && p != null) {
			try {
				// The pool key comes from the processor's own process type, so it must match the
				// type it was borrowed under.
				this.pooledProcessorPool.returnObject(p.getProcessType(), p);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private final boolean asyncServletEnabled;
	private final Map<String, HandleSync> redisListeners;

	public Map<String, HandleSync> getRedisListeners() {
		return this.redisListeners;
	}

	public void unregisterRedisListener(String handle) {
		if (handle == null)
			return;
		if (this.asyncServletEnabled) {
			// Synchronization is needed only in async-servlet mode, where the map is the
			// non-thread-safe LRUMap.
			synchronized (this.redisListeners) {
				this.redisListeners.remove(handle);
			}
		} else {
			this.redisListeners.remove(handle);
		}
	}

	public void registerRedisListener(String handle, Object l) {
		if (handle == null || l == null)
			return;
		HandleSync r;
		// HandleSync values are stored as they are, and anything else is wrapped in a new
		// HandleSync; either way an existing entry under the same handle is replaced.
		if (l instanceof HandleSync) {
			r = (HandleSync) l;
			if (this.asyncServletEnabled) {
				synchronized (this.redisListeners) {
					this.redisListeners.put(handle, r);
				}
			} else {
				this.redisListeners.put(handle, r);
			}
		} else {
			r = new HandleSync(handle, l);
			if (this.asyncServletEnabled) {
				synchronized (this.redisListeners) {
					this.redisListeners.put(handle, r);
				}
			} else {
				this.redisListeners.put(handle, r);
			}
		}
	}

	private List<MultipleChannelProcessor[]> multipleChannelProcessors = new ArrayList<MultipleChannelProcessor[]>();
	private AtomicInteger channelCounter = new AtomicInteger();

	public MultipleChannelProcessor getMultipleClientChannel(int clientChannel) {
		// A single counter is shared by all channels to rotate round-robin through a channel's
		// processors. For example, with 3 processors a count of 7 picks index 1. Math.abs keeps
		// the index in range after the counter overflows into negative values.
		int count = this.channelCounter.getAndAdd(1);
		if (clientChannel < this.multipleChannelProcessors.size()
				&& clientChannel > -1) {
			MultipleChannelProcessor[] ps = this.multipleChannelProcessors
					.get(clientChannel);
			// Returns null for an out-of-range channel, a channel with no registered class, or
			// before startup has filled the list.
			if (ps != null)
				return ps[Math.abs(count % ps.length)];
		}
		return null;
	}

	/**
	 * 根据任务的唯一性标识判断是否存在相同唯一性标识的任务
	 * 
	 * @param id
	 * @return
	 */
	protected boolean containsValidateID(String id) {
		if (this.normalQueue != null) {
			// Holds the normal queue's lock while iterating, so the scan sees consistent contents;
			// only the normal queue is checked, and a null id matches only requests whose validate
			// ID is also null.
			Lock lock = this.normalQueue.getLock();
			lock.lock();
			try {
				for (Iterator iterator = this.normalQueue.iterator(); iterator
						.hasNext();) {
					WordRequest request = (WordRequest) iterator.next();
					if (request instanceof ValidateRequest) {
						if (StringUtils.equals(id,
								((ValidateRequest) request).getValidateID())) {
							return true;
						}
					}
				}
				return false;
			} finally {
				lock.unlock();
			}
		}
		return false;
	}
}
