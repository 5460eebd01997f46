/*
 * Keeps correlation ids in a process-local concurrent map, each with the time it was added. An id
 * can be checked for presence, registered once, and later purged by age. Additions synchronize on
 * the map so that the duplicate check and the insert are one step among adders. Purging compares
 * each stored creation time with a cutoff taken from the injected clock.
 */
package net.telvito.commons3.dao.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.telvito.commons3.dao.CorrelationDao;
import net.telvito.commons3.dao.exception.DuplicateEntityException;
import net.telvito.commons3.utils.Clock;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public final class CorrelationDaoInMemory extends AbstractDao implements CorrelationDao {

	/**
	 * Keyed by correlation id. Each Holder repeats its id so that the purge pass can turn matching
	 * values back into keys.
	 */
	private final Map<String, Holder> holders = Maps.newConcurrentMap();

	private static class Holder {

		public final String correlationId;
		public final DateTime createdAt;

		public Holder(final String correlationId, final DateTime createdAt) {

			this.correlationId = Preconditions.checkNotNull(correlationId, "correlationId");
			this.createdAt = Preconditions.checkNotNull(createdAt, "createdAt");
		}
	}

	@Autowired
	public CorrelationDaoInMemory(final Clock clock) {

		super(clock);
	}

	/**
	 * Reads the concurrent map without taking the holders lock, unlike addCorrelationId.
	 */
	@Override
	public boolean isCorrelationIdValid(final String correlationId) {

		Preconditions.checkNotNull(correlationId, "correlationId");

		return holders.containsKey(correlationId);
	}

	@Override
	public void addCorrelationId(final String correlationId)
			throws SQLException, IOException, DuplicateEntityException {

		Preconditions.checkNotNull(correlationId, "correlationId");

		// Without this lock two threads could both pass containsKey, and the second put would
		// overwrite the first entry instead of raising DuplicateEntityException.
		synchronized (holders) {

			if (holders.containsKey(correlationId)) {
				throw new DuplicateEntityException("correlationId: " + correlationId);
			}
			// This clock reading alone decides when the id becomes eligible for purging.
			holders.put(correlationId, new Holder(correlationId, clock.now()));
		}
	}

	@Override
	public void purgeOlderThanSec(final int seconds) throws SQLException, IOException {

		// With now at 12:00:30 and seconds 30, the cutoff is 12:00:00. An id created exactly at
		// 12:00:00 is kept, because isBefore is strict.
		final DateTime olderThan = clock.now().minusSeconds(seconds);

		// Ids are collected first and removed in a second pass; the concurrent map lets adds and
		// reads from other threads run meanwhile.
		final List<String> correlationIdsToRemove = holders.values() //
				.stream() //
				.filter(holder -> holder.createdAt.isBefore(olderThan)) //
				.map(holder -> holder.correlationId) //
				.collect(Collectors.toList());

		// Removal is by key only, so ids that were already removed meanwhile are simply skipped.
		correlationIdsToRemove.stream() //
				.forEach(correlationId -> holders.remove(correlationId));
	}
}
