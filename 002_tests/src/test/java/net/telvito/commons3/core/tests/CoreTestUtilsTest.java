/*
 * Checks the CoreTestUtils helpers on small fixtures. Items holding a label and an owner are
 * checked for order under an enum sort key and under "property direction" strings. A counting
 * supplier is retried until it answers. A new correlation id must show up in the logging context,
 * and now() must be in UTC. getBeans returns null because the test needs no beans.
 */
package net.telvito.commons3.core.tests;

import static net.telvito.commons3.core.tests.CoreTestUtils.assertAreSorted;
import static net.telvito.commons3.core.tests.CoreTestUtils.newCorrelationId;
import static net.telvito.commons3.core.tests.CoreTestUtils.retryUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import javax.annotation.Nullable;

import net.telvito.commons3.api.Entities;
import net.telvito.commons3.api.EntitiesQuery;
import net.telvito.commons3.api.Entity;
import net.telvito.commons3.databeans.DataBeans;
import net.telvito.commons3.utils.Clock;

import org.apache.logging.log4j.ThreadContext;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.Test;

public class CoreTestUtilsTest extends AbstractServiceTest<Void> {

	public interface Owner {

		String getName();

		Owner setName(String name);
	}

	public interface Item extends Entity {

		@Nullable
		String getLabel();

		Item setLabel(@Nullable String label);

		Owner getOwner();

		Item setOwner(Owner owner);
	}

	public interface Items extends Entities<Item> {

		@Override
		Item[] getResults();

		Items setResults(Item[] results);
	}

	/**
	 * The enum constant form of a sort key: the owner's name, descending.
	 */
	enum SortBy implements EntitiesQuery.EnumSortBy {
		SORT_BY_OWNER_NAME_DESC
	}

	private static Item item(@Nullable final String label, final String ownerName) {

		return DataBeans.instantiate(Item.class).setLabel(label) //
				.setOwner(DataBeans.instantiate(Owner.class).setName(ownerName));
	}

	private static Items items(final Item... results) {

		return DataBeans.instantiate(Items.class).setResults(results);
	}

	@Override
	protected Void getBeans(final Clock clock) {

		return null;
	}

	@Test
	public void testAssertAreSorted() {

		// "c", "B", "a" is accepted as descending, although 'B' sorts before 'a' in plain String
		// order, so the names are expected to be compared without regard to case.
		assertAreSorted(SortBy.SORT_BY_OWNER_NAME_DESC, items(item("a", "c"), item("b", "B"), item("c", "a")));
		// The double space, mixed case and trailing nulls are accepted: ascending puts nulls last.
		assertAreSorted("label  ASC", items(item("a", "x"), item("B", "x"), item(null, "x"), item(null, "x")));
		// Descending puts nulls first.
		assertAreSorted("label DESC", items(item(null, "x"), item("b", "x"), item("A", "x")));

		// A bare property name is taken as ascending, so "b" before "a" fails.
		assertThrows(AssertionError.class, () -> assertAreSorted("label", items(item("b", "x"), item("a", "x"))));
		// Ascending rejects a null ahead of a value.
		assertThrows(AssertionError.class, () -> assertAreSorted("label", items(item(null, "x"), item("a", "x"))));
		// Descending rejects a null after a value.
		assertThrows(AssertionError.class, () -> assertAreSorted("label DESC", items(item("b", "x"), item(null, "x"))));
		assertThrows(AssertionError.class, () -> assertAreSorted(SortBy.SORT_BY_OWNER_NAME_DESC, //
				items(item("a", "a"), item("b", "b"))));
	}

	@Test
	public void testRetryUntil() throws Exception {

		// A one-element array, because a lambda can only capture effectively final locals but may
		// change an array's contents.
		final int[] calls = { 0 };

		// The supplier answers null on calls 1 and 2 and "done" on call 3. retryUntil is expected
		// to keep calling until it gets a non-null result and return it, after exactly three
		// calls.
		assertEquals("done", retryUntil(1000, 10, () -> ++calls[0] < 3 ? null : "done"));
		assertEquals(3, calls[0]);
		// A supplier that never answers is expected to end in a RuntimeException.
		assertThrows(RuntimeException.class, () -> retryUntil(50, 10, () -> null));
	}

	@Test
	public void testNewCorrelationIdIsLogged() {

		// Expects the new id under the same "correlationId" key that LogFactory.setCorrelationId
		// uses.
		assertEquals(newCorrelationId(), ThreadContext.get("correlationId"));
	}

	@Test
	public void testNowIsUtc() {

		// The zone is expected to be UTC, as ClockImpl produces.
		assertEquals(DateTimeZone.UTC, now().getZone());
	}
}
