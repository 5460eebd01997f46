package net.telvito.commons3.dao.exception;

/**
 * An entity with the same key is already stored.
 */
public class DuplicateEntityException extends Exception {

	private static final long serialVersionUID = -1480516478046362453L;

	public DuplicateEntityException(final String message) {

		super(message);
	}
}
