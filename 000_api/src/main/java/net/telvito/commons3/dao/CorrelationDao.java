/*
 * Stores the correlation ids that were handed out: one call adds an id, declaring a
 * DuplicateEntityException for an id already stored, one checks an id, and one purges ids by age
 * in seconds.
 */
package net.telvito.commons3.dao;

import java.io.IOException;
import java.sql.SQLException;

import net.telvito.commons3.dao.exception.DuplicateEntityException;

/**
 * Stores the correlation ids handed out.
 */
public interface CorrelationDao {

	boolean isCorrelationIdValid(String correlationId);

	void addCorrelationId(String correlationId) throws SQLException, IOException, DuplicateEntityException;

	void purgeOlderThanSec(int seconds) throws SQLException, IOException;
}
