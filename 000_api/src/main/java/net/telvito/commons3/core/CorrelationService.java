package net.telvito.commons3.core;

import javax.annotation.Nullable;

import net.telvito.commons3.api.User;
import net.telvito.commons3.api.exception.ServiceException;

/**
 * Hands out the correlation ids that tie a request's log lines together.
 */
public interface CorrelationService {

	/**
	 * Returns the correlation id of a request, from its parameter or header, or a new one.
	 */
	String getCorrelationId(@Nullable String correlationIdParam, @Nullable String correlationIdHeader)
			throws ServiceException;

	/**
	 * Purges correlation ids older than the given seconds, itself called under a correlation id
	 * and user.
	 */
	void purgeOlderThanSec(String correlationId, User user, int seconds) throws ServiceException;
}
