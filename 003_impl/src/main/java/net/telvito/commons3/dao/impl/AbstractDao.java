package net.telvito.commons3.dao.impl;

import static com.google.common.base.Preconditions.checkNotNull;

import net.telvito.commons3.utils.Clock;

/**
 * Base of the DAOs: they stamp what they store with the clock's time.
 */
public abstract class AbstractDao {

	protected final Clock clock;

	protected AbstractDao(final Clock clock) {

		// Fails fast on null; subclasses stamp what they store from this clock.
		this.clock = checkNotNull(clock, "clock");
	}
}
