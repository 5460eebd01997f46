package net.telvito.commons3.api;

/**
 * A user's role: the permissions it grants, plus those of its super roles.
 */
public interface EnumRole {

	/**
	 * Roles whose permissions this role also grants; may be empty.
	 */
	EnumRole[] getSuperRoles();

	EnumPermission[] getPermissions();
}
