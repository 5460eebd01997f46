package net.telvito.commons3.api;

/**
 * The caller of a service method.
 */
public interface User {

	String getUsername();

	/**
	 * With its super roles, decides which service methods the user may call.
	 */
	EnumRole getRole();
}
