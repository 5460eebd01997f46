/*
 * Runs API test steps against Spring controllers in process instead of over HTTP. execute finds
 * the registered controller method whose @RequestMapping answers the step's HTTP method and path.
 * It then builds the controller and every argument through instantiate, invokes the method, and
 * turns the outcome into a status code and body. instantiate looks first in the map filled by
 * inject, then falls back to built-in defaults, path or request variables, Mockito mocks, or a
 * request-body mock stubbed from the step's data. For an injected object to be used, inject must
 * be called before the step runs.
 */
package net.telvito.commons3.core.tests;

import static com.google.common.base.Preconditions.checkNotNull;
import static net.telvito.commons3.core.tests.CoreTestUtils.extractGetter;
import static net.telvito.commons3.core.tests.CoreTestUtils.invoke;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.google.common.collect.ClassToInstanceMap;
import com.google.common.collect.MutableClassToInstanceMap;
import com.google.common.collect.Sets;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.telvito.commons3.api.User;
import net.telvito.commons3.api.exception.ServiceException;
import net.telvito.commons3.api.tests.AbstractApiTest;
import net.telvito.commons3.api.tests.ControllerContext;
import net.telvito.commons3.api.tests.ControllerContextUtils;
import net.telvito.commons3.api.tests.TestsSpec;
import net.telvito.commons3.client.SessionPropagator;
import net.telvito.commons3.core.CorrelationService;
import net.telvito.commons3.utils.Clock;
import net.telvito.commons3.utils.ClockImpl;
import net.telvito.commons3.web.AbstractController;

import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

public abstract class AbstractServiceApiTest<T> extends AbstractApiTest {

	/**
	 * Objects registered by inject, keyed by the exact declared parameter class. instantiate
	 * checks this map before any built-in default, so an entry here overrides, for example, the
	 * ClockImpl a Clock parameter would otherwise get.
	 */
	private final ClassToInstanceMap<Object> implementations //
			= MutableClassToInstanceMap.create();

	/**
	 * Controllers are searched in the order given to the constructor; the first one that matches a
	 * step handles it.
	 */
	private final List<Class<? extends AbstractController>> controllerClasses //
			= new ArrayList<Class<? extends AbstractController>>();

	@SafeVarargs
	protected AbstractServiceApiTest(final TestsSpec.TestSpec spec, //
			@Nullable final String superadminAuthorization, //
			final Class<? extends AbstractController>... controllerClasses) {

		super(spec, superadminAuthorization);

		for (final Class<? extends AbstractController> controllerClass : controllerClasses) {
			this.controllerClasses.add(controllerClass);
		}
	}

	protected abstract T getBeans(final Clock clock) throws Exception;

	/**
	 * Registers serviceImpl for parameters declared exactly as serviceClass; a later call with the
	 * same class replaces the earlier one. Neither argument may be null.
	 */
	protected final <U> void inject( //
			final Class<U> serviceClass, //
			final U serviceImpl) {

		checkNotNull(serviceClass, "serviceClass");
		checkNotNull(serviceImpl, "serviceImpl");

		implementations.put(serviceClass, serviceImpl);
	}

	/**
	 * Returns 404 with no body when no controller matches. Otherwise it returns 200 with the
	 * method's return value, or the code of a thrown ServiceException with a null body, or the
	 * status and body of a returned ResponseEntity. Any other exception from the controller
	 * propagates out of the step.
	 */
	@Override
	protected final StepExecutionResult execute( //
			final int stepIndex, //
			final StepExecution step) throws Exception {

		final ControllerContext context = //
				extractControllerContext(step.getHttpMethod(), step.getPath());

		// -1 means no status has been decided yet, so the controller is invoked below only if
		// argument building did not already set one.
		int statusCode = -1;
		Object result = null;

		if (context == null) {

			statusCode = 404;
			result = null;

		} else {

			final Class<? extends AbstractController> controllerClass = context.controllerClass;
			final Method controllerMethod = context.controllerMethod;

			// A new controller is built for every step, so no controller state carries over
			// between steps. Constructor parameters are passed no annotations and so resolve by
			// type alone.
			final Constructor<?> constructor = extractConstructor(controllerClass);

			final Class<?>[] constructorParameterTypes = constructor.getParameterTypes();

			final Object[] constructorArgs = new Object[constructorParameterTypes.length];

			for (int i = 0; i < constructorArgs.length; ++i) {

				constructorArgs[i] = instantiate(context, step, constructorParameterTypes[i]);
			}

			final Object controller = constructor.newInstance(constructorArgs);

			final Class<?>[] parameterTypes = controllerMethod.getParameterTypes();

			final Object[] args = new Object[parameterTypes.length];

			try {
				for (int i = 0; i < args.length; ++i) {

					// The parameter annotations let instantiate tell path variables, request
					// parameters and request bodies apart.
					args[i] = instantiate(context, step, parameterTypes[i], //
							controllerMethod.getParameterAnnotations()[i]);
				}
			} catch (final MalformedDataBeanException e) {

				// A request body missing required values ends the step with the exception's code,
				// which is 400 for MalformedDataBeanException, and the controller method is never
				// called.
				statusCode = e.getHttpErrorCode();
				result = null;
			}

			try {
				if (statusCode == -1) {
					result = controllerMethod.invoke(controller, args);
					statusCode = 200;
				}
			} catch (final InvocationTargetException e) {

				// Only a ServiceException cause becomes a status code; anything else is rethrown
				// still wrapped in InvocationTargetException.
				if (!(e.getTargetException() instanceof ServiceException)) {
					throw e;
				}

				final ServiceException serviceException = (ServiceException) e.getTargetException();

				statusCode = serviceException.getHttpErrorCode();
			}

			// A ResponseEntity replaces the 200 set above with its own status and is unwrapped to
			// its body.
			if ((result != null) && (result instanceof ResponseEntity<?>)) {
				final ResponseEntity<?> responseEntity = (ResponseEntity<?>) result;
				statusCode = responseEntity.getStatusCodeValue();
				result = responseEntity.getBody();
			}
		}

		return new StepExecutionResult( //
				statusCode, result);
	}

