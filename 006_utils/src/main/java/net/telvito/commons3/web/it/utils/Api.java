package net.telvito.commons3.web.it.utils;

import net.telvito.commons3.api.User;

/**
 * Gives tests access to remote services through client proxies.
 */
public interface Api {

	/**
	 * obtain a User instance, to be passed as the second parameter of the
	 * service client methods.
	 *
	 * @param authorization the value of the Authorization header.
	 */
	User user(String authorization);

	/**
	 * instantiate a dynamic proxy to expose the (remote) services as a local bean.
	 */
	<U, V extends U> U forge(Class<U> serviceClass, String apiBaseURL, Class<V> serviceClientClass);
}
