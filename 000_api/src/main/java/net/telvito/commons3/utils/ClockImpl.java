package net.telvito.commons3.utils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * The current time, in UTC.
 */
public final class ClockImpl implements Clock {

	@Override
	public DateTime now() {

		// Always UTC, whatever the JVM's default zone.
		return new DateTime(DateTimeZone.UTC);
	}
}
