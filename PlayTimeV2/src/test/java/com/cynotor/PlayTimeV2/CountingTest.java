package com.cynotor.PlayTimeV2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class CountingTest extends ServerTest {

	// Waits the real minute that SetTimeTask measures; AfkTask checks every 20 seconds
	@Test
	void aMinuteCountsForPlayersWhoAreCountedAndNotAfk() throws Exception {
		start("AfkTime: 20");
		type("join Alice", "join Bob", "join Carol", "join Dave", "death Alice",
				"perm Carol playtime.afk.exempt true", "perm Dave playtime.count false");
		// Alice moves every 2 seconds, so the 20-second AFK check never flags her. Bob stands
		// still and goes AFK. The loop waits up to about 90 seconds for Alice's first minute.
		for (int i = 1; i <= 45 && row("Alice").get(0).equals(0); i++) {
			type("move Alice " + i + " 0 0");
			Thread.sleep(2000);
		}
		// a line is carried out once the tick that counted Alice has ended
		type("playtime");
		// Rows read as Playtime, PlaytimeDeath, LastDeath. Alice's death time was set by the death
		// before the counting.
		long died = (Long) row("Alice").get(2);
		assertEquals(List.of(1, 1, died), row("Alice"));
		assertEquals(List.of(0, 0, 0L), row("Bob"));
		assertEquals(1, count("[Bob] You are now AFK"));
		// Carol is counted though she stands still, being AFK-exempt. Dave lacks playtime.count
		// and stays at 0.
		assertEquals(List.of(1, 1, 0L), row("Carol"));
		assertEquals(List.of(0, 0, 0L), row("Dave"));

		type("chat Alice /playtimedeath");
		assertEquals("[Alice] Alice,you've played 1m since your last death on "
				+ new SimpleDateFormat("dd MMMM yyyy HH:mm:ss").format(new Date(died)) + ".", lastLine());
	}
}
