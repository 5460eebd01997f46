package net.telvito.commons3.api;

/**
 * A permission an application's service methods declare; its permission enum implements this.
 */
public interface EnumPermission {

	/**
	 * A superadmin permission grants every service method.
	 */
	boolean isSuperadminPermission();

	/**
	 * A method declaring an any-user permission is open to every authenticated user.
	 */
	boolean isAnyUserPermission();
}
