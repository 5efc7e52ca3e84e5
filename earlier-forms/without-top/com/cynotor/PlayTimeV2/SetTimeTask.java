/*
 * Adds one minute to the stored count of every online player who has playtime.count and is either
 * AFK-exempt or not flagged in the shared AFK map. It is scheduled every 200 ticks but only acts
 * once at least 60 seconds have passed since its last pass. Each pass runs a single UPDATE, with
 * one bound name per counted player, over the plugin's connection after refreshing it through
 * connect().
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
	/**
	 * Time of the last counting pass. It is null until the first run, which only starts the clock,
	 * so the first minute is added about 60 seconds later.
	 */
	private Date StoreTime;
	final PlayTimeV2 plugin;
	final Map<Player,Boolean> mapIsAfk;
	private String host, database, username, password;

	private String sqlPlaytimeUsername, sqlPlaytimeDbName, sqlPlaytimePlaytime;
	private Connection connection;

	public SetTimeTask(PlayTimeV2 plugin) {
		this.mapIsAfk = plugin.mapIsAfk;
		this.plugin = plugin;
		this.host = plugin.getConfig().getString("host");
		this.database = plugin.getConfig().getString("databasename");

		this.username = plugin.getConfig().getString("username");
		this.password = plugin.getConfig().getString("password");

		this.sqlPlaytimeDbName = plugin.getConfig().getString(
				"tables.Playtime.Name");
		this.sqlPlaytimeUsername = plugin.getConfig().getString(
				"tables.Playtime.collums.Username");
		this.sqlPlaytimePlaytime = plugin.getConfig().getString(
				"tables.Playtime.collums.Playtime");
	}

	public void run() {
		if (this.StoreTime == null) {
			this.StoreTime = new Date();

		}
		Date DateNow = new Date();

		// Each pass adds exactly 1 whatever the real gap. With 10-second runs, the first run at or
		// past the 60-second mark (at 60 or 70 seconds, say) counts one minute and restarts the
		// timer.
		if (DateNow.getTime() - this.StoreTime.getTime() >= 60000L) {
			this.StoreTime = new Date();

			int NumberOfPlayer = 0;

			LinkedList<String> ListOfPlayer = new LinkedList<String>();

			String sql = "UPDATE " + this.sqlPlaytimeDbName + " SET "
					+ this.sqlPlaytimePlaytime + "=" + this.sqlPlaytimePlaytime
					+ "+1 WHERE " + this.sqlPlaytimeUsername + " IN(";

			for (Player player : Bukkit.getServer().getOnlinePlayers()) {
				// Players not yet in the map get a false entry, so the get below never unboxes
				// null.
				if(!this.mapIsAfk.containsKey(player))  this.mapIsAfk.put(player, false);
				if (player.hasPermission("playtime.count")
						&& (player.hasPermission("playtime.afk.exempt") || !this.mapIsAfk
								.get(player))) {					
					String playername = player.getName();

					ListOfPlayer.add(playername);

					// One placeholder per counted player: three players give IN(?,?,?), and the
					// names are bound in the same order from ListOfPlayer.
					if (NumberOfPlayer == 0)
						sql = sql + "?";
					else {
						sql = sql + ",?";
					}
					NumberOfPlayer++;
				}
			}
			sql = sql + ")";
			try {
				this.plugin.connect();
			} catch (SQLException e) {
				e.printStackTrace();
				return;
			}
			// An empty IN() list is invalid SQL, so nothing is updated when no player counts
			if (NumberOfPlayer == 0) {
				return;
			}
			try (PreparedStatement MyStatement = this.plugin.connection
					.prepareStatement(sql)) {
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
