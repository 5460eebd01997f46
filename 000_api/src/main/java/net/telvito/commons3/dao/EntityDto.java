package net.telvito.commons3.dao;

import org.joda.time.DateTime;

/**
 * A stored entity, with its timestamps and revision.
 */
public interface EntityDto {

	DateTime getCreatedAt();

	DateTime getUpdatedAt();

	/**
	 * ComparatorUtils sorts by this, and by both timestamps, either way.
	 */
	int getRevision();
}
