package net.telvito.commons3.api;

/**
 * A query for entities.
 */
public interface EntitiesQuery {

	/**
	 * Implemented by enums whose constants are named SORT_BY_..., optionally ending with _DESC.
	 */
	interface EnumSortBy {

		/**
		 * The constant's name, e.g. SORT_BY_OWNER_NAME_DESC: owner name, descending.
		 */
		String name();
	}
}
