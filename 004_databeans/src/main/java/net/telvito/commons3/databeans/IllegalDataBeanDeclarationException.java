/*
 * Unchecked exception, declared final, whose only state is an optional message passed to
 * RuntimeException.
 */
package net.telvito.commons3.databeans;

import javax.annotation.Nullable;

public final class IllegalDataBeanDeclarationException extends RuntimeException {

	private static final long serialVersionUID = -6710203495950964046L;

	/**
	 * A null message is accepted.
	 */
	public IllegalDataBeanDeclarationException(@Nullable final String message) {

		super(message);
	}
}