	@Nullable
	private ControllerContext extractControllerContext( //
			final TestsSpec.HttpMethod httpMethod, //
			final String path) {

		// Methods without @RequestMapping, or whose mapping does not answer the HTTP method, are
		// skipped before any path matching is tried.
		for (final Class<? extends AbstractController> controllerClass : controllerClasses) {

			for (final Method method : controllerClass.getMethods()) {

				final RequestMapping requestMapping = method.getAnnotation( //
						RequestMapping.class);
				if (requestMapping == null) {
					continue;
				}

				// Only the first HTTP method declared in each @RequestMapping is compared; one that
				// declares none answers every HTTP method.
				if (!ControllerContextUtils.answers(requestMapping, httpMethod)) {
					continue;
				}

				// The first non-null match wins; a null return makes execute report 404.
				final ControllerContext context = ControllerContextUtils.extractControllerContext( //
						httpMethod, path, controllerClass);

				if (context != null) {
					return context;
				}
			}
		}

		return null;
	}

	/**
	 * Returns the first public constructor reflection reports; a controller with no public
	 * constructor fails with IllegalStateException.
	 */
	private static Constructor<?> extractConstructor( //
			final Class<? extends AbstractController> controllerClass) {

		for (final Constructor<?> constructor : controllerClass.getConstructors()) {

			return constructor;
		}

		throw new IllegalStateException();
	}

	@Nullable
	private static <T> T extractAnnotation( //
			final Annotation[] annotations, //
			final Class<T> annotationClass) {

		for (final Annotation annotation : annotations) {
			if (annotationClass.isInstance(annotation)) {
				return annotationClass.cast(annotation);
			}
		}

		return null;
	}

