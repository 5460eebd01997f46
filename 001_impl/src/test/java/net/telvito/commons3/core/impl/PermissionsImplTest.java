/*
 * Tests PermissionsImpl against a small permission model: a permission enum with a superadmin and
 * an any-user constant, a role enum with super roles, and a runtime annotation listing the
 * permissions each DocumentService method allows. Each service method only calls assertAuthorized,
 * so the outcome depends on the annotation on the interface method being called and on the
 * caller's role. The tests expect a grant through a direct permission, a super role, the
 * superadmin permission or the any-user permission. They expect a 401 UnauthorizedException for a
 * role without the permission, and an IllegalStateException for a method with no annotation, even
 * for a superadmin.
 */
package net.telvito.commons3.core.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import net.telvito.commons3.api.EnumPermission;
import net.telvito.commons3.api.EnumRole;
import net.telvito.commons3.api.User;
import net.telvito.commons3.api.exception.UnauthorizedException;
import net.telvito.commons3.core.Permissions;

import org.junit.jupiter.api.Test;
import org.springframework.stereotype.Service;

public class PermissionsImplTest {

	public enum Permission implements EnumPermission {

		READ, WRITE, ALL, ANY_USER;

		@Override
		public boolean isSuperadminPermission() {

			return this == ALL;
		}

		@Override
		public boolean isAnyUserPermission() {

			return this == ANY_USER;
		}
	}

	public enum Role implements EnumRole {

		READER(new Role[0], Permission.READ), //
		/**
		 * EDITOR holds only WRITE itself and gets READ through its super role READER. READER must
		 * be declared above it, because an enum constant's arguments may not name a later
		 * constant.
		 */
		EDITOR(new Role[] { READER }, Permission.WRITE), //
		SUPERADMIN(new Role[0], Permission.ALL), //
		/**
		 * GUEST passes an empty varargs array, so it has no permissions and only reaches methods
		 * allowed to any user.
		 */
		GUEST(new Role[0]);

		private final EnumRole[] superRoles;
		private final EnumPermission[] permissions;

		Role(final EnumRole[] superRoles, final EnumPermission... permissions) {

			this.superRoles = superRoles;
			this.permissions = permissions;
		}

		@Override
		public EnumRole[] getSuperRoles() {

			return superRoles;
		}

		@Override
		public EnumPermission[] getPermissions() {

			return permissions;
		}
	}

	/**
	 * Runtime retention lets reflection read the annotation; with the default retention,
	 * getAnnotation would return null for every method.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	public @interface Allowed {

		Permission[] value();
	}

	public interface DocumentService {

		@Allowed(Permission.READ)
		void read(User user) throws UnauthorizedException;

		@Allowed(Permission.ANY_USER)
		void ping(User user) throws UnauthorizedException;

		void undeclared(User user) throws UnauthorizedException;
	}

	@Service
	public static class DocumentServiceImpl implements DocumentService {

		private final Permissions permissions = new PermissionsImpl();

		@Override
		public void read(final User user) throws UnauthorizedException {

			// Passes a fixed correlation id and no context name-value pairs.
			permissions.assertAuthorized("C-1", user);
		}

		@Override
		public void ping(final User user) throws UnauthorizedException {

			permissions.assertAuthorized("C-1", user);
		}

		@Override
		public void undeclared(final User user) throws UnauthorizedException {

			permissions.assertAuthorized("C-1", user);
		}
	}

	/**
	 * The username is the role's name in lower case, for example "reader".
	 */
	private static User user(final Role role) {

		return new User() {

			@Override
			public String getUsername() {

				return role.name().toLowerCase();
			}

			@Override
			public EnumRole getRole() {

				return role;
			}
		};
	}

	private final DocumentService service = new DocumentServiceImpl();

	@Test
	public void testGranted() throws Exception {

		service.read(user(Role.READER));
		service.read(user(Role.EDITOR));
		service.read(user(Role.SUPERADMIN));
		// GUEST has no permissions, yet ping succeeds because it is allowed to ANY_USER.
		service.ping(user(Role.GUEST));
	}

	@Test
	public void testRefused() {

		final UnauthorizedException e = assertThrows(UnauthorizedException.class, () -> service.read(user(Role.GUEST)));

		assertEquals(401, e.getHttpErrorCode());
		// undeclared has no @Allowed, so even SUPERADMIN is expected to get an
		// IllegalStateException rather than an UnauthorizedException.
		assertThrows(IllegalStateException.class, () -> service.undeclared(user(Role.SUPERADMIN)));
	}
}
