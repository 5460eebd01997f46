package net.telvito.commons3.api;

/**
 * A list of entities, as a query returns them.
 */
public interface Entities<T extends Entity> {

	/**
	 * The entities found; tests check their order against the query's sort.
	 */
	T[] getResults();
}
