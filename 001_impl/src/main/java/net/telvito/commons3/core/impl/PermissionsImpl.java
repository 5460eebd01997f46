/*
 * Checks whether a user may call the service method that is currently running, and throws
 * UnauthorizedException if not. assertAuthorized finds the required permission by walking the call
 * stack to the first class annotated with @Service. It then takes the annotation on that class's
 * interface method whose value() yields an EnumPermission, and caches each annotation's result in
 * a concurrent map. A permission marked as any-user lets everyone through. Otherwise the user's
 * role tree is searched: super roles recursively first, then the role's own permissions. A match
 * is a permission equal to the required one or a superadmin permission.
 */
package net.telvito.commons3.core.impl;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static com.google.common.collect.Maps.newConcurrentMap;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import javax.annotation.Nullable;

import net.telvito.commons3.api.EnumPermission;
import net.telvito.commons3.api.EnumRole;
import net.telvito.commons3.api.User;
import net.telvito.commons3.api.exception.UnauthorizedException;
import net.telvito.commons3.core.Permissions;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

@Component
public final class PermissionsImpl implements Permissions {

	@Autowired
	public PermissionsImpl() {
	}

	/**
	 * Carries the required permission for one authorization check. permissionMatches asks whether
	 * a single permission held by the role grants that requirement.
	 */
	static class CallContext {

		private final EnumPermission declaredPermissionType;
		private final String username;
		private final Object[] contextNameValuePairs;

		CallContext(final EnumPermission declaredPermissionType,
				final String username,
				final Object... contextNameValuePairs) {

			this.declaredPermissionType = checkNotNull(declaredPermissionType,
					"declaredPermissionType");
			this.username = checkNotNull(username, "username");
			this.contextNameValuePairs = checkNotNull(contextNameValuePairs,
					"contextNameValuePairs");
		}

		public boolean permissionMatches(final EnumPermission permission)
				throws UnauthorizedException {

			checkNotNull(permission, "permission");

			// A superadmin permission grants any requirement, so a role holding one passes every
			// check.
			if (permission.isSuperadminPermission()) {

				return true;
			}

			if (permission == declaredPermissionType) {

				return true;
			}

			return false;
		}
	}

	/**
	 * Depth-first search: each super role's whole subtree is searched before this role's own
	 * permissions, and the first hit returns true. For example, if the required permission sits
	 * only on a super role, the recursive call returns true before the loop below runs.
	 */
	static boolean matches(final EnumRole role, final CallContext callContext)
			throws UnauthorizedException {

		for (final EnumRole superRole : role.getSuperRoles()) {

			if (matches(superRole, callContext)) {

				return true;
			}
		}

		for (final EnumPermission permission : role.getPermissions()) {

			if (callContext.permissionMatches(permission)) {

				return true;
			}
		}

		return false;
	}

	@Override
	public void assertAuthorized(final String correlationId, final User user,
			final Object... contextNameValuePairs)
			throws UnauthorizedException {

		checkNotNull(correlationId, "correlationId");
		checkNotNull(user, "user");
		checkNotNull(contextNameValuePairs, "contextNameValuePairs");

		// Throws IllegalStateException if no caller frame is a @Service class or its method lacks
		// a permission annotation.
		final EnumPermission declaredPermissionType = getCurrentServiceMethodDeclaredPermissionType();

		if (declaredPermissionType.isAnyUserPermission()) {

			return;
		}

		final String username = user.getUsername();

		final CallContext callContext = new CallContext(declaredPermissionType,
				username, contextNameValuePairs);

		final EnumRole role = user.getRole();

		if (matches(role, callContext)) {

			return;
		}

		// The diagnostics list only the role's direct super roles and permissions, not those
		// reached through nested super roles.
		System.err.println("ERROR *** Could not find permissionType: "
				+ declaredPermissionType + " for username: "
				+ user.getUsername());

		for (final EnumRole superRole : role.getSuperRoles()) {

			System.err.println("    Found: " + user.getUsername() + "/"
					+ superRole);
		}

		for (final EnumPermission permission : role.getPermissions()) {

			System.err.println("    Found: " + user.getUsername() + "/"
					+ permission);
		}

		throw new UnauthorizedException(declaredPermissionType + " ("
				+ username + ")");
	}

