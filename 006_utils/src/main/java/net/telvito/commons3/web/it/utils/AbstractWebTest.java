/*
 * Points the global REST Assured settings at the URL named by a subclass's @RestAssured annotation
 * before each test. The static overload splits a URL into scheme-and-host and port. It remembers
 * the last URL in a static field, so setting the same URL again does nothing.
 */
package net.telvito.commons3.web.it.utils;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static org.apache.commons.lang3.StringUtils.substringAfter;
import static org.apache.commons.lang3.StringUtils.substringBefore;
import static org.apache.commons.lang3.StringUtils.substringBetween;

import java.io.IOException;

import org.junit.jupiter.api.BeforeEach;

/**
 * An annotation should be added to every subclass, in order to
 * specify where the API is hosted.
 *
 * EXAMPLE:
 *
 * @RestAssured("${products.apiBaseURL}")
 * public class MyTest extends AbstractWebTest {
 *
 * }
 *
 * Will take the test property "products.apiBaseURL".
 */
public abstract class AbstractWebTest {

	@BeforeEach
	public final void setUpRestAssured() throws Exception {

		final Class<? extends AbstractWebTest> clazz = getClass();

		final RestAssured restAssuredAnnotation = clazz.getAnnotation(RestAssured.class);

		checkState(restAssuredAnnotation != null,
				"Class should be annotated with @RestAssured: %s",
				clazz.getName());

		setUpRestAssured(ExpressionUtils.process(restAssuredAnnotation.value()));
	}

	/**
	 * Shared by every test class in the JVM, including AbstractWebApiTest, which calls the static
	 * method.
	 */
	private static String CURRENT_BASE_URL;

	public static void setUpRestAssured(final String baseURL) throws IOException {

		checkNotNull(baseURL, "baseURL");

		// contentEquals compares characters, so an equal URL held in a different String object
		// still counts as already set.
		if (CURRENT_BASE_URL != null && baseURL.contentEquals(CURRENT_BASE_URL)) {

			return;
		}

		CURRENT_BASE_URL = baseURL;

		System.out.println("setUpRestAssured(): baseURL: " + baseURL);

		final String baseURI = substringBefore(baseURL, "//") + "//" + substringBetween(baseURL, "//", ":");

		System.out.println("  baseURI: " + baseURI);

		final String suffix = substringAfter(substringAfter(baseURL, "//"), ":");

		final int port = Integer.parseInt(
				suffix.contains("/") ? substringBefore(suffix, "/") : suffix);

		System.out.println("  port: " + port);

		io.restassured.RestAssured.baseURI = baseURI;
		io.restassured.RestAssured.port = port;
	}
}
