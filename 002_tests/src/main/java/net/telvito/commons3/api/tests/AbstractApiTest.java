package net.telvito.commons3.api.tests;

import static com.google.common.base.Preconditions.checkNotNull;
import static net.telvito.commons3.core.tests.CoreTestUtils.extractGetter;
import static net.telvito.commons3.core.tests.CoreTestUtils.invoke;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.junit.jupiter.api.Test;

/**
 * Runs the steps of one API test spec in order, checking each answer's status and expected
 * result properties. Subclasses execute the steps: in-process, or against a live server.
 */
public abstract class AbstractApiTest {

	protected final TestsSpec.TestSpec spec;

	@Nullable
	protected final String superadminAuthorization;

	protected AbstractApiTest(final TestsSpec.TestSpec spec, @Nullable final String superadminAuthorization) {

		this.spec = checkNotNull(spec, "spec");
		this.superadminAuthorization = superadminAuthorization;
	}

	/**
	 * Executes one step, returning the status code and result it got.
	 */
	protected abstract StepExecutionResult execute(int stepIndex, StepExecution step) throws Exception;

	@Test
	public final void test() throws Exception {

		// Steps run in order and stop at the first failing assertion, so a later step may rely on
		// the effects of earlier ones.
		for (int i = 0; i < spec.steps.size(); ++i) {

			final StepExecution step = spec.steps.get(i);

			// Prefix of every failure message, e.g. "create user, step 2: GET /users/jdoe".
			final String where = spec + ", step " + i + ": " + step.httpMethod + " " + step.path;

			// Step indexes start at 0.
			final StepExecutionResult result = execute(i, step);

			// Checked before the result, so an error answer fails here rather than on a missing
			// property.
			assertEquals(step.expectedStatus, result.statusCode, where + ": status");

			for (final Map.Entry<?, ?> expected : step.expectedResult.entrySet()) {

				final String name = expected.getKey().toString();

				// Inside the loop, so a step that expects no result properties may get a null
				// result.
				assertNotNull(result.result, where + ": result");

				// A Map's key, else the bean's getter; values are compared as text.
				final Object actual = result.result instanceof Map //
						? ((Map<?, ?>) result.result).get(name) //
						: invoke(checkNotNull(extractGetter(result.result.getClass(), name), name), result.result);

				// Compared as text, so a JSON number such as 206, parsed as a Long, matches an int
				// getter, and an expected null matches a null value.
				assertEquals(String.valueOf(expected.getValue()), String.valueOf(actual), where + ": " + name);
			}
		}
	}

	/**
	 * One step of a test: a request, and the answer the spec expects.
	 */
	public static final class StepExecution {

		private final TestsSpec.HttpMethod httpMethod;
		private final String path;
		private final List<TestsSpec.Data> data;

		/**
		 * Copied from the test, so the same for all its steps.
		 */
		@Nullable
		private final TestsSpec.AuthenticationSpec authentication;

		/**
		 * Null when the step names no returnType.
		 */
		@Nullable
		private final Class<?> returnType;

		private final int expectedStatus;
		/**
		 * Property names to expected values; empty when the step expects none.
		 */
		private final Map<?, ?> expectedResult;

		StepExecution(final TestsSpec.HttpMethod httpMethod, //
				final String path, //
				final List<TestsSpec.Data> data, //
				@Nullable final TestsSpec.AuthenticationSpec authentication, //
				@Nullable final Class<?> returnType, //
				final int expectedStatus, //
				final Map<?, ?> expectedResult) {

			this.httpMethod = checkNotNull(httpMethod, "httpMethod");
			this.path = checkNotNull(path, "path");
			this.data = checkNotNull(data, "data");
			this.authentication = authentication;
			this.returnType = returnType;
			this.expectedStatus = expectedStatus;
			this.expectedResult = checkNotNull(expectedResult, "expectedResult");
		}

		public TestsSpec.HttpMethod getHttpMethod() {

			return httpMethod;
		}

		/**
		 * The path, which may end in a query such as "?q=foo+bar".
		 */
		public String getPath() {

			return path;
		}

		public Iterable<TestsSpec.Data> getData() {

			return data;
		}

		/**
		 * The test's authentication, null when it has none.
		 */
		@Nullable
		public TestsSpec.AuthenticationSpec getAuthentication() {

			return authentication;
		}

		@Nullable
		public Class<?> getReturnType() {

			return returnType;
		}
	}

	/**
	 * What executing a step got.
	 */
	public static final class StepExecutionResult {

		private final int statusCode;

		@Nullable
		private final Object result;

		public StepExecutionResult(final int statusCode, @Nullable final Object result) {

			this.statusCode = statusCode;
			this.result = result;
		}
	}
}