	/**
	 * Walks the call stack up to the first {@link Service} class and reads the
	 * permission annotation declared on the matching interface method.
	 */
	private static EnumPermission getCurrentServiceMethodDeclaredPermissionType() {

		final StackTraceElement[] stackTrace = Thread.currentThread()
				.getStackTrace();

		// Frames run from innermost outward, so frames of classes without @Service, including this
		// one, are skipped. The first @Service frame alone decides the result.
		for (final StackTraceElement ste : stackTrace) {

			final String className = ste.getClassName();

			final Class<?> clazz;

			try {
				// Each frame's class is loaded by name before its annotations are checked; a class
				// that cannot be loaded aborts the lookup with a RuntimeException.
				clazz = Class.forName(className);
			} catch (final ClassNotFoundException e) {
				throw new RuntimeException(e);
			}

			if (clazz.getAnnotation(Service.class) == null) {
				continue;
			}

			final String methodName = ste.getMethodName();

			// Climbing superclasses also covers interfaces implemented by a parent class. Methods
			// match by name only, so among overloads the first one that carries a permission
			// annotation wins.
			for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {

				for (final Class<?> iface : c.getInterfaces()) {
					for (final Method method : iface.getMethods()) {

						if (methodName.contentEquals(method.getName())) {

							for (final Annotation annotation : method
									.getAnnotations()) {

								final EnumPermission permissionType = loadAnnotatedPermissionType(annotation);

								if (permissionType != null) {

									return permissionType;
								}
							}
						}
					}
				}
			}

			// Reached when the first @Service frame yields no permission; outer frames are never
			// tried.
			throw new IllegalStateException(
					"Cannot find @PermissionTypes annotation for: " + className
							+ "." + methodName + "()");
		}

		throw new IllegalStateException(
				"Cannot find @Service + @PermissionTypes annotations for current call.");
	}

	private static final class AnnotatedPermissionType {

		/**
		 * Marks annotations known to carry no permission, so that later lookups hit the cache
		 * instead of repeating reflection.
		 */
		private static final AnnotatedPermissionType NULL_INSTANCE = new AnnotatedPermissionType(
				null);

		/**
		 * Cache keyed by annotation instance; a concurrent map, since all calls share it, whatever
		 * their thread.
		 */
		private static final Map<Annotation, AnnotatedPermissionType> ANNOTATED_PERMISSION_TYPES = newConcurrentMap();

		@Nullable
		public final EnumPermission permissionType;

		private AnnotatedPermissionType(
				@Nullable final EnumPermission permissionType) {

			this.permissionType = permissionType;
		}

		@Nullable
		public static AnnotatedPermissionType getCached(
				final Annotation annotation) {

			// A null return means the annotation has not been seen yet. Annotations compare by
			// their member values, so equal annotations on different methods share one entry.
			return ANNOTATED_PERMISSION_TYPES.get(annotation);
		}

		@Nullable
		public static EnumPermission putNullPermissionTypeFor(
				final Annotation annotation) {

			ANNOTATED_PERMISSION_TYPES.put(annotation, NULL_INSTANCE);

			return NULL_INSTANCE.permissionType;
		}

		@Nullable
		public static EnumPermission putPermissionTypeFor(
				final Annotation annotation,
				@Nullable final EnumPermission permissionType) {

			final AnnotatedPermissionType annotated = new AnnotatedPermissionType(
					permissionType);

			ANNOTATED_PERMISSION_TYPES.put(annotation, annotated);

			return permissionType;
		}
	}

	@Nullable
	private static EnumPermission loadAnnotatedPermissionType(
			final Annotation annotation) {

		final AnnotatedPermissionType cached = AnnotatedPermissionType
				.getCached(annotation);

		if (cached != null) {

			// A cached NULL_INSTANCE returns null here, which tells the caller to try the method's
			// next annotation.
			return cached.permissionType;
		}

		final Method method;

		try {
			// An annotation type without a value() member is cached as carrying no permission.
			method = annotation.annotationType().getMethod("value");

		} catch (NoSuchMethodException e) {
			return AnnotatedPermissionType.putNullPermissionTypeFor(annotation);
		}

		final Class<?> returnType = method.getReturnType();

		if (returnType == null) {

			return AnnotatedPermissionType.putNullPermissionTypeFor(annotation);
		}

		if (EnumPermission.class.isAssignableFrom(returnType)) {

			final EnumPermission permissionType = extractPermissionTypeValueFrom(
					annotation, method);

			return AnnotatedPermissionType.putPermissionTypeFor(annotation,
					permissionType);

		} else if (EnumPermission[].class.isAssignableFrom(returnType)) {

			final EnumPermission[] permissionTypes = extractPermissionTypeValuesFrom(
					annotation, method);

			// An empty array is cached as carrying no permission.
			if (permissionTypes == null || permissionTypes.length == 0) {

				return AnnotatedPermissionType
						.putNullPermissionTypeFor(annotation);
			}

			// An array of two or more values throws before anything is cached, so the same failure
			// recurs on every call.
			checkState(permissionTypes.length == 1,
					"PermissionTypes.length should be 1, but was: %s",
					permissionTypes.length);

			return AnnotatedPermissionType.putPermissionTypeFor(annotation,
					permissionTypes[0]);

		} else {

			return AnnotatedPermissionType.putNullPermissionTypeFor(annotation);
		}
	}

	@Nullable
	private static EnumPermission extractPermissionTypeValueFrom(
			final Annotation annotation, final Method method) {

		final Object result;

		try {
			result = method.invoke(annotation);

		} catch (InvocationTargetException | IllegalAccessException e) {

			// A failed reflective read yields null, which the caller caches, so the read is not
			// retried.
			return null;
		}

		return (EnumPermission) result;
	}

	@Nullable
	private static EnumPermission[] extractPermissionTypeValuesFrom(
			final Annotation annotation, final Method method) {

		final Object result;

		try {
			result = method.invoke(annotation);

		} catch (InvocationTargetException | IllegalAccessException e) {

			return null;
		}

		return (EnumPermission[]) result;
	}
}
