/*
 * Static helpers for tests: correlation ids, a permission check that allows everything, a default
 * clock, random strings that never repeat across calls, sort-order assertions on entity results,
 * and polling until a condition holds. The sort assertions turn a sort key into a property path
 * and resolve it to a chain of getters. They pick a comparator for the last getter's return type
 * and then compare each pair of neighbouring results. All random-string helpers share one
 * synchronized set of every value handed out.
 */
package net.telvito.commons3.core.tests;

import static com.google.common.base.Preconditions.checkNotNull;
import static java.lang.System.currentTimeMillis;
import static java.util.Locale.ENGLISH;
import static net.telvito.commons3.databeans.DataBeans.validate;
import static net.telvito.commons3.utils.LogFactory.setCorrelationId;
import static org.apache.commons.lang3.StringUtils.normalizeSpace;
import static org.apache.commons.lang3.StringUtils.substringBefore;
import static org.apache.commons.lang3.StringUtils.uncapitalize;
import static org.junit.Assert.fail;

import com.google.common.collect.Sets;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.annotation.Nullable;

import net.telvito.commons3.api.Entities;
import net.telvito.commons3.api.EntitiesQuery;
import net.telvito.commons3.api.Entity;
import net.telvito.commons3.api.User;
import net.telvito.commons3.api.exception.ServiceException;
import net.telvito.commons3.api.exception.UnauthorizedException;
import net.telvito.commons3.core.Permissions;
import net.telvito.commons3.types.DateTimeHolder;
import net.telvito.commons3.utils.Clock;
import net.telvito.commons3.utils.ClockImpl;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.RandomStringUtils;

public abstract class CoreTestUtils {

	/**
	 * Every string randomNoDuplicate has returned so far; it only grows and is guarded by its own
	 * monitor.
	 */
	private static final Set<String> randoms = Sets.newHashSet();

	/**
	 * The id is "C-", the current milliseconds, a dash and 20 random alphanumerics; it is also
	 * passed to setCorrelationId before being returned.
	 */
	public static String newCorrelationId() {

		final String correlationId = "C-" + System.currentTimeMillis() + "-" //
				+ RandomStringUtils.randomAlphanumeric(20);

		setCorrelationId(correlationId);

		return correlationId;
	}

	/**
	 * The returned check never throws, so every user is authorized for everything.
	 */
	public static Permissions grantAll() {

		return new Permissions() {

			@Override
			public void assertAuthorized( //
					final String correlationId, //
					final User user, //
					final Object... contextNameValuePairs //
			) throws UnauthorizedException {

				// Do nothing
			}
		};
	}

	public static Clock defaultClock() {

		return new ClockImpl();
	}

	/**
	 * Calls c until it yields a string not handed out before, for at most one second. Checked
	 * exceptions from c are wrapped in RuntimeException; runtime ones pass through unchanged.
	 */
	private static String randomNoDuplicate(final Callable<String> c) {

		final long startMs = currentTimeMillis();
		final long timeoutMs = 1000L;

		while (currentTimeMillis() < startMs + timeoutMs) {

			final String s;

			try {

				s = c.call();

			} catch (final RuntimeException e) {
				throw e;
			} catch (final Exception e) {
				throw new RuntimeException(e);
			}

			// The lookup and the add happen under one lock, so two threads cannot both claim the
			// same string.
			synchronized (randoms) {
				if (randoms.contains(s)) {
					continue;
				}
				randoms.add(s);
			}

			return s;
		}

		throw new IllegalStateException("Timeout after " + timeoutMs + " ms.");
	}

	public static String random8() {

		return randomNoDuplicate(() -> RandomStringUtils.randomAlphanumeric(8));
	}

	public static String random20() {

		return randomNoDuplicate(() -> RandomStringUtils.randomAlphanumeric(20));
	}

	public static String random20(final @Nullable String prefix) {

		return randomNoDuplicate(() -> random(20, prefix));
	}

	public static String random32(final @Nullable String prefix) {

		return randomNoDuplicate(() -> random(32, prefix));
	}

