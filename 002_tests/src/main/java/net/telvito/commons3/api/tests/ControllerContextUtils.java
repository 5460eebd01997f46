package net.telvito.commons3.api.tests;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.apache.commons.lang3.StringUtils.split;
import static org.apache.commons.lang3.StringUtils.substringAfter;
import static org.apache.commons.lang3.StringUtils.substringBefore;
import static org.apache.commons.lang3.StringUtils.substringBetween;

import com.google.common.collect.Maps;

import java.lang.reflect.Method;
import java.util.Map;

import javax.annotation.Nullable;

import net.telvito.commons3.web.AbstractController;

import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Maps a request to the controller method that would answer it.
 */
public abstract class ControllerContextUtils {

	/**
	 * Returns the context of the controller's public method whose @RequestMapping declares the
	 * HTTP method (its first), or declares none, and whose pattern matches the path segment by
	 * segment, a "{name}" segment capturing one segment. The query's name=value pairs become
	 * variables too, '+' read as a space. Null when no method matches.
	 */
	@Nullable
	public static ControllerContext extractControllerContext( //
			final TestsSpec.HttpMethod httpMethod, //
			final String path, //
			final Class<? extends AbstractController> controllerClass) {

		checkNotNull(httpMethod, "httpMethod");
		checkNotNull(path, "path");
		checkNotNull(controllerClass, "controllerClass");

		// Query dropped; split skips empty tokens, so "/users/jdoe/" and "users/jdoe" both give
		// [users, jdoe].
		final String[] segments = split(substringBefore(path, "?"), '/');

		// Public methods only, inherited ones included, in no set order; the first match wins.
		for (final Method method : controllerClass.getMethods()) {

			final RequestMapping requestMapping = method.getAnnotation(RequestMapping.class);

			if (requestMapping == null || !answers(requestMapping, httpMethod)) {
				continue;
			}

			// A mapping may list several patterns; the first that matches is used.
			for (final String pattern : requestMapping.value()) {

				final Map<String, String> variables = extractPathVariables(split(pattern, '/'), segments);

				if (variables == null) {
					continue;
				}

				// Without '?' there are no pairs. Values are not percent-decoded: only '+' becomes
				// a space.
				for (final String pair : split(substringAfter(path, "?"), '&')) {

					// A pair without '=' maps its name to ""; a repeated name keeps its last
					// value.
					variables.put(substringBefore(pair, "="), substringAfter(pair, "=").replace('+', ' '));
				}

				return new ControllerContext(controllerClass, method, variables);
			}
		}

		return null;
	}

	/**
	 * Whether a mapping answers the HTTP method: only its first declared one is compared, and one
	 * that declares none answers every HTTP method.
	 */
	public static boolean answers(final RequestMapping requestMapping, final TestsSpec.HttpMethod httpMethod) {

		checkNotNull(requestMapping, "requestMapping");
		checkNotNull(httpMethod, "httpMethod");

		// Only method()[0] counts: a mapping for POST and GET, in that order, never answers GET.
		return requestMapping.method().length == 0 //
				|| httpMethod.name().contentEquals(requestMapping.method()[0].name());
	}

	/**
	 * Returns the "{name}" segments' values, or null when the path does not match the pattern.
	 */
	@Nullable
	private static Map<String, String> extractPathVariables( //
			final String[] patternSegments, //
			final String[] segments) {

		// Segment counts must be equal, as a "{name}" segment stands for exactly one segment.
		if (patternSegments.length != segments.length) {
			return null;
		}

		final Map<String, String> variables = Maps.newHashMap();

		for (int i = 0; i < segments.length; ++i) {

			// Literal segments compare case-sensitively.
			if (patternSegments[i].startsWith("{") && patternSegments[i].endsWith("}")) {

				variables.put(substringBetween(patternSegments[i], "{", "}"), segments[i]);

			} else if (!patternSegments[i].equals(segments[i])) {

				return null;
			}
		}

		return variables;
	}
}
