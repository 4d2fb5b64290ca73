/*
 * Worker loop for WordRequests with the same suspend, wait, retry and finish flow as
 * ProcessorRunner, reading from a WordRequestQueue. It stamps each request's process start time in
 * its trace memo before processing. The response is then sent to every live input channel without
 * any type check.
 */
package org.dalvibex.word.common.processor;

import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dalvibex.word.common.ServerContext;
import org.dalvibex.word.common.WordRequest;
import org.dalvibex.word.common.WordRequestQueue;
import org.dalvibex.word.common.WordResponse;
import org.dalvibex.word.common.channel.InputChannel;

public class WordProcessorRunner implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(WordProcessorRunner.class);

    private WordProcessor processor;

    private WordRequestQueue queue;

    private final Condition writeCondition;

    private final Condition readCondition;

    private final Lock lock;

    private final ServerContext serverContext;

    public WordProcessorRunner(WordRequestQueue queue, WordProcessor processor, ServerContext serverContext) {
        this.processor = processor;
        this.queue = queue;
        this.serverContext = serverContext;
        lock = queue.getLock();
        writeCondition = queue.getWriteConcition();
        readCondition = queue.getReadCondition();
    }

    /**
     * Checked before each pass and inside the empty-queue wait, so shutdown is seen within about
     * 100 ms while idle.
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
                    Thread.sleep(1000);
                    continue;
                }

                // 不断从消息队列中读取消息
                WordRequest wordRequest = queue.poll();// 非阻塞获取消息，如果没有获取到则进入等待队列
                // Leaves this loop only with a non-null request or by returning when stop is
                // requested.
                while (wordRequest == null) {
                    if (shouldStop()) return;
                    lock.lock();
                    try {
                        // The lock must be held around await, and it is released in finally even
                        // if await throws.
                        readCondition.await(100, TimeUnit.MILLISECONDS);// 在消息队列为空时，尝试100ms等待添加新的消息到队列
                        wordRequest = queue.poll();
                    } finally {
                        lock.unlock();
                    }
                }
                // 处理消息
                if (wordRequest != null) {
                    boolean retry = false;
                    try {
                        // The stamp is set before process() so the recorded time covers the whole
                        // processing. If the trace memo is null, the resulting
                        // NullPointerException lands in the RuntimeException handler and the
                        // request is finished unprocessed.
                        wordRequest.getTraceMemo().setProcessStartTime(new Date());
                        WordResponse recv = processor.process(wordRequest);

                        // 通知客户端，处理结束
                        for (InputChannel channel : wordRequest.getInputChannels()) {
                            if (channel.isAlive()) {
                                try {
                                    // A send failure on one channel is logged and the remaining
                                    // channels are still served.
                                    channel.send(recv);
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

                    } catch (OutOfMemoryError ex) {
                        logger.error(ex.getMessage());
                        ex.printStackTrace();

                        // An interrupt here skips re-queuing and leaves retry false, so finally
                        // finishes the request and the outer catch stops the worker.
                        Thread.sleep(10000);

                        // 重新进队列
                        queue.add(wordRequest);
                        retry = true;
                    } catch (RuntimeException rex) {
                        logger.error(rex.getMessage());
                        rex.printStackTrace();
                    } catch (Exception e) {
                        logger.error(e.getMessage());
                        e.printStackTrace();
                    } finally {
                        // Finished on success and after any ordinary exception; only the
                        // out-of-memory path leaves the request open for a second attempt.
                        if (!retry) {
                            queue.finish(wordRequest);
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