	private Object instantiate( //
			final ControllerContext context, //
			final StepExecution step, //
			final Class<?> type, //
			final Annotation... annotations //
	) throws MalformedDataBeanException {

		checkNotNull(context, "context");
		checkNotNull(type, "type");

		final PathVariable pathVariable = //
				extractAnnotation(annotations, PathVariable.class);

		final RequestParam requestParam = //
				extractAnnotation(annotations, RequestParam.class);

		final RequestBody requestBody = //
				extractAnnotation(annotations, RequestBody.class);

		if (implementations.containsKey(type)) {

			return implementations.get(type);

		} else if (CorrelationService.class.equals(type)) {

			// Each CorrelationService argument is a new object. It ignores both inputs and returns
			// a fresh 20-character alphanumeric id on every call; purging throws.
			return new CorrelationService() {

				@Override
				public String getCorrelationId( //
						@Nullable final String correlationIdParam, //
						@Nullable final String correlationIdHeader //
				) throws ServiceException {

					return RandomStringUtils.randomAlphanumeric(20);
				}

				@Override
				public void purgeOlderThanSec( //
						final String correlationId, //
						final User user, //
						final int seconds //
				) throws ServiceException {

					throw new NotImplementedException("");
				}
			};

		} else if (SessionPropagator.class.equals(type)) {

			return new SessionPropagator();

		} else if (Clock.class.equals(type)) {

			return new ClockImpl();

		} else if (String.class.equals(type)) {

			if (pathVariable != null) {
				return context.getVariable(pathVariable.name());
			}

			if (requestParam != null) {
				// An optional @RequestParam that is absent from the context yields null without a
				// lookup; a required one is always looked up, and a @PathVariable is always
				// checked first.
				if (requestParam.required() || context.hasVariable(requestParam.name())) {
					return context.getVariable(requestParam.name());
				}
			}

			return null;

		} else if (Integer.class.equals(type)) {

			return null;

		} else if (HttpServletRequest.class.equals(type)) {

			final HttpServletRequest request //
					= mock(HttpServletRequest.class);

			// The Authorization header returns the base class's superadmin authorization only when
			// the spec defines authentication. Otherwise the mock gives Mockito's default, null.
			if (spec.getAuthentication() != null) {
				when(request.getHeader("Authorization")).thenReturn(superadminAuthorization);
			}

			return request;

		} else if (HttpServletResponse.class.equals(type)) {

			return mock(HttpServletResponse.class);

		} else if (requestBody != null) {

			// The body is a Mockito mock whose getters are stubbed from the step's data. Every
			// public no-arg, non-@Nullable method other than getClass, hashCode and toString must
			// receive a value.
			final Object dataBean = mock(type);

			final Set<String> nonNullableGetterNames = Sets.newHashSet();

			for (final Method method : type.getMethods()) {

				if (method.getParameterCount() != 0) {
					continue;
				}

				if (method.getReturnType() == null) {
					continue;
				}

				if (method.getAnnotation(Nullable.class) != null) {
					continue;
				}

				final String methodName = method.getName();

				// getClass()
				if ("getClass".contentEquals(methodName)) {
					continue;
				}

				// hashCode()
				if ("hashCode".contentEquals(methodName)) {
					continue;
				}

				// toString()
				if ("toString".contentEquals(methodName)) {
					continue;
				}

				nonNullableGetterNames.add(methodName);
			}

			// Each data entry marks its getter as supplied and stubs it with the value converted
			// by cast. A primitive return type is widened first, so an int getter given "42"
			// returns Integer 42.
			for (final TestsSpec.Data data : step.getData()) {

				final Method getter = extractGetter( //
						type, data.getName());

				nonNullableGetterNames.remove(getter.getName());

				@SuppressWarnings("unchecked")
				Class<Object> propertyType = //
						(Class<Object>) getter.getReturnType();

				if (propertyType.isPrimitive()) {
					propertyType = (Class<Object>) ClassUtils.primitiveToWrapper(propertyType);
				}

				when(invoke(getter, dataBean)).thenReturn( //
						cast(propertyType, data.getValue()));
			}

			// Example: a bean with getName and getAge, given only name data, throws here listing
			// getAge.
			if (!nonNullableGetterNames.isEmpty()) {

				throw new MalformedDataBeanException(""//
						+ "There are non-nullable getters "
						+ "that were not invoked: " + StringUtils.join( //
								nonNullableGetterNames, ", "));
			}

			return dataBean;

		} else if (ApplicationContext.class.equals(type)) {

			return mock(type);

		} else if (type.isInterface()) {

			return mock(type);

		}

		throw new NotImplementedException("type: " + type.getName());
	}

	/**
	 * String and String[] values are cast, and Integer, Long and Boolean are parsed from toString.
	 * For Boolean, any text other than "true" in any case gives false. Enums need a constant's
	 * exact name, so "active" does not find ACTIVE and throws IllegalArgumentException. Any other
	 * type throws NotImplementedException.
	 */
	private static <T> T cast( //
			final Class<T> propertyType, //
			final Object propertyValue) {

		if (String.class.equals(propertyType)) {
			return propertyType.cast(propertyValue);
		} else if (Integer.class.equals(propertyType)) {
			return propertyType.cast(Integer.valueOf(propertyValue.toString()));
		} else if (Long.class.equals(propertyType)) {
			return propertyType.cast(Long.valueOf(propertyValue.toString()));
		} else if (Boolean.class.equals(propertyType)) {
			return propertyType.cast(Boolean.valueOf(propertyValue.toString()));
		} else if (propertyType.isEnum()) {
			for (final T enumConstant : propertyType.getEnumConstants()) {
				if (((Enum<?>) enumConstant).name().contentEquals(propertyValue.toString())) {
					return enumConstant;
				}
			}
			throw new IllegalArgumentException("propertyValue: " + propertyValue //
					+ ", for enum class: " + propertyType.getName());
		} else if (String[].class.equals(propertyType)) {
			return propertyType.cast(propertyValue);
		}

		throw new NotImplementedException("propertyType: " + propertyType);
	}
}
