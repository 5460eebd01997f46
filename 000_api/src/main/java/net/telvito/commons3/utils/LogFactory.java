package net.telvito.commons3.utils;

import static com.google.common.base.Preconditions.checkNotNull;

import org.apache.logging.log4j.ThreadContext;

/**
 * Logging helpers.
 */
public abstract class LogFactory {

	/**
	 * Puts the correlation id into the current thread's logging context, under the key
	 * "correlationId", for log layouts to print.
	 */
	public static void setCorrelationId(final String correlationId) {

		checkNotNull(correlationId, "correlationId");

		// Per thread: it stays for later log lines on this thread until replaced.
		ThreadContext.put("correlationId", correlationId);
	}
}
