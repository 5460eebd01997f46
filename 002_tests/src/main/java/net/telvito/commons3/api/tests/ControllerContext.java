/*
 * Holds the controller class and method that a request maps to, together with the name-value
 * variables taken from the request's "{name}" path segments and its query pairs.
 */
package net.telvito.commons3.api.tests;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import java.lang.reflect.Method;
import java.util.Map;

import net.telvito.commons3.web.AbstractController;

/**
 * The controller method that a request maps to, with the variables of its path and query.
 */
public final class ControllerContext {

	public final Class<? extends AbstractController> controllerClass;

	public final Method controllerMethod;

	private final Map<String, String> variables;

	ControllerContext(final Class<? extends AbstractController> controllerClass, //
			final Method controllerMethod, //
			final Map<String, String> variables) {

		this.controllerClass = checkNotNull(controllerClass, "controllerClass");
		this.controllerMethod = checkNotNull(controllerMethod, "controllerMethod");
		this.variables = checkNotNull(variables, "variables");
	}

	/**
	 * Throws an IllegalArgumentException naming the controller method when the variable is absent,
	 * so call hasVariable first for optional ones. A query pair such as "x=" maps to an empty
	 * string, not to an absence.
	 */
	public String getVariable(final String name) {

		checkArgument(variables.containsKey(name), //
				"No variable: %s, for: %s", name, controllerMethod);

		return variables.get(name);
	}

	public boolean hasVariable(final String name) {

		return variables.containsKey(name);
	}
}
