/*
 * Keeps loaded XBRL taxonomy sets and other cached objects in two places. An entry map holds
 * taxonomies registered by key, either strongly or through SoftTaxonomyHolder. A single cache
 * holds reports under their guid and typed objects under "type@key" keys. start must run before
 * the cache-backed methods; stop empties the cache and shuts everything down. Taxonomy lookups
 * check the entry map first and fall back to the report cache, and the class also hands out a
 * global read-write lock and per-guid locks.
 */
package org.dalvibex.word.common.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.gbicc.xbrl.core.TaxonomySet;
import net.gbicc.xbrl.core.XbrlLoader;
import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.ObjectExistsException;

import org.apache.commons.lang3.StringUtils;
import org.dalvibex.word.common.ServerContext;

import system.util.concurrent.ReadWriteLockEx;

public class XbrlTaxonomyCache {
    ServerContext serverContext;

    public XbrlTaxonomyCache() {
    }

    public XbrlTaxonomyCache(ServerContext sc) {
        this.serverContext = sc;
    }

    // 对内存中保存的报告总数进行限制。
    private static String cacheName = "xpeReportCache";
    private CacheManager cacheManager;
    private Cache reportCache;
    /**
     * Volatile, so a start on one thread is seen by isStarted and checkStarted on other threads.
     */
    private volatile boolean started;
    /**
     * Per-guid locks that getLock creates lazily and freeLock drops; stop clears them.
     */
    private final ConcurrentHashMap<String, ReadWriteLockEx> guidLocks = new ConcurrentHashMap(); // 保存进行写操作的对象。

    Cache getReportCache() {
        return reportCache;
    }

    /**
     * 获得已经缓存对象数量
     *
     * @return 如果不可用，则返回-1。
     */
    public int getReportCacheSize() {
        // Returns -1 so callers can tell "not started" apart from an empty cache, which returns 0.
        if (isStarted() && this.reportCache != null)
            return this.reportCache.getSize();
        return -1;
    }

    /**
     * 获得最大缓存对象限制
     *
     * @return 如果不可用，则返回-1。
     */
    public long getMaxSize() {
        if (isStarted() && this.reportCache != null)
            return this.reportCache.getCacheConfiguration().getMaxElementsInMemory();
        return -1;
    }

    /**
     * Empties the cache but leaves it registered and started, unlike stop.
     */
    public void closeAll() {
        if (isStarted() && this.reportCache != null)
            reportCache.removeAll();
    }

    public void start() {
        // getEnviroment is called before any cache exists so that the environment object is
        // present when the limits are read.
        cacheManager = CacheManager.getInstance();
        // 强制初始化环境变量
        getEnviroment();
        // 通过这个选项，内置的LRU缓存可以保持访问时的顺序。
        String oldSystemProperty = System.getProperty("net.sf.ehcache.use.classic.lru");
        // The classic-LRU property is changed only around finding or creating the cache, and the
        // finally block restores it, so other code sees its previous value.
        try {
            System.setProperty("net.sf.ehcache.use.classic.lru", "true");
            // A cache already registered under the name is reused instead of being created again.
            Cache cache = cacheManager.getCache(cacheName);
            if (cache != null) {
                reportCache = cache;
            } else {
                // 通过限制内存中对象的数量，来控制内存占用。
                reportCache = new ReportCache(cacheName, this.environment.getMaxCacheInMemory(), false, false, 0,
                        environment.getMaxSecondsToIdle());
                // If another caller registered the name first, addCache throws
                // ObjectExistsException, which is caught below. reportCache then refers to the
                // cache registered under that name.
                cacheManager.addCache(reportCache);
            }
        } catch (ObjectExistsException ex) {
            // 缓存已由其他调用创建。
            reportCache = cacheManager.getCache(cacheName);
        } finally {
            // The property is restored or removed even when the lookup or creation threw.
            if (oldSystemProperty != null)
                System.setProperty("net.sf.ehcache.use.classic.lru", oldSystemProperty);
            else
                System.getProperties().remove("net.sf.ehcache.use.classic.lru");
        }
        // Each start registers a fresh listener bound to this instance.
        this.reportCache.getCacheEventNotificationService().registerListener(new CacheEventHandler(this));
        // started is set last, so isStarted becomes true only after reportCache has been assigned
        // and the listener registered.
        this.started = true;
    }

    public boolean isStarted() {
        return started;
    }

    private void checkStarted() throws XpeException {
        if (!started)
            throw new XpeException("XpeFactory has not been started.");
    }

