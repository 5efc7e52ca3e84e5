/*
 * Checks that a subclass of GetPlayTimeV2 built from the loaded plug-in reads a player's stored
 * minutes by name, gets -1 for an unknown name and leaves no JDBC statement open.
 */
package com.cynotor.PlayTimeV2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import com.mysql.cj.jdbc.JdbcConnection;

class GetPlayTimeV2Test extends ServerTest {

	@Test
	void aSubclassReadsTheStoredMinutes() throws Exception {
		start();
		type("join Alice");
		sql("UPDATE playtime SET Playtime = 42 WHERE Username = 'Alice'");
		// as another plug-in gets PlayTimeV2 and extends GetPlayTimeV2
		PlayTimeV2 plugin = (PlayTimeV2) Bukkit.getServer().getPluginManager().getPlugin("PlayTimeV2");
		// The anonymous subclass routes the Player overload to the name-based lookup.
		GetPlayTimeV2 reader = new GetPlayTimeV2(plugin) {
			@Override
			public int GetTimeOfPlayer(Player player) {
				return GetTimeOfPlayer(player.getName());
			}
		};
		// Unwrapping to the MySQL driver's connection gives the count of statements still active.
		JdbcConnection connection = plugin.connection.unwrap(JdbcConnection.class);
		int openStatements = connection.getActiveStatementCount();
		assertEquals(42, reader.GetTimeOfPlayer("Alice"));
		assertEquals(-1, reader.GetTimeOfPlayer("Nobody"));
		// a lookup leaves no statement open on the plug-in's connection
		assertEquals(openStatements, connection.getActiveStatementCount());
	}
}
