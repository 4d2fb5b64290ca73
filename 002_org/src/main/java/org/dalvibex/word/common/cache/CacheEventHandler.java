/*
 * Listens to events on the report cache owned by an XbrlTaxonomyCache, which registers one new
 * instance each time its start method runs. Removal, expiry and eviction notifications are all
 * passed to handleElement with the affected element. Put, update, remove-all and dispose
 * notifications are accepted and ignored. The listener keeps its owner so that clone can build an
 * equivalent listener bound to the same cache.
 */
package org.dalvibex.word.common.cache;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.event.CacheEventListener;

/**
 * 报告缓存的事件监听器。<br/>
 *
 */
class CacheEventHandler implements CacheEventListener {

    /**
     * Builds a new listener from the same owner instead of a field-by-field copy, so the copy and
     * the original share one owner reference.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return new CacheEventHandler(this.cache);
    }

    /**
     * Owner that registered this listener; it is passed in by XbrlTaxonomyCache.start.
     */
    private XbrlTaxonomyCache cache;

    /**
     * Constructor
     */
    CacheEventHandler(XbrlTaxonomyCache cache) {
        this.cache = cache;
    }

    private void handleElement(Element element) {
    }

    /**
     * @see net.sf.ehcache.event.CacheEventListener#notifyElementRemoved(Ehcache,
     *      Element)
     */
    public void notifyElementRemoved(final Ehcache cache, final Element element)
            throws CacheException {
        // Removal, expiry and eviction all mean the element has left the cache, so the three
        // events share one handler.
        handleElement(element);
    }

    /**
     * @see net.sf.ehcache.event.CacheEventListener#notifyElementPut(Ehcache,
     *      Element)
     */
    public void notifyElementPut(final Ehcache cache, final Element element)
            throws CacheException {
    }

    /**
     * @see net.sf.ehcache.event.CacheEventListener#notifyElementUpdated(Ehcache,
     *      Element)
     */
    public void notifyElementUpdated(final Ehcache cache, final Element element)
            throws CacheException {
    }

    /**
     * @see net.sf.ehcache.event.CacheEventListener#notifyElementExpired(Ehcache,
     *      Element)
     */
    public void notifyElementExpired(final Ehcache cache, final Element element) {
        handleElement(element);
    }

    /**
     * @see net.sf.ehcache.event.CacheEventListener#notifyElementEvicted(Ehcache,
     *      Element)
     */
    public void notifyElementEvicted(final Ehcache cache, final Element element) {
        handleElement(element);
    }

    /**
     * @see net.sf.ehcache.event.CacheEventListener#notifyRemoveAll(Ehcache)
     */
    public void notifyRemoveAll(final Ehcache cache) {
    }

    /**
     * @see net.sf.ehcache.event.CacheEventListener#dispose()
     */
    public void dispose() {
    }
}