    public void stop() {
        // Cleared first, so size and clear calls made during shutdown treat the cache as
        // unavailable.
        this.started = false;
        if (reportCache != null) {
            // Entries are removed before the cache is unregistered and the manager is shut down.
            // Both fields are then nulled, so a later start builds everything again.
            reportCache.removeAll();
            if (cacheManager != null) {
                cacheManager.removeCache(cacheName);
                cacheManager.shutdown();
            }
            reportCache = null;
            cacheManager = null;
        }
        // Per-guid locks are discarded; the global lock is kept.
        this.guidLocks.clear();
    }

    /**
     * Created lazily with defaults by getEnviroment when none was set; start reads the cache
     * limits from it.
     */
    private XpeEnviroment environment;

    /**
     * Also copies the trace flag onto the current global lock; getLock reads the flag again when
     * it creates each guid lock.
     */
    public void setEnviroment(XpeEnviroment env) {
        this.environment = env;
        if (env != null)
            this.globalLock.setTrace(env.isTraceLock());
    }

    public XpeEnviroment getEnviroment() {
        if (environment == null) {
            environment = new XpeEnviroment();
        }
        return environment;
    }

    /**
     * 加载分类标准。
     *
     * @param entryPath 分类标准入口路径。
     */
    public TaxonomySet loadTaxonomy(String entryPath) throws XpeException {
        checkStarted();

        XbrlLoader loader = new XbrlLoader();
        MessageCollectingContext context = new MessageCollectingContext();
        context.getOptions().setTraceLoading(false);
        // Entities are resolved through the storage-backed resolver, which is given no report.
        context.setXmlResolver(UrlResolverFactory.createResolver(null, this.getStorage()));
        loader.setHandlerContext(context);
        // 同一入口加载两次。
        loader.load(entryPath);
        loader.load(entryPath);
        // The active DTS is returned once both loads finish; the collected messages stay in the
        // context and are dropped with it.
        return loader.getActiveDTS();
    }

    private XpeStorage getStorage() {
        return null;
    }

    /**
     * Shared by every caller in single-writer mode, and by callers that pass an empty guid;
     * freeLock replaces it rather than resetting it.
     */
    private ReadWriteLockEx globalLock = new ReadWriteLockEx("global", true);

    /**
     * Freeing the global lock swaps in a new instance, so later callers no longer share the old
     * one with its current holders. A guid lock is just removed from the map, and getLock creates
     * a new one on the next request.
     */
    public void freeLock(String guid) {
        if (getEnviroment().isSingleWriter()) {
            globalLock = new ReadWriteLockEx("global", true);
        } else {
            if (StringUtils.isEmpty(guid)) {
                globalLock = new ReadWriteLockEx("global", true);
            } else {
                this.guidLocks.remove(guid);
            }
        }
    }

    public Map<String, ReadWriteLockEx> getLocks() {
        // A snapshot copy in which the global lock appears under the empty-string key; that key is
        // free because getLock sends empty guids to the global lock.
        Map<String, ReadWriteLockEx> map = new HashMap<String, ReadWriteLockEx>(this.guidLocks);
        map.put("", globalLock);
        return map;
    }

    public ReadWriteLockEx getLock(String guid) {
        if (getEnviroment().isSingleWriter()) {
            return globalLock;
        } else {
            if (StringUtils.isEmpty(guid)) {
                return globalLock;
            } else {
                ReadWriteLockEx lock = this.guidLocks.get(guid);
                if (lock == null) {
                    // Two threads may both build a lock here. putIfAbsent keeps the first one
                    // stored and the other thread returns that one, so every caller for a guid
                    // gets the same instance.
                    lock = new ReadWriteLockEx(guid);
                    lock.setTrace(getEnviroment().isTraceLock());
                    ReadWriteLockEx oldLock = this.guidLocks.putIfAbsent(guid, lock);
                    if (oldLock != null) {
                        lock = oldLock;
                    }
                }
                return lock;
            }
        }
    }

    /**
     * Each value is either a TaxonomySet, held strongly, or a SoftTaxonomyHolder; cacheAsReport
     * and getTaxonomySet handle both forms.
     */
    final ConcurrentHashMap<String, Object> entryTaxonomySets = new ConcurrentHashMap(6);

    public void registerEntryTaxonomySet(String entryKey, TaxonomySet dts) {
        registerEntryTaxonomySet(entryKey, dts, false);
    }

    public void unregisterEntryTaxonomySet(String entryKey) {
        // Unregistering also removes any report cached under the same key.
        registerEntryTaxonomySet(entryKey, null, false);
    }

