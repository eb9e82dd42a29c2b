/*
 * Checks that HandledNameComparator treats two volumes whose names differ only in letter case as
 * distinct but consistently ordered.
 */
package com.emc.ecs.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import com.emc.ecs.api.model.Handled;
import com.emc.ecs.api.model.gen.Volume;

public class HandledNameComparatorTest {

	@Test
	public void namesThatDifferOnlyInCaseKeepBothEntriesInOneOrder() {
		Volume upper = new Volume().setId(1L).setName("Vol1");
		Volume lower = new Volume().setId(2L).setName("vol1");
		HandledNameComparator comparator = new HandledNameComparator();

		// The signs must be opposite in both directions, or sorting the pair would depend on which
		// one was added first.
		assertEquals(-Integer.signum(comparator.compare(lower, upper)), Integer.signum(comparator.compare(upper, lower)));
		// the navigation and filter trees sort their children in such a set
		TreeSet<Handled> set = new TreeSet<Handled>(comparator);
		set.addAll(Arrays.asList(upper, lower, upper));
		// A TreeSet drops an element when compare returns 0. Two entries prove the case-only names
		// never compare equal, while the repeated upper is dropped.
		assertEquals(2, set.size());
		assertTrue(set.contains(lower));
	}
}