	public static String random40(final @Nullable String prefix) {

		return randomNoDuplicate(() -> random(40, prefix));
	}

	public static String randomLowercase40(final @Nullable String prefix) {

		return randomNoDuplicate(() -> randomLowercase(40, prefix));
	}

	/**
	 * Joins prefix, current milliseconds, a dash and random characters, then cuts the result to
	 * length. For example, prefix "user-" with length 20 keeps 5 + 13 digits + 1 dash = 19
	 * characters and just 1 random one. A null prefix becomes the text "null". A prefix of length
	 * characters or more leaves no time or random part, so every call returns the same value.
	 */
	private static String random( //
			final int length, //
			final @Nullable String prefix //
	) {

		return (prefix + System.currentTimeMillis() + "-" + RandomStringUtils.randomAlphanumeric(length)) //
				.substring(0, length);
	}

	private static String randomLowercase( //
			final int length, //
			final @Nullable String prefix //
	) {

		return random(length, prefix).toLowerCase(ENGLISH);
	}

	/**
	 * Converts the enum name into the string form. The SORT_BY_ prefix and any _DESC suffix are
	 * dropped, letters are lowercased and each letter after an underscore is uppercased, so
	 * SORT_BY_CREATED_AT_DESC becomes "createdAt DESC".
	 */
	public static <T extends Entity> void assertAreSorted( //
			final EntitiesQuery.EnumSortBy sortBy, //
			final Entities<T> entities //
	) {
		checkNotNull(entities, "entities");
		checkNotNull(sortBy, "sortBy");

		validate(entities);

		final StringBuilder sb = new StringBuilder();
		final String name = sortBy.name();

		final boolean isDesc = name.endsWith("_DESC");

		for (int i = "SORT_BY_".length(); i < (isDesc ? name.length() - "_DESC".length() : name.length()); ++i) {

			final char c = name.charAt(i);

			if (c == '_') {

				// Advancing i here consumes both the underscore and the letter after it.
				sb.append(Character.toUpperCase(name.charAt(++i)));

			} else {

				sb.append(Character.toLowerCase(c));
			}
		}

		if (isDesc) {

			sb.append(" DESC");
		}

		assertAreSorted(sb.toString(), entities.getResults());
	}

	public static <T extends Entity> void assertAreSorted( //
			final String sortBy, //
			final Entities<T> entities //
	) {
		checkNotNull(entities, "entities");
		checkNotNull(sortBy, "sortBy");

		validate(entities);

		assertAreSorted(sortBy, entities.getResults());
	}

	@SafeVarargs
	public static <T extends Entity> void assertAreSorted( //
			final String sortBy, //
			final T... results //
	) {
		checkNotNull(results, "results");
		checkNotNull(sortBy, "sortBy");

		// Zero or one result is always sorted.
		if ((results.length == 0) || (results.length == 1)) {
			return;
		}

		final String trim = normalizeSpace(sortBy);

		final boolean isDesc;
		final String propertyName;

		if (trim.endsWith(" DESC")) {

			isDesc = true;
			propertyName = substringBefore(trim, " ");

		} else if (trim.endsWith(" ASC")) {

			isDesc = false;
			propertyName = substringBefore(trim, " ");

		} else {

			isDesc = false;
			propertyName = trim;
		}

		// The getters are looked up on the array's runtime component type, so the array must be
		// typed as the entity class.
		final FieldExtractor extractor = extractFieldExtractor( //
				results.getClass().getComponentType(), //
				propertyName);

		final Comparator<Object> comparator = getComparator( //
				extractor.getReturnType(), isDesc);

		Object current = extractor.invoke(results[0]);

		for (int i = 1; i < results.length; ++i) {

			final Object next = extractor.invoke(results[i]);

			// Ascending order requires nulls last: a null resets current so later nulls pass, and
			// any non-null value after a null fails.
			if (!isDesc) {

				if (next == null) {
					current = null;
					continue;
				}

				if (current == null) {
					fail("Values should be sorted: " //
							+ "[" + (i - 1) + "]." + propertyName + ": " + current + ", " //
							+ "[" + i + "]." + propertyName + ": " + next);
				}
			}

			// Descending order requires nulls first: leading nulls are skipped by taking the next
			// value as current, and a null after a non-null value fails.
			if (isDesc) {

				if (current == null) {
					current = next;
					continue;
				}

				if (next == null) {
					fail("Values should be sorted: " //
							+ "[" + (i - 1) + "]." + propertyName + ": " + current + ", " //
							+ "[" + i + "]." + propertyName + ": " + next);
				}
			}

			// Since the comparator is negated for DESC, a negative result means the pair is out of
			// order in either direction; equal values pass.
			if (comparator.compare(next, current) < 0) {
				fail("Values should be sorted: " //
						+ "[" + (i - 1) + "]." + propertyName + ": " + current + ", " //
						+ "[" + i + "]." + propertyName + ": " + next);
			}

			current = next;
		}
	}