    /**
     * 注册分类标准到内存；dts为null时取消注册。
     *
     * @param softReference
     *            是否采用软引用
     */
    public void registerEntryTaxonomySet(String entryKey, TaxonomySet dts, boolean softReference) {
        if (entryKey == null)
            throw new IllegalArgumentException("entryKey is null.");
        // A null dts means unregister: the key is removed from both the entry map and the report
        // cache, so the cache must have been started.
        if (dts == null) {
            entryTaxonomySets.remove(entryKey);
            this.reportCache.remove(entryKey);
        } else {
            // A soft holder lets the garbage collector reclaim the taxonomy, while a plain put
            // keeps it alive until it is unregistered. Registering again under the same key
            // replaces the previous value.
            if (softReference)
                entryTaxonomySets.put(entryKey, new SoftTaxonomyHolder(dts));
            else
                entryTaxonomySets.put(entryKey, dts);
        }
    }

    /**
     * 把一个分类标准保存为报告。
     */
    public void cacheAsReport(TaxonomySet dts) {
        String guid = null;
        // Searches for the key under which this exact instance is registered, comparing by
        // identity for both strong and soft entries; a soft hit also refreshes its timestamp.
        for (Map.Entry<String, Object> e : entryTaxonomySets.entrySet()) {
            Object holder = e.getValue();
            if (holder == dts) {
                guid = e.getKey();
                break;
            }
            if (holder instanceof SoftTaxonomyHolder) {
                SoftTaxonomyHolder t = (SoftTaxonomyHolder) holder;
                TaxonomySet dts2 = t.getTaxonomySet();
                if (dts2 == dts) {
                    guid = e.getKey();
                    t.refresh();
                    break;
                }
            }
        }
        // A registered taxonomy is moved from the entry map into the report cache under its key.
        // An unregistered one is keyed by its entry file, or by a random UUID when that is null.
        if (guid != null) {
            entryTaxonomySets.remove(guid);
        } else {
            guid = dts.getEntryFile();
        }
        if (guid == null)
            guid = UUID.randomUUID().toString();
        XpeTaxonomyReport report = new XpeTaxonomyReport(this);
        report.dts = dts;
        report.setGuid(guid);
        putReport(report);
    }

    private void putReport(XpeReport report) {
        if (report != null) {
            String guid = report.getGuid();
            // The report is stored under its guid as key; a null report is ignored.
            Element element = new Element(guid, report);
            this.reportCache.put(element);
        }
    }

    void putCacheObject(CacheType cacheType, String key, Object value) {
        // The key is the type's string form, then "@", then the key, which keeps these objects
        // apart from reports stored under their bare guid. A null value removes the entry instead
        // of storing null.
        if (value == null) {
            String cacheKey = cacheType.toString() + "@" + key;
            this.reportCache.remove(cacheKey);
        } else {
            String cacheKey = cacheType.toString() + "@" + key;
            Element element = new Element(cacheKey, value);
            this.reportCache.put(element);
        }
    }

    Object getCacheObject(CacheType cacheType, String key) {
        String cacheKey = cacheType.toString() + "@" + key;
        // Returns null both when the key was never stored and when the cache has already dropped
        // the element.
        Element element = this.reportCache.get(cacheKey);
        if (element != null)
            return element.getObjectValue();
        return null;
    }

    void removeCacheObject(CacheType cacheType, String key) {
        String cacheKey = cacheType.toString() + "@" + key;
        this.reportCache.remove(cacheKey);
    }

    /**
     * 根据entryKey获得一个分类标准，如果不存在，则返回NULL。
     */
    public TaxonomySet getTaxonomySet(String entryKey) {
        if (entryKey == null)
            throw new IllegalArgumentException("entryKey is null.");
        Object value = entryTaxonomySets.get(entryKey);
        if (value != null) {
            // A strong entry is returned directly. A soft entry counts as a hit only while its
            // referent is alive, and then its timestamp is refreshed.
            if (value instanceof TaxonomySet)
                return (TaxonomySet) value;
            if (value instanceof SoftTaxonomyHolder) {
                SoftTaxonomyHolder holder = (SoftTaxonomyHolder) value;
                TaxonomySet dts = holder.getTaxonomySet();
                if (dts != null) {
                    holder.refresh();
                    return dts;
                }
            }
        }
        // 在报告缓存中查找一次。
        Element element = this.reportCache.get(entryKey);
        // Only report values are used; any other value under the key leads to null.
        if (element != null && element.getObjectValue() instanceof XpeReport) {
            XpeReport report = (XpeReport) element.getObjectValue();
            if (report != null) {
                return report.getTaxonomySet();
            }
        }
        return null;
    }

