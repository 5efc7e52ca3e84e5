/*
 * Checks AFK detection through console-typed player events: a still, non-exempt player is told
 * once, each of five actions brings a player back, and quitting drops the player from mapIsAfk.
 */
package com.cynotor.PlayTimeV2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

// AfkTask checks every second here
class AfkTest extends ServerTest {

	static final String AFK = "You are now AFK";
	static final String BACK = "You don't are afk";

	@Test
	void aPlayerWhoDoesNotMoveBecomesAfkOnce() throws Exception {
		start("AfkTime: 1");
		type("join Alice", "join Bob", "join Carol", "perm Carol playtime.afk.exempt true");
		// Bob moves every 250 ms so he never idles a full second; the loop stops once Alice is
		// AFK, or after 40 rounds.
		for (int i = 1; i <= 40 && count("[Alice] " + AFK) == 0; i++) {
			type("move Bob " + i + " 0 0");
			Thread.sleep(250);
		}
		// Ten more rounds, about 2.5 seconds, show the AFK message is not sent again while Alice
		// stays still.
		for (int i = 1; i <= 10; i++) {
			type("move Bob 0 " + i + " 0");
			Thread.sleep(250);
		}
		assertEquals(1, count("[Alice] " + AFK));
		assertEquals(0, count("[Bob]"));
		assertEquals(0, count("[Carol]"));
	}

	@Test
	void moveBreakPlaceCommandOrChatEndsAfk() throws Exception {
		start("AfkTime: 1");
		type("join Alice");
		String[] actions = { "move Alice 1 0 0", "break Alice", "place Alice", "chat Alice /playtime", "chat Alice hello" };
		for (int i = 0; i < actions.length; i++) {
			// Alice goes AFK again after each action, so the i-th action, counted from zero, waits
			// for i+1 AFK messages and expects as many back messages.
			int afk = i + 1;
			waitUntil(() -> count("[Alice] " + AFK) == afk, 10);
			type(actions[i]);
			assertEquals(afk, count("[Alice] " + BACK), actions[i]);
		}
	}

	@Test
	void quitForgetsTheAfkState() throws Exception {
		start("AfkTime: 1");
		type("join Alice");
		waitUntil(() -> count("[Alice] " + AFK) == 1, 10);
		type("quit Alice");
		assertTrue(plugin().mapIsAfk.isEmpty());
	}
}
