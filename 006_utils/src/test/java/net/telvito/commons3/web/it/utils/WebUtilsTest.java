/*
 * Exercises the web test helpers against the TestServer instances: setting up RestAssured from a
 * class's @RestAssured expression, and resolving ${...} expressions. It also forges a client whose
 * calls reach the users server and checks that JSONUtils refuses unknown properties. UserApiClient
 * records the correlation id it receives, so a test can see what the forged proxy passed in.
 */
package net.telvito.commons3.web.it.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse.BodyHandlers;

import javax.annotation.Nullable;

import net.telvito.commons3.api.User;
import net.telvito.commons3.client.SessionPropagator;
import net.telvito.commons3.client.impl.AbstractClient;
import net.telvito.commons3.it.utils.IntegrationTestUtils;

import org.apache.commons.lang3.NotImplementedException;
import org.junit.jupiter.api.Test;

public class WebUtilsTest {

	public interface UserApi {

		String getUser(@Nullable String correlationId, User user, String username) throws Exception;
	}

	public static final class UserApiClient extends AbstractClient implements UserApi {

		/**
		 * This is static because the test calls through the forged proxy and never holds the
		 * client instance. Each call overwrites it.
		 */
		static String lastCorrelationId;

		public UserApiClient(final SessionPropagator sessionPropagator) {

			super(sessionPropagator);
		}

		@Override
		public String getUser(@Nullable final String correlationId, final User user, final String username)
				throws Exception {

			lastCorrelationId = correlationId;

			// Fetches /users/{username} from the users server with the session's Authorization
			// header. TestServer echoes that header back in the authorization field.
			return HttpClient.newHttpClient().send(HttpRequest.newBuilder( //
					URI.create(IntegrationTestUtils.getTestProperty("users.apiBaseURL") + "/users/" + username)) //
					.header("Authorization", sessionPropagator.getAuthorizationHeader()).build(), //
					BodyHandlers.ofString()).body();
		}
	}

	/**
	 * The two classes differ only in the annotation. The unannotated one is expected to make
	 * setUpRestAssured throw IllegalStateException.
	 */
	@RestAssured("${users.apiBaseURL}")
	static final class UsersWebTest extends AbstractWebTest {
	}

	static final class UnannotatedWebTest extends AbstractWebTest {
	}

	@Test
	public void testSetUpRestAssured() throws Exception {

		// Pointing RestAssured at the others server first shows that the later instance setup
		// replaces both base URI and port with the users server's.
		AbstractWebTest.setUpRestAssured(TestServer.OTHERS.url);

		new UsersWebTest().setUpRestAssured();

		// RestAssured holds the scheme and host in baseURI and the port separately, so the next
		// assertion rebuilds the full URL to compare.
		assertEquals("http://localhost", io.restassured.RestAssured.baseURI);
		assertEquals(TestServer.USERS.url, "http://localhost:" + io.restassured.RestAssured.port);
		assertThrows(IllegalStateException.class, () -> new UnannotatedWebTest().setUpRestAssured());
	}

	@Test
	public void testProcessExpressions() throws IOException {

		// A plain string passes through unchanged, and a ${name} spanning the whole string
		// resolves to a property value. An unknown name throws IllegalArgumentException, and text
		// around an expression is not supported.
		assertEquals("http://localhost:1", ExpressionUtils.process("http://localhost:1"));
		assertEquals(TestServer.USERS.url, ExpressionUtils.process("${users.apiBaseURL}"));
		assertEquals("hello", ExpressionUtils.process("${greeting}"));
		assertThrows(IllegalArgumentException.class, () -> ExpressionUtils.process("${missing}"));
		assertThrows(NotImplementedException.class, () -> ExpressionUtils.process("x${greeting}"));
	}

	@Test
	public void testForgedClientCallsServer() throws Exception {

		final Api api = WebTestUtils.api(TestServer.USERS.url);

		final UserApi users = api.forge(UserApi.class, "${users.apiBaseURL}", UserApiClient.class);

		final UsersWebApiTest.UserBean user = JSONUtils.parseJSON( //
				users.getUser(null, api.user("Bearer jdoe"), "jdoe"), UsersWebApiTest.UserBean.class);

		assertEquals("jdoe", user.getUsername());
		// The token given to api.user reaches the client's header and comes back through
		// TestServer's echo.
		assertEquals("Bearer jdoe", user.getAuthorization());
		// The caller passed null, yet the client recorded C- followed by 20 word characters. So
		// the forged proxy fills in a correlation id when none is given.
		assertTrue(UserApiClient.lastCorrelationId.matches("C-\\w{20}"));
		// The forged proxy refuses a caller-supplied correlation id, and likewise a username
		// containing a space.
		assertThrows(IllegalArgumentException.class, () -> users.getUser("C-1", api.user("Bearer jdoe"), "jdoe"));
		assertThrows(IllegalArgumentException.class, () -> users.getUser(null, api.user("Bearer jdoe"), "j doe"));
	}

	@Test
	public void testParseJSONRefusesUnknownProperty() {

		// UserBean has neither setNickname nor addToNickname, so the check in JSONUtils.toDataBean
		// throws IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, //
				() -> JSONUtils.parseJSON("{\"nickname\": \"jd\"}", UsersWebApiTest.UserBean.class));
	}
}
