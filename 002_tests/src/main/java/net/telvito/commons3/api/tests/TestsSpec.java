/*
 * Reads a JSON spec file from the classpath with json-simple into a list of TestSpec objects, each
 * holding one AbstractApiTest.StepExecution per step. A missing or malformed field fails the load
 * with a cast, null or argument exception rather than being skipped.
 */
package net.telvito.commons3.api.tests;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Locale.ENGLISH;
import static org.apache.commons.lang3.StringUtils.substringAfter;
import static org.apache.commons.lang3.StringUtils.substringBefore;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * The API tests of a JSON spec file. Each test runs its steps in order: a request such as
 * "GET /users/jdoe", its "data", its "returnType", the expected "status" and "result" properties.
 */
public abstract class TestsSpec {

	public enum HttpMethod {
		GET, POST, PUT, DELETE
	}

	/**
	 * Who a test authenticates as.
	 */
	public enum AuthenticationSpec {
		/**
		 * The spec's "authentication" text is upper-cased with the English locale before valueOf,
		 * so "superadmin" maps here. Any other name throws IllegalArgumentException.
		 */
		SUPERADMIN
	}

	/**
	 * A named value sent with a request.
	 */
	public static final class Data {

		private final String name;
		private final Object value;

		Data(final String name, final Object value) {

			this.name = checkNotNull(name, "name");
			// A JSON null as a data value fails here with a NullPointerException.
			this.value = checkNotNull(value, "value");
		}

		public String getName() {

			return name;
		}

		public Object getValue() {

			return value;
		}
	}

	/**
	 * One test: its name, authentication and steps.
	 */
	public static final class TestSpec {

		private final String name;

		@Nullable
		private final AuthenticationSpec authentication;

		/**
		 * Package-private so that AbstractApiTest.test can walk the steps in order.
		 */
		final List<AbstractApiTest.StepExecution> steps;

		TestSpec(final String name, //
				@Nullable final AuthenticationSpec authentication, //
				final List<AbstractApiTest.StepExecution> steps) {

			this.name = checkNotNull(name, "name");
			this.authentication = authentication;
			this.steps = checkNotNull(steps, "steps");
		}

		@Nullable
		public AuthenticationSpec getAuthentication() {

			return authentication;
		}

		@Override
		public String toString() {

			return name;
		}
	}

	/**
	 * Loads the tests of a JSON spec file on the classpath.
	 */
	public static List<TestSpec> load(final String resourceName) throws IOException, ParseException {

		checkNotNull(resourceName, "resourceName");

		// getResourceAsStream answers null for a missing resource, which the next check turns into
		// an IllegalArgumentException naming the resource.
		final InputStream in = TestsSpec.class.getClassLoader().getResourceAsStream(resourceName);

		checkArgument(in != null, "Spec not found on the classpath: %s", resourceName);

		final JSONObject json;

		// Closing the reader also closes the stream.
		try (Reader reader = new InputStreamReader(in, UTF_8)) {

			// The document's top level must be a JSON object, otherwise this cast throws
			// ClassCastException.
			json = (JSONObject) new JSONParser().parse(reader);
		}

		final List<TestSpec> tests = new ArrayList<TestSpec>();

		// A missing "tests" key yields null, and iterating it throws NullPointerException.
		for (final Object test : (JSONArray) json.get("tests")) {

			tests.add(toTestSpec((JSONObject) test));
		}

		return tests;
	}

	private static TestSpec toTestSpec(final JSONObject test) {

		// One authentication applies to every step of the test.
		final String authentication = (String) test.get("authentication");

		final AuthenticationSpec authenticationSpec = authentication == null //
				? null //
				: AuthenticationSpec.valueOf(authentication.toUpperCase(ENGLISH));

		final List<AbstractApiTest.StepExecution> steps = new ArrayList<AbstractApiTest.StepExecution>();

		for (final Object item : (JSONArray) test.get("steps")) {

			final JSONObject step = (JSONObject) item;

			final List<Data> data = new ArrayList<Data>();

			// A step without "data" gets an empty map, and so sends no values.
			final Map<?, ?> dataJson = (Map<?, ?>) step.getOrDefault("data", Map.of());

			for (final Map.Entry<?, ?> entry : dataJson.entrySet()) {

				// A JSON array of strings is handed on as a String[].
				final Object value = entry.getValue() instanceof List //
						? ((List<?>) entry.getValue()).toArray(new String[0]) //
						: entry.getValue();

				// toArray(new String[0]) throws ArrayStoreException if the array holds anything
				// other than strings.
				data.add(new Data(entry.getKey().toString(), value));
			}

			// For "GET /users?role=admin", the method is "GET" and the path is
			// "/users?role=admin". The method name is matched case-sensitively against HttpMethod.
			// Without a space, the whole text is taken as the method and the path is empty.
			final String request = (String) step.get("request");
			final String returnType = (String) step.get("returnType");

			try {

				// json-simple parses whole numbers as Long, so "status" is read through
				// Number.intValue. A missing status throws NullPointerException.
				steps.add(new AbstractApiTest.StepExecution( //
						HttpMethod.valueOf(substringBefore(request, " ")), //
						substringAfter(request, " "), //
						data, //
						authenticationSpec, //
						returnType == null ? null : Class.forName(returnType), //
						((Number) step.get("status")).intValue(), //
						(Map<?, ?>) step.getOrDefault("result", Map.of())));

			} catch (final ClassNotFoundException e) {
				// An unknown returnType class name is rethrown as an IllegalArgumentException that
				// names it.
				throw new IllegalArgumentException("returnType: " + returnType, e);
			}
		}

		// A test without "name" fails with a NullPointerException in TestSpec.
		return new TestSpec((String) test.get("name"), authenticationSpec, steps);
	}
}
