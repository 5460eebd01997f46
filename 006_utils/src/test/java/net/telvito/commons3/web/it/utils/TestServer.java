/*
 * Each instance starts an HTTP server on the loopback interface and publishes its base URL as a
 * system property. That lets test expressions such as ${users.apiBaseURL} resolve to the running
 * server. One handler serves every path and chooses the reply from the path prefix and the request
 * method.
 */
package net.telvito.commons3.web.it.utils;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

/**
 * A JSON server on localhost, on a free port that its property names: GET {prefix}{name} answers
 * a user named by the path, or by the query's value, with the Authorization header it got; POST
 * echoes the body; anything else is 404.
 */
final class TestServer {

	/**
	 * Initializing this class starts both servers and sets both properties, before any test reads
	 * them.
	 */
	static final TestServer USERS = new TestServer("users.apiBaseURL", "/users/");

	static final TestServer OTHERS = new TestServer("others.apiBaseURL", "/others/");

	final String url;

	private TestServer(final String property, final String prefix) {

		final HttpServer server;

		try {
			// Port 0 asks the system for any free port, and a backlog of 0 leaves the queue length
			// to the system default.
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		} catch (final IOException e) {
			throw new UncheckedIOException(e);
		}

		server.createContext("/", exchange -> {

			final String path = exchange.getRequestURI().getPath();
			final String query = exchange.getRequestURI().getRawQuery();
			final String authorization = exchange.getRequestHeaders().getFirst("Authorization");

			// A path outside the prefix gives an empty body, which becomes a 404. For a GET, the
			// username is the rest of the path, so /users/jdoe gives jdoe. With a query it is the
			// decoded text after the first '=', so ?u=j%20doe gives "j doe"; a query without '='
			// is used whole. A missing Authorization header becomes JSON null.
			final String body = !path.startsWith(prefix) ? "" //
					: "POST".equals(exchange.getRequestMethod()) //
							? new String(exchange.getRequestBody().readAllBytes(), UTF_8) //
							: "{\"username\": \"" //
									+ (query == null ? path.substring(prefix.length()) //
											: URLDecoder.decode(query.substring(query.indexOf('=') + 1), UTF_8)) //
									+ "\", \"role\": \"ADMIN\", \"age\": 42, \"tags\": [\"a\"], \"manager\": " //
									+ "{\"username\": \"boss\", \"role\": \"ADMIN\", \"age\": 50, \"manager\": null}, " //
									+ "\"authorization\": " + (authorization == null ? null : "\"" + authorization + "\"") + "}";

			final byte[] bytes = body.getBytes(UTF_8);

			// A length of -1 tells HttpServer that no body follows; a length of 0 would instead
			// announce a chunked body.
			exchange.sendResponseHeaders(body.isEmpty() ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});

		server.start();

		// The URL uses localhost and the bound port, which is the form the tests rebuild from
		// RestAssured's base URI and port.
		url = "http://localhost:" + server.getAddress().getPort();

		System.setProperty(property, url);
	}
}
