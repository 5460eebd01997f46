/*
 * Checks ComparatorUtils: entity comparators over created-at, updated-at and revision in both
 * directions, and the nullable and plain compare helpers, including null placement and String case
 * order.
 */
package net.telvito.commons3.dao.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import net.telvito.commons3.dao.EntityDto;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

public class ComparatorUtilsTest {

	/**
	 * The record's component names match EntityDto's getters, so the generated accessors implement
	 * the interface.
	 */
	record Dto(DateTime getCreatedAt, DateTime getUpdatedAt, int getRevision) implements EntityDto {
	}

	private static final DateTime T0 = new DateTime(2026, 1, 1, 12, 0);

	@Test
	public void testEntityComparators() {

		// The fixtures disagree on every key. a is created first, updated last and has revision 3.
		// b is in the middle on both dates and has revision 1. c is created last, updated first
		// and has revision 2. Each sort therefore yields a distinct order: created a, b, c,
		// updated c, b, a, and revision b, c, a.
		final Dto a = new Dto(T0, T0.plusDays(2), 3);
		final Dto b = new Dto(T0.plusDays(1), T0.plusDays(1), 1);
		final Dto c = new Dto(T0.plusDays(2), T0, 2);

		final List<EntityDto> list = new ArrayList<EntityDto>(List.of(b, c, a));

		list.sort(ComparatorUtils.getComparator_CREATED_AT());
		assertEquals(List.of(a, b, c), list);
		list.sort(ComparatorUtils.getComparator_CREATED_AT_DESC());
		assertEquals(List.of(c, b, a), list);
		list.sort(ComparatorUtils.getComparator_UPDATED_AT());
		assertEquals(List.of(c, b, a), list);
		list.sort(ComparatorUtils.getComparator_UPDATED_AT_DESC());
		assertEquals(List.of(a, b, c), list);
		list.sort(ComparatorUtils.getComparator_REVISION());
		assertEquals(List.of(b, c, a), list);
		list.sort(ComparatorUtils.getComparator_REVISION_DESC());
		assertEquals(List.of(a, c, b), list);
	}

	@Test
	public void testNullableComparesSortNullsLastThenReversed() {

		// As CoreTestUtils.assertAreSorted checks: nulls last ascending, first descending.
		assertEquals(1, ComparatorUtils.compareNullable_ASC((String) null, "a"));
		assertEquals(-1, ComparatorUtils.compareNullable_DESC((String) null, "a"));
		assertEquals(-1, ComparatorUtils.compareNullable_ASC("a", (String) null));
		assertEquals(1, ComparatorUtils.compareNullable_DESC("a", (String) null));
		// Two nulls compare equal.
		assertEquals(0, ComparatorUtils.compareNullable_ASC((Integer) null, null));
		// compareNullable_ASC puts "B" before "a", as String.compareTo does ('B' is 66, 'a' is
		// 97), while compare_ASC is expected to put "B" after "a".
		assertEquals(true, ComparatorUtils.compareNullable_ASC("B", "a") < 0);
		// Descending inverts the sign: 1 sorts after 2.
		assertEquals(true, ComparatorUtils.compareNullable_DESC(1, 2) > 0);
		assertEquals(true, ComparatorUtils.compareNullable_DESC(T0, T0.plusDays(1)) > 0);
		assertEquals(true, ComparatorUtils.compare_ASC("B", "a") > 0);
	}
}