    public int getRegisteredEntrySize() {
        return entryTaxonomySets.size();
    }

    /**
     * 获得分类标准缓存信息
     */
    public CacheInfo getCacheInfo() {
        CacheInfo info = new CacheInfo();
        info.setName("Taxonomy");
        info.setCount(this.entryTaxonomySets.size());
        info.setDescription("分类标准缓存");
        info.setCount(this.entryTaxonomySets.size());
        for (Map.Entry<String, Object> e : this.entryTaxonomySets.entrySet()) {
            String key = e.getKey();
            CacheInfo child = new CacheInfo();
            child.setName(key);
            info.add(child);
            // The clear time is taken from the taxonomy's load time; soft entries whose taxonomy
            // has been collected are listed without one.
            if (e.getValue() instanceof TaxonomySet) {
                TaxonomySet ts = (TaxonomySet) e.getValue();
                child.setCacheClearTime(ts.getLoadTime());
            } else if (e.getValue() instanceof SoftTaxonomyHolder) {
                SoftTaxonomyHolder h = (SoftTaxonomyHolder) e.getValue();
                TaxonomySet ts = h.getTaxonomySet();
                if (ts != null) {
                    child.setCacheClearTime(ts.getLoadTime());
                }
            }
        }
        return info;
    }

    public void clearTaxonomyCache() {
        // 清空分类标准缓存
        try {
            // Keys are copied to an array first. The map is cleared on the first pass, and every
            // copied key is then removed from the report cache. Any exception ends the loop
            // silently.
            for (String s : entryTaxonomySets.keySet().toArray(new String[entryTaxonomySets.size()])) {
                entryTaxonomySets.clear();
                this.reportCache.remove(s);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Lists cache entries whose keys start with the Mapping, Template or WordTemplate prefix,
     * labelling each by its key with the prefix and a leading report-home path stripped. For
     * example, with report home /r, a Template key for /r/a.docx is shown as /a.docx.
     */
    public CacheInfo getWordTemplateCacheInfo(ServerContext ctx) {
        CacheInfo info = new CacheInfo();
        info.setName("Word");
        info.setDescription("模板缓存");
        String mappingPrefix = CacheType.Mapping.toString() + "@";
        String templatePrefix = CacheType.Template.toString() + "@";
        String wordPrefix = CacheType.WordTemplate.toString() + "@";
        String reportHome = ctx.getReportHome();
        for (Object key : this.reportCache.getKeys()) {
            String cacheKey = key.toString();
            if (cacheKey.startsWith(mappingPrefix)) {
                CacheInfo child = new CacheInfo();
                String t1 = cacheKey.substring(mappingPrefix.length());
                if (t1.startsWith(reportHome)) {
                    t1 = t1.substring(reportHome.length());
                }
                child.setName("映射信息: " + t1);
                info.add(child);
            } else if (cacheKey.startsWith(templatePrefix)) {
                CacheInfo child = new CacheInfo();
                String t1 = cacheKey.substring(templatePrefix.length());
                if (t1.startsWith(reportHome)) {
                    t1 = t1.substring(reportHome.length());
                }
                child.setName("模板信息: " + t1);
                info.add(child);
            } else if (cacheKey.startsWith(wordPrefix)) {
                CacheInfo child = new CacheInfo();
                String t1 = cacheKey.substring(wordPrefix.length());
                if (t1.startsWith(reportHome)) {
                    t1 = t1.substring(reportHome.length());
                }
                child.setName("其他信息: " + t1);
                info.add(child);
            }
        }
        // The count is the number of matching entries; getChildren may be null when nothing
        // matched.
        info.setCount(info.getChildren() == null ? 0 : info.getChildren().size());
        return info;
    }

    public void clearWordTemplateCache() {
        String mappingPrefix = CacheType.Mapping.toString() + "@";
        String templatePrefix = CacheType.Template.toString() + "@";
        String wordPrefix = CacheType.WordTemplate.toString() + "@";
        for (Object key : this.reportCache.getKeys().toArray()) { // .toArray遍历字符串时可避免修改错误。
            String cacheKey = key.toString();
            // Only the three template-related types are removed; reports and taxonomy entries stay
            // in the cache.
            if (cacheKey.startsWith(mappingPrefix)) {
                this.reportCache.remove(cacheKey);
            } else if (cacheKey.startsWith(templatePrefix)) {
                this.reportCache.remove(cacheKey);
            } else if (cacheKey.startsWith(wordPrefix)) {
                this.reportCache.remove(cacheKey);
            }
        }
    }

}
