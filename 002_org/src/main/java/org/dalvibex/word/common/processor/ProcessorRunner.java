/*
 * Worker loop that takes Requests from a shared RequestQueue and hands each to a Processor until
 * the thread is interrupted or the server context reports shutdown. While suspended it sleeps in
 * one-second steps, and while the queue is empty it waits on the queue's read condition in 100 ms
 * slices. When the request is a WordRequest and the result a WordResponse, the result goes to each
 * live input channel. Threads waiting on dead channels are woken instead. Each request is marked
 * finished on the queue unless an OutOfMemoryError caused it to be re-queued.
 */
package org.dalvibex.word.common.processor;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dalvibex.word.common.Request;
import org.dalvibex.word.common.RequestQueue;
import org.dalvibex.word.common.Response;
import org.dalvibex.word.common.ServerContext;
import org.dalvibex.word.common.WordRequest;
import org.dalvibex.word.common.WordResponse;
import org.dalvibex.word.common.channel.InputChannel;

public class ProcessorRunner implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(ProcessorRunner.class);

    private Processor processor;

    private RequestQueue<Request> queue;

    private final Condition writeCondition;

    private final Condition readCondition;

    /**
     * The lock and both conditions come from the queue, so this runner waits on the same objects
     * the queue holds.
     */
    private final Lock lock;

    private final ServerContext serverContext;

    public ProcessorRunner(RequestQueue<Request> queue, Processor processor, ServerContext serverContext) {
        this.processor = processor;
        this.queue = queue;
        this.serverContext = serverContext;
        lock = queue.getLock();
        writeCondition = queue.getWriteConcition();
        readCondition = queue.getReadCondition();
    }

    /**
     * isInterrupted only reads the flag without clearing it, so later checks still see the
     * interrupt.
     */
    private boolean shouldStop(){
        if (Thread.currentThread().isInterrupted() || serverContext.isShutdown()) {
            return true;
        }
        return false;
    }

    @Override
    public void run() {
        try {
            while(!shouldStop()) {
                if (serverContext.isSuspend()) {
                    // An interrupt during this sleep throws InterruptedException, which the outer
                    // catch logs before run() returns.
                    Thread.sleep(1000);
                    continue;
                }

                // 不断从消息队列中读取消息
                Request request = queue.poll();// 非阻塞获取消息，如果没有获取到则进入等待队列
                // Each pass waits at most 100 ms before polling again, and stop is rechecked every
                // pass. If stop is requested while the queue is empty, run() returns without
                // touching a request.
                while (request == null) {
                    if (shouldStop()) return;
                    lock.lock();
                    try {
                        // The wait may end early on a signal or spuriously. The poll after it
                        // handles either case, since a null result simply loops.
                        readCondition.await(100, TimeUnit.MILLISECONDS);// 在消息队列为空时，尝试100ms等待添加新的消息到队列
                        request = queue.poll();
                    } finally {
                        lock.unlock();
                    }
                }
                // 处理消息
                boolean retry = false;
                if (request != null) {
                    try {
                        Response recv = processor.process(request);
                        // 通知客户端，处理结束
                        if (request instanceof WordRequest && recv instanceof WordResponse) {
                            WordRequest wreq = (WordRequest) request;
                            WordResponse res = (WordResponse) recv;
                            for (InputChannel channel : wreq.getInputChannels()) {
                                if (channel.isAlive()) {
                                    try {
                                        channel.send(res);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        logger.error(e.getMessage());
                                    }
                                } else {
                                    // 如果管道已经销毁，强制同步启动线程
                                    synchronized (channel) {
                                        channel.notifyAll();
                                    }
                                }
                            }
                        }
                    } catch (OutOfMemoryError ex) {
                        logger.error(ex.getMessage());
                        ex.printStackTrace();

                        // If this sleep is interrupted, add is skipped but finally still sees
                        // retry false. The request is then finished without being re-queued, and
                        // the outer catch ends the loop.
                        Thread.sleep(10000);

                        // 重新进队列
                        queue.add(request);
                        retry = true;
                    } catch (RuntimeException rex) {
                        logger.error(rex.getMessage());
                        rex.printStackTrace();
                    } catch (Exception e) {
                        logger.error(e.getMessage());
                        e.printStackTrace();
                    } finally {
                        // Requests that failed with an ordinary exception are finished here as
                        // well, so they are dropped rather than retried.
                        if (!retry) {
                            queue.finish(request);
                        }
                    }
                }
            }
        } catch (InterruptedException iex) {
            logger.error(iex.getMessage());
            iex.printStackTrace();
        } catch (RuntimeException rex) {
            logger.error(rex.getMessage());
            rex.printStackTrace();
        } catch (Exception e) {
            logger.error(e.getMessage());
            e.printStackTrace();
        }
    }
}
