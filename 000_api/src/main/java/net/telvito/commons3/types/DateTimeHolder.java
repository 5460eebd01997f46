/*
 * Wraps a non-null Joda DateTime. Ordering, equality and hash all go by the instant, so holders of
 * one instant in different zones compare and hash as equal, while toString keeps the wrapped
 * zone's text.
 */
package net.telvito.commons3.types;

import static com.google.common.base.Preconditions.checkNotNull;

import java.io.Serializable;

import javax.annotation.Nullable;

import org.joda.time.DateTime;

/**
 * Immutable holder of a date-time, ordered and compared by instant.
 */
public final class DateTimeHolder implements Comparable<DateTimeHolder>, Serializable {

	private final DateTime dateTime;

	public DateTimeHolder(final DateTime dateTime) {

		this.dateTime = checkNotNull(dateTime, "dateTime");
	}

	@Override
	public int compareTo(final DateTimeHolder other) {

		return dateTime.compareTo(other.dateTime);
	}

	@Override
	public boolean equals(@Nullable final Object other) {

		// Only the millis are compared, not zone or chronology: 12:00 UTC and 13:00 at +01:00 have
		// the same millis, so equals is true and hashCode matches, though their toString differs.
		return other instanceof DateTimeHolder //
				&& dateTime.getMillis() == ((DateTimeHolder) other).dateTime.getMillis();
	}

	@Override
	public int hashCode() {

		return Long.hashCode(dateTime.getMillis());
	}

	/**
	 * The ISO date-time.
	 */
	@Override
	public String toString() {

		return dateTime.toString();
	}
}
