/*
 * Resolves a URL setting: text without "${" is returned unchanged, and text that is exactly
 * "${name}" is looked up as a test property.
 */
package net.telvito.commons3.web.it.utils;

import static com.google.common.base.Preconditions.checkNotNull;

import java.io.IOException;

import net.telvito.commons3.it.utils.IntegrationTestUtils;

import org.apache.commons.lang3.NotImplementedException;

public abstract class ExpressionUtils {

	public static String process(final String expression) throws IOException {

		checkNotNull(expression, "expression");

		if (!expression.contains("${")) {
			return expression;
		}

		if (!(expression.startsWith("${") && expression.endsWith("}"))) {
			throw new NotImplementedException("expression: " + expression);
		}

		// "${products.apiBaseURL}" yields the property name "products.apiBaseURL".
		final String propertyName = expression.substring(2, expression.length() - 1);

		if (propertyName.contains("$")) {
			throw new NotImplementedException("propertyName: " + propertyName + ", in expression: " + expression);
		}

		return IntegrationTestUtils.getTestProperty(propertyName);
	}
}
