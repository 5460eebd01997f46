package net.telvito.commons3.client.impl;

import static com.google.common.base.Preconditions.checkNotNull;

import net.telvito.commons3.client.SessionPropagator;

/**
 * Base of the service clients: they send the Authorization header of their session propagator.
 */
public abstract class AbstractClient {

	protected final SessionPropagator sessionPropagator;

	protected AbstractClient(final SessionPropagator sessionPropagator) {

		// Fails fast on null, so a client never exists without a propagator.
		this.sessionPropagator = checkNotNull(sessionPropagator, "sessionPropagator");
	}
}
