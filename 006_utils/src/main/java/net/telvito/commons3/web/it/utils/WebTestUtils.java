/*
 * Lets integration tests call remote services through their Java service interfaces. api returns
 * an object bound to a base URL, and user wraps an Authorization value. forge publishes that base
 * URL as a system property, builds the client class with a new SessionPropagator, and returns a
 * dynamic proxy of the service interface. Each proxied call gets a new correlation id and pushes
 * the user's authorization into the propagator, then invokes the same method on the client.
 */
package net.telvito.commons3.web.it.utils;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static org.apache.commons.lang3.RandomStringUtils.randomAlphanumeric;
import static org.apache.commons.lang3.StringUtils.substringBetween;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import net.telvito.commons3.api.EnumRole;
import net.telvito.commons3.api.User;
import net.telvito.commons3.client.SessionPropagator;
import net.telvito.commons3.client.impl.AbstractClient;

import org.apache.commons.lang3.NotImplementedException;

public abstract class WebTestUtils {

	public static Api api(final String apiBaseURL) throws IOException {

		checkNotNull(apiBaseURL, "apiBaseURL");

		return new ApiImpl(apiBaseURL);
	}

	private static final class ApiImpl implements Api {

		public ApiImpl(final String apiBaseURL) {

			// This URL, not forge's apiBaseURL argument, is the value that forge publishes.
			this.apiBaseURL = checkNotNull(apiBaseURL, "apiBaseURL");
		}

		@Override
		public User user(final String authorization) {

			return new UserImpl(authorization);
		}

		@Override
		public <U, V extends U> U forge(
				final Class<U> serviceClass,
				final String apiBaseURL,
				final Class<V> serviceClientClass) {

			checkNotNull(serviceClass, "serviceClass");
			checkNotNull(apiBaseURL, "apiBaseURL");
			checkNotNull(serviceClientClass, "serviceClientClass");

			checkArgument(apiBaseURL.startsWith("${") && apiBaseURL.endsWith("}"),
					"apiBaseURL should be of the form \"${...}\", e.g. \"${users.apiBaseURL}\", but was: %s",
					apiBaseURL);

			// For "${users.apiBaseURL}", the system property "users.apiBaseURL" is set to the URL
			// given to api(), replacing any earlier value for the whole JVM.
			final String propertyName = substringBetween(apiBaseURL, "${", "}");

			System.setProperty(propertyName, this.apiBaseURL);

			checkArgument(
					AbstractClient.class.isAssignableFrom(serviceClientClass),
					"serviceClientClass shoud extend AbstractClient, but was: %s",
					serviceClientClass.getName());

			final SessionPropagator sessionPropagator = new SessionPropagator();

			final V client;

			try {
				// The client class needs a public constructor that takes only a SessionPropagator;
				// reflection failures are rethrown as RuntimeException.
				client = serviceClientClass.getConstructor(SessionPropagator.class).newInstance(sessionPropagator);

			} catch (InstantiationException | IllegalAccessException | InvocationTargetException
					| NoSuchMethodException e) {
				throw new RuntimeException(e);
			}

			final Object proxy = Proxy.newProxyInstance(
					serviceClass.getClassLoader(),
					new Class<?>[] { serviceClass },
					new InvocationHandler() {

						@Override
						public Object invoke(
								final Object proxy,
								final Method method,
								final Object[] args) throws Throwable {

							// Only methods declared by the service interface itself are forwarded.
							// Methods from Object, such as toString or equals, and from parent
							// interfaces throw NotImplementedException.
							if (serviceClass.equals(method.getDeclaringClass())) {

								return invokeServiceMethod(sessionPropagator, client, method, args);

							} else {

								throw new NotImplementedException(
										"method: " + method.getName() + "(), serviceClass: " + serviceClass.getName());
							}
						}
					});

			return serviceClass.cast(proxy);
		}

		private Object invokeServiceMethod(
				final SessionPropagator sessionPropagator,
				final Object client,
				final Method method,
				final Object[] args) throws Throwable {

			// Service methods must take a correlation id first and a User second, and the caller
			// passes null for the id. The proxy fills in "C-" plus 20 random letters and digits.
			checkArgument(args.length >= 2, "args.length should be >= 2, but was: %s", args.length);

			checkArgument(args[0] == null, "args[0] should be null, but was: %s", args[0]);

			final String correlationId = "C-" + randomAlphanumeric(20);

			args[0] = correlationId;

			final User user = (User) args[1];

			checkArgument(user != null, "user arg should not be null");

			// Only UserImpl carries the raw authorization value, so a User obtained any other way
			// is refused.
			checkArgument(user instanceof UserImpl,
					"user arg should be obtained through the \"Api#user()\" method, but was: %s",
					user.getClass().getName());

			final String authorization = ((UserImpl) user).getAuthorization();

			// One propagator serves every call on this proxy, so the header is set again before
			// each call.
			sessionPropagator.setAuthorizationHeader(authorization);

			try {
				// The method comes from the service interface and works on the client because V
				// extends U. Unwrapping InvocationTargetException lets callers catch the service's
				// own exception type.
				return method.invoke(client, args);

			} catch (final InvocationTargetException e) {
				throw e.getCause();
			}
		}

		private final String apiBaseURL;
	}

	private static final class UserImpl implements User {

		/**
		 * Holds one caller's Authorization header value and rejects null.
		 */
		public UserImpl(final String authorization) {

			this.authorization = checkNotNull(authorization, "authorization");
		}

		@Override
		public String getUsername() {

			throw new NotImplementedException("");
		}

		@Override
		public EnumRole getRole() {

			throw new NotImplementedException("");
		}

		public String getAuthorization() {

			return authorization;
		}

		private final String authorization;
	}
}
