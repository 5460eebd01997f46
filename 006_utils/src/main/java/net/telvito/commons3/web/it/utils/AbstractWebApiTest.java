/*
 * Runs each step of an API test specification as a real HTTP call through REST Assured, and
 * returns the status code and parsed body to the base class. The default base URL comes from the
 * subclass's @RestAssured expression and is resolved once, in the constructor. moreRestAssured
 * lets a subclass send requests for given controllers to other URLs. Before each step, execute
 * picks the URL for the step's path and points the static REST Assured settings at it, so steps
 * run against shared global state.
 */
package net.telvito.commons3.web.it.utils;

import static com.google.common.base.Preconditions.checkState;
import static net.telvito.commons3.api.tests.ControllerContextUtils.extractControllerContext;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import io.restassured.response.Response;
import io.restassured.specification.RequestSpecification;

import java.io.IOException;
import java.util.Map;

import javax.annotation.Nullable;

import net.telvito.commons3.api.tests.AbstractApiTest;
import net.telvito.commons3.api.tests.TestsSpec.AuthenticationSpec;
import net.telvito.commons3.api.tests.TestsSpec.Data;
import net.telvito.commons3.api.tests.TestsSpec.HttpMethod;
import net.telvito.commons3.api.tests.TestsSpec.TestSpec;
import net.telvito.commons3.web.AbstractController;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.BeforeEach;

/**
 * An annotation should be added to every subclass, in order to
 * specify where the API is hosted.
 *
 * EXAMPLE:
 *
 * @RestAssured("${products.apiBaseURL}")
 */
public abstract class AbstractWebApiTest extends AbstractApiTest {

	/**
	 * Resolved at construction; setUpRestAssured uses it before each test, and execute uses it
	 * when no registered controller matches the step's path.
	 */
	private String baseURL;

	protected AbstractWebApiTest(
			final TestSpec testSpec,
			final @Nullable String superadminAuthorization) {

		super(testSpec, superadminAuthorization);

		final Class<? extends AbstractWebApiTest> clazz = getClass();

		final RestAssured restAssuredAnnotation = clazz.getAnnotation(RestAssured.class);

		// Fails at once with an IllegalStateException naming the subclass, because without the
		// annotation there is no URL to call.
		checkState(restAssuredAnnotation != null,
				"Class should be annotated with @RestAssured: %s",
				clazz.getName());

		try {
			// An IOException from resolving the expression is rethrown unchecked, so building the
			// test fails at once.
			baseURL = ExpressionUtils.process(restAssuredAnnotation.value());

		} catch (final IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected final StepExecutionResult execute(
			final int stepIndex,
			final StepExecution step) throws Exception {

		final String uri = step.getPath();
		final HttpMethod httpMethod = step.getHttpMethod();

		// Takes the URL of the first registered controller whose context matches this method and
		// path; with nothing registered or no match the result is null, and the default baseURL is
		// used.
		final String controllerBaseURL = moreRestAssured.entrySet().stream()
				.filter(entry -> extractControllerContext(httpMethod, uri, entry.getKey()) != null)
				.map(entry -> entry.getValue())
				.findFirst()
				.orElse(null);

		// This rewrites REST Assured's static baseURI and port, which every request built
		// afterwards picks up, so it must run before given().
		AbstractWebTest.setUpRestAssured(controllerBaseURL != null ? controllerBaseURL : baseURL);

		final RequestSpecification request = io.restassured.RestAssured.given();

		final AuthenticationSpec authenticationSpec = step.getAuthentication();

		if (authenticationSpec != null) {

			// Any non-null authentication spec sends the superadmin authorization value held by
			// the base class, whatever the spec contains.
			request.header("Authorization", superadminAuthorization);
		}

		final String path;
		final ImmutableMap<String, String> queryParams;

		// The query string is split off by hand and only one name=value pair is accepted, with '+'
		// turned into a space: "/items?name=a+b" gives path "/items" and parameter name = "a b". A
		// query with no '=' becomes a name with an empty value.
		if (uri.contains("?")) {

			path = StringUtils.substringBefore(uri, "?");

			final String query = StringUtils.substringAfter(uri, "?");

			if (query.contains("&")) {
				throw new NotImplementedException("uri: " + uri);
			}

			queryParams = ImmutableMap.<String, String>builder()
					.put(StringUtils.substringBefore(query, "="), StringUtils.substringAfter(query, "=").replace('+', ' '))
					.build();

		} else {

			path = uri;
			queryParams = null;
		}

		final Response response;

		if (httpMethod == HttpMethod.GET) {

			// Query parameters are sent only for GET; for the other methods the part after '?' is
			// dropped.
			if (queryParams != null) {

				request.queryParams(queryParams);
			}

			response = request.when().get(path);

		} else if (httpMethod == HttpMethod.POST) {

			// Each step datum becomes one JSON field, and a repeated name keeps its last value.
			final Map<String, Object> body = Maps.newHashMap();

			for (final Data data : step.getData()) {

				body.put(data.getName(), data.getValue());
			}

			response = request
					.header("Content-Type", "application/json")
					.body(body)
					.when().post(path);

		} else if (httpMethod == HttpMethod.PUT) {

			final Map<String, Object> body = Maps.newHashMap();

			for (final Data data : step.getData()) {

				body.put(data.getName(), data.getValue());
			}

			response = request
					.header("Content-Type", "application/json")
					.body(body)
					.when().put(path);

		} else if (httpMethod == HttpMethod.DELETE) {

			response = request.when().delete(path);

		} else {

			throw new NotImplementedException("httpMethod: " + httpMethod);
		}

		final int statusCode = response.then().extract().statusCode();
		final String resultAsString = response.then().extract().asString();

		final Object dataBean;

		final Class<?> returnType = step.getReturnType();

		// With no expected type, a blank body maps to null and any other body goes to
		// json-simple's generic parser. With a type, the text is bound to that type through
		// JSONUtils and is not checked for blankness.
		if (returnType == null && StringUtils.isBlank(resultAsString)) {

			dataBean = null;

		} else if (returnType == null) {

			dataBean = new JSONParser().parse(resultAsString);

		} else {

			dataBean = JSONUtils.parseJSON(resultAsString, returnType);

		}

		return new StepExecutionResult(statusCode, dataBean);
	}

	/**
	 * Resets REST Assured to the default URL before each test, undoing any controller URL that an
	 * earlier execute call left in the static settings.
	 */
	@BeforeEach
	public final void setUpRestAssured() throws Exception {

		AbstractWebTest.setUpRestAssured(baseURL);
	}

	/**
	 * Maps each controller class to its resolved base URL; moreRestAssured fills it and execute
	 * reads it.
	 */
	private final Map<Class<? extends AbstractController>, String> moreRestAssured = Maps.newHashMap();

	protected final void moreRestAssured(
			final String expression,
			final Class<? extends AbstractController> controllerClass) {

		try {
			// putIfAbsent keeps the first URL registered for a controller and ignores later ones,
			// but a later expression is still resolved and can still throw.
			moreRestAssured.putIfAbsent(controllerClass, ExpressionUtils.process(expression));

		} catch (final IOException e) {

			throw new RuntimeException(e);
		}
	}
}
