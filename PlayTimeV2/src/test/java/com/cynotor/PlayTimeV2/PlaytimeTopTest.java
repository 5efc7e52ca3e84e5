/*
 * Checks /playtimetop ranking by stored minutes, its default and chosen size, the rejection of bad
 * arguments and its permission.
 */
package com.cynotor.PlayTimeV2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class PlaytimeTopTest extends ServerTest {

	/**
	 * The last count console lines, in order; needs at least count lines to exist.
	 */
	List<String> lastLines(int count) {
		List<String> lines = lines();
		return lines.subList(lines.size() - count, lines.size());
	}

	@Test
	void playtimetopListsTheMostTimeFirst() throws Exception {
		start();
		for (int i = 1; i <= 12; i++) {
			// Twelve players P1 to P12 get 10 to 120 minutes, so the top ten runs from P12 down to
			// P3 and the joined player with 0 stays out.
			sql("INSERT INTO playtime (Username, Playtime) VALUES (?, ?)", "P" + i, i * 10);
		}
		type("join Alice", "chat Alice /playtimetop");
		List<String> top = lastLines(11);
		assertEquals("[Alice] top 10 result.", top.get(0));
		assertEquals("[Alice] P12 ave played 2H:.", top.get(1));
		assertEquals("[Alice] P11 ave played 1H:50m.", top.get(2));
		assertEquals("[Alice] P3 ave played 30m.", top.get(10));

		type("chat Alice /playtimetop 5");
		assertEquals(List.of("[Alice] top 5 result.", "[Alice] P12 ave played 2H:.", "[Alice] P11 ave played 1H:50m.",
				"[Alice] P10 ave played 1H:40m.", "[Alice] P9 ave played 1H:30m.", "[Alice] P8 ave played 1H:20m."),
				lastLines(6));
		// A non-number and 99 are refused with different messages.
		type("chat Alice /playtimetop x");
		assertEquals("[Alice] You don't use command correctly", lastLine());
		type("chat Alice /playtimetop 99");
		assertEquals("[Alice] This number not allowed", lastLine());
		type("perm Alice playtime.see.top false", "chat Alice /playtimetop");
		assertEquals("[Alice] You don't ave permission to do this", lastLine());
	}
}
