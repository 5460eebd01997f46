package net.telvito.commons3.core;

import net.telvito.commons3.api.User;
import net.telvito.commons3.api.exception.UnauthorizedException;

/**
 * Checks that a user may call the current service method.
 */
public interface Permissions {

	/**
	 * Throws UnauthorizedException, 401, when the user's role lacks the calling method's
	 * permission.
	 */
	void assertAuthorized(String correlationId, User user, Object... contextNameValuePairs)
			throws UnauthorizedException;
}
