/*
 * Base for per-player play-time lookups that reuses the plugin's AFK map, play-time map, shared
 * JDBC connection and table settings from config; subclasses supply the Player overload, while the
 * String overload queries the database directly.
 */
package com.cynotor.PlayTimeV2;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.bukkit.entity.Player;

public abstract class GetPlayTimeV2 {

	protected Map<Player, Boolean> mapIsAfk;
	protected Map<Player, Integer> timeOfPlay ;
	
	protected String host, database, username, password;
	protected String sqlPlaytimeUsername,sqlPlaytimeDbName,sqlPlaytimePlaytime;
	private Connection connection ;
	protected PlayTimeV2 plugin;
	
	public GetPlayTimeV2(PlayTimeV2 plugin){
		this.mapIsAfk =plugin.mapIsAfk;
		this.plugin=plugin;
		this.timeOfPlay = plugin.timeOfPlay;
		host = plugin.getConfig().getString("host");
	    database = plugin.getConfig().getString("databasename");
		username = plugin.getConfig().getString("username");
		password = plugin.getConfig().getString("password");
		sqlPlaytimeDbName = plugin.getConfig().getString("tables.Playtime.Name");
		sqlPlaytimeUsername = plugin.getConfig().getString("tables.Playtime.collums.Username");
		sqlPlaytimePlaytime =plugin.getConfig().getString("tables.Playtime.collums.Playtime");
	}
	
	public abstract int GetTimeOfPlayer(Player player);
	
/**
 * Reopens the shared connection through plugin.connect() and reads the stored minutes for the
 * given name. It returns -1 when connecting fails, when the query throws, or when no row matches;
 * with several matching rows the last one read wins.
 */
public int GetTimeOfPlayer(String player){
		
		int TimeOfPlay=-1;
		 try {
			plugin.connect();
		} catch (SQLException e1) {
			e1.printStackTrace();
			return TimeOfPlay;
		}
		// Table and column names come from config and are concatenated into the SQL; only the
		// player name is bound as a parameter.
		String sql = "SELECT " + sqlPlaytimePlaytime + " FROM " + sqlPlaytimeDbName
				+ " WHERE " + sqlPlaytimeUsername + "= ?";
		 try (PreparedStatement preparedStatement = plugin.connection.prepareStatement(sql)) {
			preparedStatement.setString(1, player);
			preparedStatement.execute();
			ResultSet rs = preparedStatement.getResultSet();
			while (rs.next()) {
				TimeOfPlay = rs.getInt(sqlPlaytimePlaytime);
			}
			rs.close();
			return TimeOfPlay;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return TimeOfPlay;
		
	}
	
	
}
