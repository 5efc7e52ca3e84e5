/*
 * Checks what the plug-in does at start and on join: it creates or extends the playtime table,
 * writes its config, keeps the server running when the database cannot be reached, and adds a
 * zeroed row only for a new player.
 */
package com.cynotor.PlayTimeV2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class StartAndJoinTest extends ServerTest {

	List<Object> columns() throws Exception {
		return sql("SELECT COLUMN_NAME FROM information_schema.COLUMNS WHERE TABLE_SCHEMA = 'minecraft'"
				+ " AND TABLE_NAME = 'playtime' ORDER BY ORDINAL_POSITION");
	}

	@Test
	void startCreatesTheTableAndSavesConfig() throws Exception {
		start();
		assertTrue(lines().contains("[PlayTimeV2] Connect to database success."));
		assertEquals(List.of("Username", "Playtime", "PlaytimeDeath", "LastDeath"), columns());
		String config = Files.readString(new File(dir, "plugins/PlayTimeV2/config.yml").toPath());
		// The saved config holds the defaults from the jar, including host localhost:3306 and
		// AfkTime 300.
		assertTrue(config.contains("host: localhost:3306") && config.contains("AfkTime: 300"), config);
	}

	@Test
	void startUpdatesAnOlderTableOnce() throws Exception {
		// A table with only Username and Playtime must gain PlaytimeDeath, copied from Playtime,
		// and LastDeath set to 0.
		sql("CREATE TABLE playtime (Username varchar(25), Playtime INT(10) default '0', PRIMARY KEY (Username))");
		sql("INSERT INTO playtime VALUES ('Bob', 42)");
		start();
		assertTrue(lines().contains("[PlayTimeV2] Table update success."));
		assertEquals(List.of("Username", "Playtime", "PlaytimeDeath", "LastDeath"), columns());
		assertEquals(List.of(42, 42, 0L), row("Bob"));

		// a second start finds the columns and copies nothing
		stop();
		sql("UPDATE playtime SET Playtime = 50");
		start();
		// PlaytimeDeath stays 42 while Playtime is 50, so the second start did not copy again.
		assertEquals(List.of(50, 42, 0L), row("Bob"));
	}

	@Test
	void startWithoutDatabaseWarnsAndTheServerGoesOn() throws Exception {
		// Port 1 makes the connection fail; the commands after it show the server still handles
		// console input.
		start("host: localhost:1");
		assertTrue(lines().contains("[PlayTimeV2] <Warning> Database connection fail !!!"));
		type("join Alice", "playtime");
		assertEquals("[PlayTimeV2] No use this commande in the console", lastLine());
		assertTrue(mainThread.isAlive());
	}

	@Test
	void joinAddsANewPlayerAndKeepsAKnownOne() throws Exception {
		start();
		sql("INSERT INTO playtime (Username, Playtime) VALUES ('Bob', 7)");
		type("join Alice", "join Bob");
		assertEquals(List.of(0, 0, 0L), row("Alice"));
		assertEquals(List.of(7), sql("SELECT Playtime FROM playtime WHERE Username = 'Bob'"));
	}
}
