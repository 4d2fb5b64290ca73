/*
 * Concurrent request queue that keeps its own element counter and, when given a map, records each
 * polled request as in progress until finish removes it. A lock with read and write conditions is
 * exposed so callers can wait for items; offer signals readers while holding that lock. size reads
 * the counter in constant time instead of walking the queue.
 */
package org.dalvibex.word.common;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 请求队列，可指定最大长度，出队的请求记入处理中的请求表。
 */
public class RequestQueue<E extends Request> extends ConcurrentLinkedQueue<E> {
    private static final long serialVersionUID = 1L;
    private final Lock lock = new ReentrantLock();
    final private Condition canWrite =lock.newCondition();

    public Condition getWriteConcition(){
        return canWrite;
    }

    public RequestQueue(){}
    /**
     * Stored only; offer does not check it here, so any limit is up to callers that read
     * getMaxSize.
     */
    private int maxSize=Integer.MAX_VALUE;

    public int getMaxSize() {
        return maxSize;
    }

    /**
     * Values below 1, such as 0 or -5, become Integer.MAX_VALUE.
     */
    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize<1?Integer.MAX_VALUE:maxSize;
    }

    /**
     * Raised in offer, lowered in poll and remove, so size() tracks only changes made through
     * these three methods.
     */
    private AtomicInteger _size=new AtomicInteger();

    @Override
    public int size(){
        return _size.intValue();
    }
    	/**
    	 * With the no-argument constructor the map stays null and polled requests are not tracked.
    	 */
    	public RequestQueue( ConcurrentHashMap<E,Object> processingRequests){
        this.processingRequests=processingRequests;
    }
    private ConcurrentHashMap<E,Object> processingRequests;
    /**
     * A request is put into the in-progress map as soon as it leaves the queue, keyed by its own
     * equals and hashCode, and stays there until finish is called with it.
     */
    @Override
    public E poll() {
        E e = super.poll();
        if(e!=null){
            _size.decrementAndGet();
            if(processingRequests!=null){
                processingRequests.put(e, e);
            }
        }
        return e;
    }
    /**
     * Cancelled requests leave the queue here; the counter follows so size() stays right.
     */
    @Override
    public boolean remove(Object o) {
        boolean removed = super.remove(o);
        if (removed) {
            _size.decrementAndGet();
        }
        return removed;
    }
   public  void finish(Request req){
        if(req!=null && processingRequests!=null){
            processingRequests.remove(req);
        }
    }
    /**
     * signalAll needs the lock held, which is why the insert happens inside it; waiters must await
     * on getReadCondition while holding getLock.
     */
    @Override
    public boolean offer(E e) {
        lock.lock();
        try {
            _size.incrementAndGet();
            boolean offer = super.offer(e);
            canRead.signalAll();
            return offer;
        }finally {
            lock.unlock();
        }
    }
    public Lock getLock() {
        return lock;
    }
    /**
     * Declared after offer but initialized in field order after lock, so lock.newCondition is
     * already usable here.
     */
    final private Condition canRead = lock.newCondition();

    public Condition getReadCondition() {
        return canRead;
    }



}
