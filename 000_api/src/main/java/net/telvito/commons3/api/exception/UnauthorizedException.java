package net.telvito.commons3.api.exception;

import javax.annotation.Nullable;

/**
 * The caller may not call this service method: HTTP 401.
 */
public class UnauthorizedException extends ServiceException {

	private static final long serialVersionUID = -3925043727367452590L;

	public UnauthorizedException(@Nullable final String message) {

		// Always 401, whatever the message; the message may be null.
		super(401, message);
	}
}
