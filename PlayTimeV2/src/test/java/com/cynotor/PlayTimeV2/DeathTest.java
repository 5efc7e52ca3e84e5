/*
 * Checks that a death zeroes PlaytimeDeath and stamps LastDeath unless the player is exempt or
 * resetting is off, and how /playtimedeath reports that time to the player and, with permission,
 * to others.
 */
package com.cynotor.PlayTimeV2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class DeathTest extends ServerTest {

	@Test
	void deathResetsTimeSinceDeathUnlessExempt() throws Exception {
		start();
		type("join Alice", "join Bob", "perm Bob playtime.deathreset.exempt true");
		// Both counters start at 50 so a reset shows as PlaytimeDeath 0 while Playtime stays 50.
		sql("UPDATE playtime SET Playtime = 50, PlaytimeDeath = 50");
		// LastDeath must fall between this moment and the read that follows, which shows it holds
		// epoch milliseconds.
		long before = System.currentTimeMillis();
		type("death Alice", "death Bob");

		List<Object> alice = row("Alice");
		assertEquals(List.of(50, 0), alice.subList(0, 2));
		assertTrue((Long) alice.get(2) >= before && (Long) alice.get(2) <= System.currentTimeMillis());
		assertEquals(1, count("[Alice] Your time of play as been reset."));
		// The exempt player keeps 50 and a LastDeath of 0 and receives no message.
		assertEquals(List.of(50, 50, 0L), row("Bob"));
		assertEquals(0, count("[Bob]"));
	}

	@Test
	void deathChangesNothingWithoutResetOnDeath() throws Exception {
		start("ResetOnDeath: false");
		type("join Alice");
		sql("UPDATE playtime SET Playtime = 50, PlaytimeDeath = 50");
		type("death Alice");
		assertEquals(List.of(50, 50, 0L), row("Alice"));
		assertEquals(0, count("[Alice]"));
	}

	@Test
	void playtimedeathShowsTimeSinceTheLastDeathAndItsDate() throws Exception {
		start();
		type("join Alice", "join Bob", "chat Alice /playtimedeath");
		// With no death recorded yet, both the own and the other-player form report the death as
		// unknown.
		assertEquals("[Alice] Your last death is unknown !!", lastLine());
		type("chat Bob /playtimedeath Alice");
		assertEquals("[Bob] You don't ave permission to do this", lastLine());
		type("perm Bob playtime.see.death.over true", "chat Bob /playtimedeath Alice");
		assertEquals("[Bob] The last death of this player is unknown!!", lastLine());
		type("chat Bob /playtimedeath Nobody");
		assertEquals("[Bob] This player doesn't exist", lastLine());

		type("death Alice");
		// 125 stored minutes are shown as 2H:5m, so the column holds minutes.
		sql("UPDATE playtime SET PlaytimeDeath = 125 WHERE Username = 'Alice'");
		String date = new SimpleDateFormat("dd MMMM yyyy HH:mm:ss").format(new Date((Long) row("Alice").get(2)));
		type("chat Alice /playtimedeath");
		assertEquals("[Alice] Alice,you've played 2H:5m since your last death on " + date + ".", lastLine());
		type("chat Bob /playtimedeath Alice");
		assertEquals("[Bob] Alice has played 2H:5m since his last death on " + date + ".", lastLine());
		// Removing playtime.see.death denies even the player's own lookup.
		type("perm Alice playtime.see.death false", "chat Alice /playtimedeath");
		assertEquals("[Alice] You don't ave permission to do this", lastLine());
	}
}
