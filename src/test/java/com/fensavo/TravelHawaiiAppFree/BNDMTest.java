/*
 * Checks BNDM.findAll against a plain indexOf scan, covering overlapping matches, patterns that
 * are prefixes of others, and the 64-character limit of the bit-parallel word.
 */
package com.fensavo.TravelHawaiiAppFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class BNDMTest {

	/**
	 * Restarting one position past each hit also finds overlapping occurrences, for example "aa"
	 * in "aaaa" at 0, 1 and 2.
	 */
	static List<Integer> indexOfAll(String pattern, String text) {
		List<Integer> found = new ArrayList<Integer>();
		for (int i = text.indexOf(pattern); i >= 0; i = text.indexOf(pattern, i + 1)) {
			found.add(i);
		}
		return found;
	}

	@Test
	public void findsEveryOccurrenceAsIndexOfDoes() {
		String page = "<a name=\"n1\"></a><h4>Oahu</h4><a name=\"n11\"></a> aaaa abab ababab";
		for (String pattern : Arrays.asList("<a name=\"n1\"", "<a name=\"n11\"", "aa", "abab", "b", "ab ab", "</h4>", "missing")) {
			assertEquals(pattern, indexOfAll(pattern, page), BNDM.findAll(pattern, page));
		}
		// A 64-character pattern uses the top bit of the long; here it matches at 0 and again at
		// 65, after the single y.
		assertEquals(Arrays.asList(0, 65), BNDM.findAll("x".repeat(64), "x".repeat(64) + "y" + "x".repeat(64)));
	}

	@Test
	public void patternLongerThanTheWordOrTextFindsNothing() {
		assertTrue(BNDM.findAll("x".repeat(65), "x".repeat(200)).isEmpty());
		assertTrue(BNDM.findAll("Oahu beaches", "Oahu").isEmpty());
	}
}
