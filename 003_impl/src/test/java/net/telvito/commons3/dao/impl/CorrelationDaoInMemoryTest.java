/*
 * Tests the in-memory correlation-id store against a clock the test controls. The constructor gets
 * a supplier that reads the mutable field now on each call, so moving now forward ages every
 * stored id without waiting. One test covers adding, looking up, refusing a duplicate and purging
 * by age; the other purges while a second thread adds ids.
 */
package net.telvito.commons3.dao.impl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.telvito.commons3.dao.exception.DuplicateEntityException;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

public class CorrelationDaoInMemoryTest {

	/**
	 * This is the fixed start instant. The tests move it forward only by reassigning the field.
	 */
	private DateTime now = new DateTime(2026, 1, 1, 12, 0);

	@Test
	public void testCorrelationIds() throws Exception {

		final CorrelationDaoInMemory dao = new CorrelationDaoInMemory(() -> now);

		dao.addCorrelationId("C-1");

		assertTrue(dao.isCorrelationIdValid("C-1"));
		assertFalse(dao.isCorrelationIdValid("C-2"));
		assertThrows(DuplicateEntityException.class, () -> dao.addCorrelationId("C-1"));

		now = now.plusSeconds(30);
		dao.addCorrelationId("C-2");
		now = now.plusSeconds(30);
		// At this point C-1 is exactly 60 s old and C-2 is 30 s old. The next assertion expects an
		// id whose age equals the limit to be kept.
		dao.purgeOlderThanSec(60);

		assertTrue(dao.isCorrelationIdValid("C-1"));

		now = now.plusSeconds(1);
		// Now C-1 is 61 s old, past the limit, so it is expected to be gone, while C-2 (31 s)
		// stays.
		dao.purgeOlderThanSec(60);

		assertFalse(dao.isCorrelationIdValid("C-1"));
		assertTrue(dao.isCorrelationIdValid("C-2"));
	}

	@Test
	public void testPurgeWhileAdding() throws Exception {

		final CorrelationDaoInMemory dao = new CorrelationDaoInMemory(() -> now);

		final ExecutorService executor = Executors.newSingleThreadExecutor();

		final Future<?> adding = executor.submit(() -> {

			for (int i = 0; i < 100_000; ++i) {
				dao.addCorrelationId("C-" + i);
			}
			return null;
		});

		// Purging in a loop until the adder finishes makes the two run at the same time. Since now
		// never moves in this test, no id ever gets old enough to be purged, so the last id must
		// still be there.
		while (!adding.isDone()) {
			dao.purgeOlderThanSec(60);
		}

		executor.shutdown();
		// get() rethrows a failure of the adding task, wrapped in ExecutionException, so the test
		// fails too.
		adding.get();

		assertTrue(dao.isCorrelationIdValid("C-99999"));
	}
}
