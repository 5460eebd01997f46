/*
 * A ServiceException with HTTP status 400, thrown when a mocked request body lacks values for its
 * non-nullable getters.
 */
package net.telvito.commons3.core.tests;

import javax.annotation.Nullable;

import net.telvito.commons3.api.exception.ServiceException;

public class MalformedDataBeanException extends ServiceException {

	private static final long serialVersionUID = -2963961609449468220L;

	public MalformedDataBeanException(final @Nullable String message) {

		super(400, message);
	}

}
