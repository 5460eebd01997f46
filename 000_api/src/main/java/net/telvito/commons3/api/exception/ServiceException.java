package net.telvito.commons3.api.exception;

import javax.annotation.Nullable;

/**
 * A service failure, with the HTTP status code the API answers it with.
 */
public class ServiceException extends Exception {

	private static final long serialVersionUID = 6470939513577935163L;

	/**
	 * The HTTP status the API answers with, e.g. 401 or 409.
	 */
	private final int httpErrorCode;

	public ServiceException(final int httpErrorCode, @Nullable final String message) {

		super(message);

		this.httpErrorCode = httpErrorCode;
	}

	public int getHttpErrorCode() {

		return httpErrorCode;
	}
}
