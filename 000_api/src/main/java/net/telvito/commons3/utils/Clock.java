package net.telvito.commons3.utils;

import org.joda.time.DateTime;

/**
 * Tells the time, so that tests can set it.
 */
public interface Clock {

	/**
	 * The current time; ClockImpl answers in UTC, tests may fix it.
	 */
	DateTime now();
}
