/*
 * Checks RequestQueue's bookkeeping. offer appends, poll hands out requests in arrival order and
 * puts each into the processing map, and finish takes it out again. The map is passed in by the
 * test, so the test can inspect it directly.
 */
package org.dalvibex.word.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.ConcurrentHashMap;

import org.dalvibex.word.common.processor.ProcessType;
import org.junit.jupiter.api.Test;

class RequestQueueTest {

	/**
	 * Distinct instances serve as map keys; the process type is left null.
	 */
	static class Req implements Request {
		@Override
		public ProcessType getProcessType() {
			return null;
		}
	}

	@Test
	void polledRequestsAreTrackedUntilFinished() {
		ConcurrentHashMap<Req, Object> processing = new ConcurrentHashMap<>();
		RequestQueue<Req> queue = new RequestQueue<>(processing);
		Req a = new Req();
		Req b = new Req();
		queue.offer(a);
		queue.offer(b);
		assertEquals(2, queue.size());

		// size counts only waiting requests: it is 1 once a is polled, although a is still in the
		// processing map.
		assertSame(a, queue.poll());
		assertEquals(1, queue.size());
		assertTrue(processing.containsKey(a));

		queue.finish(a);
		assertFalse(processing.containsKey(a));
		assertSame(b, queue.poll());
		// An empty queue returns null from poll instead of blocking.
		assertNull(queue.poll());
		assertEquals(0, queue.size());
	}

	@Test
	void maxSizeBelowOneMeansUnbounded() {
		RequestQueue<Req> queue = new RequestQueue<>();
		// Zero reads back as Integer.MAX_VALUE, the unbounded limit, while a positive size is kept
		// as given.
		queue.setMaxSize(0);
		assertEquals(Integer.MAX_VALUE, queue.getMaxSize());
		queue.setMaxSize(5);
		assertEquals(5, queue.getMaxSize());
	}
}
