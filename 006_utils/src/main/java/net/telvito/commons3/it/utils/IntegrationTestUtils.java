package net.telvito.commons3.it.utils;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Helpers for the tests that run against deployed services.
 */
public abstract class IntegrationTestUtils {

	/**
	 * Returns the test property: the system property of that name when set, else the entry in the
	 * "test.properties" file on the classpath.
	 */
	public static String getTestProperty(final String name) throws IOException {

		checkNotNull(name, "name");

		// A system property wins over the file, so a -D flag overrides test.properties.
		final String systemProperty = System.getProperty(name);

		if (systemProperty != null) {
			return systemProperty;
		}

		final Properties properties = new Properties();

		// The file is read again on every call. When it is absent, the stream is null and the
		// properties stay empty.
		try (InputStream in = IntegrationTestUtils.class.getClassLoader().getResourceAsStream("test.properties")) {

			if (in != null) {
				properties.load(in);
			}
		}

		final String value = properties.getProperty(name);

		// A name found in neither place gives IllegalArgumentException, never null.
		checkArgument(value != null, //
				"Test property should be a system property or in test.properties: %s", name);

		return value;
	}
}
