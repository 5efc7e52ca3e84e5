/*
 * Checks /playtime for one's own and another player's time under their permissions, the console
 * refusal and how secondeToHr formats seconds.
 */
package com.cynotor.PlayTimeV2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PlaytimeCommandTest extends ServerTest {

	@Test
	void playtimeShowsOwnAndOtherTimeWithTheirPermissions() throws Exception {
		start();
		type("join Alice", "join Bob");
		sql("UPDATE playtime SET Playtime = 65 WHERE Username = 'Alice'");

		type("chat Alice /playtime");
		assertEquals("[Alice] Alice,you ave play 1H:5m.", lastLine());
		type("chat Bob /playtime Alice");
		assertEquals("[Bob] You don't ave permission to do this", lastLine());
		// Typed as /PlayTime, the command still answers, so case in its name does not matter here.
		type("perm Bob playtime.see.other true", "chat Bob /PlayTime Alice");
		assertEquals("[Bob] Alice ave played 1H:5m.", lastLine());
		type("chat Bob /playtime Nobody");
		assertEquals("[Bob] This player doesn't exist", lastLine());
		type("perm Alice playtime.see false", "chat Alice /playtime");
		assertEquals("[Alice] You don't ave permission to do this", lastLine());
		type("playtime");
		assertEquals("[PlayTimeV2] No use this commande in the console", lastLine());
	}

	@Test
	void secondeToHrWritesDaysHoursMinutesOrLessThanOneMinute() throws Exception {
		start();
		// 93900 seconds are 86400 + 7200 + 300, one day, two hours and five minutes; under 60
		// seconds gives the words instead.
		assertEquals("1d2H:5m", plugin().secondeToHr(93900));
		assertEquals("5m", plugin().secondeToHr(300));
		assertEquals("less than one minute", plugin().secondeToHr(59));
	}
}
