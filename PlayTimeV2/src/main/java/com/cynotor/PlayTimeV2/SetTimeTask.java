/*
 * Once at least a minute has passed between runs, adds one minute of play time for each online
 * player who holds the count permission and is not flagged AFK, or is AFK-exempt. It writes to a
 * table whose name and columns come from the plugin config. The task keeps its own timestamp, so
 * runs closer together than 60 seconds only check the clock.
 */
package com.cynotor.PlayTimeV2;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class SetTimeTask implements Runnable {
	final PlayTimeV2 plugin;
	/**
	 * Same map object as the plugin's, so AFK flags set there are read here.
	 */
	final Map<Player, Boolean> mapIsAfk;
	private String host;
	private String database;
	private String username;
	private String password;
	private String sqlPlaytimeUsername;
	private String sqlPlaytimeDbName;
	private String sqlPlaytimePlaytime;
	private String sqlPlaytimePlaytimeDeath;
	private Connection connection;
	private Date storeTime;

	public SetTimeTask(PlayTimeV2 plugin) {
		mapIsAfk = plugin.mapIsAfk;
		this.plugin = plugin;
		host = plugin.getConfig().getString("host");
		database = plugin.getConfig().getString("databasename");
		username = plugin.getConfig().getString("username");
		password = plugin.getConfig().getString("password");
		sqlPlaytimeDbName = plugin.getConfig().getString("tables.Playtime.Name");
		sqlPlaytimeUsername = plugin.getConfig().getString("tables.Playtime.collums.Username");
		sqlPlaytimePlaytime = plugin.getConfig().getString("tables.Playtime.collums.Playtime");
		sqlPlaytimePlaytimeDeath = plugin.getConfig().getString("tables.Playtime.collums.PlaytimeDeath");
	}

	@Override
	public void run() {
		// The first run only starts the clock, so no minute is counted until 60000 ms later.
		if (storeTime == null) {
			storeTime = new Date();
		}
		Date dateNow = new Date();
		// Add one minute of play time to each counted, non-AFK player once a minute has passed
		if (dateNow.getTime() - storeTime.getTime() >= 60000) {
			// Resets to now, not storeTime plus a minute, so a run at 75 s makes the next count
			// due at 135 s.
			storeTime = new Date();
			for (Player player : Bukkit.getServer().getOnlinePlayers()) {
				// Unseen players default to not AFK, so the get below never unboxes null.
				if (!mapIsAfk.containsKey(player)) {
					mapIsAfk.put(player, false);
				}
				if (player.hasPermission("playtime.count")) {
					if (player.hasPermission("playtime.afk.exempt") || !mapIsAfk.get(player)) {
						String playername = player.getName();
						// The total column gets an absolute value read through the plugin plus
						// one, while the death column is incremented inside SQL.
						int oldTimePlayed = plugin.TimeOfPlay(playername);
						int newTimePlayed = oldTimePlayed + 1;
						try {
							plugin.connect();
						} catch (SQLException e) {
							e.printStackTrace();
							// A failed connect skips only this player.
							continue;
						}
						String sql = "UPDATE " + sqlPlaytimeDbName + " SET " + sqlPlaytimePlaytime
								+ "= ?, " + sqlPlaytimePlaytimeDeath + "= " + sqlPlaytimePlaytimeDeath + " + 1 WHERE "
								+ sqlPlaytimeUsername + "= ?";
						try (PreparedStatement statement = plugin.connection.prepareStatement(sql)) {
							statement.setInt(1, newTimePlayed);
							statement.setString(2, player.getName());
							// If no row matches the name, nothing is changed.
							statement.executeUpdate();
						} catch (SQLException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}
}
