package com.fensavo.TravelHawaiiAppFree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Backward Nondeterministic DAWG Matching: bit-parallel search for a pattern of up to 64 characters */
public class BNDM {

	/** Returns the positions of every occurrence of pattern in text; empty when the pattern is longer than the machine word */
	public static List<Integer> findAll(String pattern, String text) {
		// The result lists every start index in text, overlapping ones too, in ascending order.
		List<Integer> result = new ArrayList<Integer>();
		int m = pattern.length();
		int n = text.length();
		// A pattern longer than 64 characters cannot keep one bit per position in a long, so it
		// finds nothing; an empty pattern finds nothing either.
		if (m == 0 || m > Long.SIZE) {
			return result;
		}
		// bit (m-1-i) of a character's mask is set where the character stands at index i of the pattern
		HashMap<Character, Long> masks = new HashMap<Character, Long>();
		for (int i = 0; i < m; i++) {
			char c = pattern.charAt(i);
			Long mask = masks.get(c);
			masks.put(c, (mask == null ? 0L : mask) | (1L << (m - 1 - i)));
		}
		long prefixBit = 1L << (m - 1);
		int j = 0;
		while (j <= n - m) {
			int i = m - 1;
			int last = m;
			// All bits set: every pattern position is still possible before the window is read
			// from its right end.
			long d = ~0L;
			while (d != 0) {
				Long mask = masks.get(text.charAt(j + i));
				d &= (mask == null ? 0L : mask);
				i--;
				if ((d & prefixBit) != 0) {
					if (i >= 0) {
						// the window's suffix read so far is a prefix of the pattern
						last = i + 1;
					} else {
						result.add(j);
						break;
					}
				}
				d <<= 1;
			}
			// Shift to the last prefix found; with none, skip the whole window of m characters.
			j += last;
		}
		return result;
	}
}
