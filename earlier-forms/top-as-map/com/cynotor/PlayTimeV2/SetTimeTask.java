/*
 * Scheduled Runnable that adds one minute of play time to each online player who counts, using a
 * single UPDATE through the plugin's shared connection. It reads and fills the plugin's mapIsAfk,
 * so AFK players are skipped unless exempt.
 */
package com.cynotor.PlayTimeV2;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedList;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class SetTimeTask implements Runnable {
	
	private Date StoreTime;
	
	final PlayTimeV2 plugin;
	final Map<Player, Boolean> mapIsAfk;

	private String host, database, username, password;
	private String sqlPlaytimeUsername, sqlPlaytimeDbName, sqlPlaytimePlaytime;
	private Connection connection;

	public SetTimeTask(PlayTimeV2 plugin) {
		this.mapIsAfk = plugin.mapIsAfk;
		this.plugin = plugin;
		host = plugin.getConfig().getString("host");
		database = plugin.getConfig().getString("databasename");
		username = plugin.getConfig().getString("username");
		password = plugin.getConfig().getString("password");
		sqlPlaytimeDbName = plugin.getConfig().getString("tables.Playtime.Name");
		sqlPlaytimeUsername = plugin.getConfig().getString("tables.Playtime.collums.Username");
		sqlPlaytimePlaytime = plugin.getConfig().getString("tables.Playtime.collums.Playtime");
	}

	@Override
	public void run() {
		
		// The first run only starts the clock, so no minute is added until a later run finds 60 s
		// elapsed. With the 200-tick period that is about every sixth run; for example, runs at 0,
		// 10 and so on up to 60 s add a minute at 60 s.
		if(StoreTime == null){
			StoreTime = new Date();
		}
		Date DateNow = new Date();
		
		// add one minute to every counted player once a minute has passed
		if((DateNow.getTime()-StoreTime.getTime())>=60000){
			
			// The clock restarts at the run that detected the minute, so any time past 60 s is not
			// carried over.
			StoreTime = new Date();
			
		
		int NumberOfPlayer = 0;
		LinkedList<String> ListOfPlayer = new LinkedList<>();

		// The IN list gets one placeholder per counted player, so three players give IN(?,?,?),
		// and ListOfPlayer holds the names in the same order for binding.
		String sql = "UPDATE " + sqlPlaytimeDbName + " SET " + sqlPlaytimePlaytime + "=" + sqlPlaytimePlaytime
				+ "+1 WHERE " + sqlPlaytimeUsername + " IN(";

		for (Player player : Bukkit.getServer().getOnlinePlayers()) {

			// Players without an entry are recorded as not AFK, so the get below never returns
			// null.
			if (!mapIsAfk.containsKey(player)) {
				mapIsAfk.put(player, false);
			}
			if (player.hasPermission("playtime.count")) {
				// Counting needs playtime.count; playtime.afk.exempt counts the player even while
				// AFK.
				if (player.hasPermission("playtime.afk.exempt") || !mapIsAfk.get(player)) {
					String playername = player.getName();
					ListOfPlayer.add(playername);

					if (NumberOfPlayer == 0) {
						sql = sql + "?";
					} else {
						sql = sql + ",?";
					}

					NumberOfPlayer++;
				}
			}
		}
		// With nobody counted, no statement is sent, since an empty IN() list is not valid SQL.
		if (NumberOfPlayer != 0) {
			sql = sql + ")";
			try {
				plugin.connect();
			} catch (SQLException e) {
				e.printStackTrace();
				return;
			}
			try (PreparedStatement MyStatement = plugin.connection.prepareStatement(sql)) {

				for (int i = 0; i < ListOfPlayer.size(); i++) {
					MyStatement.setString(i + 1, ListOfPlayer.get(i));
				}
				MyStatement.executeUpdate();

			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		}
	}

}