	/**
	 * Supports String (case-insensitive), primitive int and boolean, DateTimeHolder, and enums (by
	 * toString text). Wrapper types such as Integer, and any other type, throw
	 * NotImplementedException.
	 */
	private static Comparator<Object> getComparator( //
			final Class<?> type, //
			final boolean isDesc //
	) {
		checkNotNull(type, "type");

		final int sign = isDesc ? -1 : 1;

		if (String.class.equals(type)) {
			return new Comparator<Object>() {
				@Override
				public int compare(final Object o1, final Object o2) {
					return sign * ((String) o1).compareToIgnoreCase((String) o2);
				}
			};
		} else if (int.class.equals(type)) {
			return new Comparator<Object>() {
				@Override
				public int compare(final Object o1, final Object o2) {
					return sign * ((Integer) o1).compareTo((Integer) o2);
				}
			};
		} else if (boolean.class.equals(type)) {
			return new Comparator<Object>() {
				@Override
				public int compare(final Object o1, final Object o2) {
					return sign * ((Boolean) o1).compareTo((Boolean) o2);
				}
			};
		} else if (DateTimeHolder.class.equals(type)) {
			return new Comparator<Object>() {
				@Override
				public int compare(final Object o1, final Object o2) {
					return sign * ((DateTimeHolder) o1).compareTo((DateTimeHolder) o2);
				}
			};
		} else if (type.isEnum()) {
			return new Comparator<Object>() {
				@Override
				public int compare(final Object o1, final Object o2) {
					return sign * o1.toString().compareTo(o2.toString());
				}
			};
		}

		throw new NotImplementedException("type: " + type.getName());
	}

	@FunctionalInterface
	public static interface Predicate {

		boolean test() throws ServiceException;
	}

	@FunctionalInterface
	public static interface Action<T> {

		T action() throws ServiceException;
	}

	/**
	 * One link in a getter chain: invoke passes a non-null result on to next, so a null at any
	 * link yields null, and getReturnType reports the last link's type.
	 */
	private static final class FieldExtractorFromGetter implements FieldExtractor {

		private final Method getter;

		@Nullable
		private final FieldExtractor next;

		public FieldExtractorFromGetter(final Method getter) {

			this.getter = checkNotNull(getter, "getter");
			this.next = null;
		}

		public FieldExtractorFromGetter(final Method getter, final FieldExtractor next) {

			this.getter = checkNotNull(getter, "getter");
			this.next = checkNotNull(next, "next");
		}

		@Override
		public Class<?> getReturnType() {

			return next == null //
					? getter.getReturnType() //
					: next.getReturnType();
		}

		@Override
		public Object invoke(final Object object) {

			checkNotNull(object, "object");

			final Object value;

			try {

				value = getter.invoke(object);

			} catch (final IllegalAccessException e) {
				throw new RuntimeException(e);
			} catch (final InvocationTargetException e) {
				throw new RuntimeException(e.getTargetException());
			}

			if (value == null) {

				return null;
			}

			return next == null //
					? value //
					: next.invoke(value);
		}
	}

	private static interface FieldExtractor {

		Class<?> getReturnType();

		@Nullable
		Object invoke(final Object object);
	}

