package net.telvito.commons3.client;

import javax.annotation.Nullable;

/**
 * Carries the Authorization header that a service client sends with its calls.
 */
public class SessionPropagator {

	/**
	 * Null until set; it may be set back to null at any time.
	 */
	@Nullable
	private String authorizationHeader;

	public void setAuthorizationHeader(@Nullable final String authorizationHeader) {

		this.authorizationHeader = authorizationHeader;
	}

	@Nullable
	public String getAuthorizationHeader() {

		return authorizationHeader;
	}
}
