/*
 * Base for service tests: it supplies the current time in UTC and declares getBeans, which
 * subclasses implement to build the objects under test from a given Clock.
 */
package net.telvito.commons3.core.tests;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.sql.SQLException;

import net.telvito.commons3.utils.Clock;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * AbstractServiceTest, to be subclassed by tests.
 */
public abstract class AbstractServiceTest<T> {

	protected static DateTime now() {

		return new DateTime().withZone(DateTimeZone.UTC);
	}

	protected abstract T getBeans(final Clock clock) throws Exception;

	protected void dumpDbTable( //
			final String dbTableName //
	) throws SQLException, IOException {

		Preconditions.checkNotNull(dbTableName, "dbTableName");
	}
}