	/**
	 * Calls the method on the object, unwrapping reflection's exceptions.
	 */
	@Nullable
	public static Object invoke(final Method method, final Object object, final Object... args) {

		checkNotNull(method, "method");

		try {

			return method.invoke(object, args);

		} catch (final IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (final InvocationTargetException e) {
			throw new RuntimeException(e.getTargetException());
		}
	}

	/**
	 * Returns the first public no-arg method, in reflection order, whose name after "get" or "is"
	 * uncapitalizes to propertyName; "active" matches getActive or isActive. Returns null when
	 * none matches, and the return type is not checked.
	 */
	@Nullable
	public static Method extractGetter( //
			final Class<?> clazz, //
			final String propertyName //
	) {
		for (final Method method : clazz.getMethods()) {
			if (method.getParameterTypes().length != 0) {
				continue;
			}
			final String methodName = method.getName();
			final String suffix;
			if (methodName.startsWith("get")) {
				suffix = methodName.substring("get".length());
			} else if (methodName.startsWith("is")) {
				suffix = methodName.substring("is".length());
			} else {
				continue;
			}
			if (uncapitalize(suffix).contentEquals(propertyName)) {
				return method;
			}
		}
		return null;
	}

	/**
	 * Tries a direct getter first, then splits off the leading lowercase word as a nested
	 * property. For example, "userName" with no getUserName but a getUser resolves to getUser
	 * followed by getName on getUser's return type.
	 */
	private static FieldExtractor extractFieldExtractor( //
			final Class<?> clazz, //
			final String propertyName //
	) {
		checkNotNull(clazz, "clazz");
		checkNotNull(propertyName, "propertyName");

		final Method getter = extractGetter(clazz, propertyName);

		if (getter != null) {

			return new FieldExtractorFromGetter(getter);
		}

		final String subName = extractSubName(propertyName);

		if (subName != null) {

			final Method subGetter = extractGetter(clazz, subName);

			if (subGetter != null) {

				return new FieldExtractorFromGetter( //
						subGetter, extractFieldExtractor( //
								subGetter.getReturnType(), //
								uncapitalize(propertyName.substring(subName.length()))));
			}
		}

		throw new IllegalArgumentException("Cannot find getter for: " + propertyName + ", in: " + clazz.getName());
	}

	/**
	 * Returns the run of lowercase characters at the start, e.g. "user" for "userName", or an
	 * empty string when the first character is not lowercase.
	 */
	private static String extractSubName(final String propertyName) {

		final StringBuilder sb = new StringBuilder();

		for (final char c : propertyName.toCharArray()) {

			if (!Character.isLowerCase(c)) {

				break;
			}

			sb.append(c);
		}

		return sb.toString();
	}

	public static void retryUntil( //
			final int timeoutMs, //
			final Predicate predicate //
	) throws ServiceException {

		checkNotNull(predicate, "predicate");

		// true maps to a non-null value, which ends the polling; false maps to null, which keeps
		// it going.
		retryUntil(timeoutMs, 1000, () -> predicate.test() ? "OK" : null);
	}

	public static <T> T retryUntil( //
			final int timeoutMs, //
			final Action<T> action //
	) throws ServiceException {

		return retryUntil(timeoutMs, 1000, action);
	}

	/**
	 * Calls action and sleeps delayMs until action returns non-null, then returns that value. A
	 * timeoutMs of zero or less never calls action. A ServiceException from action propagates at
	 * once.
	 */
	public static <T> T retryUntil( //
			final int timeoutMs, //
			final int delayMs, //
			final Action<T> action //
	) throws ServiceException {

		checkNotNull(action, "action");

		final long start = System.currentTimeMillis();

		while (System.currentTimeMillis() < start + timeoutMs) {

			final T result = action.action();

			if (result != null) {

				return result;
			}

			try {
				Thread.sleep(delayMs);
			} catch (final InterruptedException e) {
				// An interrupt is printed and polling carries on until the deadline.
				e.printStackTrace();
			}
		}

		System.err.println("A timeout occurs (" + timeoutMs + " ms)");

		throw new RuntimeException("Timeout after: " + timeoutMs + " ms");
	}
}
