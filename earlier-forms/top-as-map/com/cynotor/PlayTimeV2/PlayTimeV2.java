/*
 * Bukkit plugin that tracks minutes played per player in a MySQL table and answers /playtime and
 * /playtimetop. onEnable loads config, opens the shared connection, creates the table and
 * schedules AfkTask and SetTimeTask. SetTimeTask adds one minute per counted player, while the
 * event handlers here clear AFK state on activity, insert a zero row on first join and zero the
 * row on death. The connection field and mapIsAfk are package-visible so the tasks and
 * GetPlayTimeV2 reuse them, and each database method calls connect() first so a dropped link is
 * reopened.
 */
package com.cynotor.PlayTimeV2;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public class PlayTimeV2 extends JavaPlugin implements Listener{

	private FileConfiguration config;

	private Boolean AfkEnable;
	private Boolean ResetOnDeath;

	private int Interval;

	private String host, database, username, password;
	private String sqlPlaytimeUsername, sqlPlaytimeDbName, sqlPlaytimePlaytime;

	/**
	 * Single connection shared by this class and the tasks; connect() creates it lazily and
	 * replaces it once it is closed.
	 */
	Connection connection;

	// AFK state per player
	Map<Player, Boolean> mapIsAfk = new ConcurrentHashMap<Player, Boolean>();
	// play time per player
	Map<Player, Integer> timeOfPlay = new HashMap<Player, Integer>();


	@Override
	public void onEnable() {
		PluginDescriptionFile pdf = this.getDescription();

		config = getConfig();
		// copyDefaults plus saveConfig writes any keys missing from config.yml back from the
		// bundled defaults, so the reads below find them.
		config.options().copyDefaults(true);
		saveConfig();

		host = config.getString("host");
		database = config.getString("databasename");
		username = config.getString("username");
		password = config.getString("password");
		sqlPlaytimeDbName = config.getString("tables.Playtime.Name");
		sqlPlaytimeUsername = config.getString("tables.Playtime.collums.Username");
		sqlPlaytimePlaytime = config.getString("tables.Playtime.collums.Playtime");

		AfkEnable = config.getBoolean("AfkEnable");
		ResetOnDeath = config.getBoolean("ResetOnDeath");
		
		
		// A failed connect is only printed; connection then stays null and the table creation
		// below is skipped.
		try {
			connect();
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		// Username is a varchar(25) primary key, so each name has at most one row; play time
		// defaults to 0.
		String sql = "CREATE TABLE IF NOT EXISTS `" + sqlPlaytimeDbName + "` (`" + sqlPlaytimeUsername

				+ "` varchar(25)," + "`" + sqlPlaytimePlaytime + "` INT(10) default '0'," + "PRIMARY KEY ("
				+ "`" + sqlPlaytimeUsername + "`)" + " ) ";

		if (connection != null) {
			try {
				PreparedStatement preparedStatement = connection.prepareStatement(sql);
				preparedStatement.execute();
				preparedStatement.close();

			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		getServer().getPluginManager().registerEvents(this, this);
		getLogger().info(pdf.getName() + " version " + pdf.getVersion() + " by sample_dev is enabled.");

		if (AfkEnable) {
			// Bukkit runs 20 ticks per second, so AfkTask first runs after 40 ticks (2 s) and then
			// every AfkTime seconds; for example, AfkTime 300 gives a period of 6000 ticks.
			getServer().getScheduler().scheduleSyncRepeatingTask(this, new AfkTask(this), 20L * 2,
					config.getLong("AfkTime") * 20L);
		}
		
		// SetTimeTask runs every 200 ticks (about 10 s); it adds a minute only when its own clock
		// shows that 60 s have passed.
		getServer().getScheduler().scheduleSyncRepeatingTask(this, new SetTimeTask(this), 1L, 200L);
	}

	// SetIsAfk(player, true) marks the player as AFK
	public void SetIsAfk(Player player, boolean setafk) {
		mapIsAfk.put(player, setafk);
	}

	/**
	 * Compares the requested state with the stored one, so it must run before SetIsAfk. A message
	 * goes out only on an actual change, for example setafk false while the stored value is true.
	 */
	public void msgAfk(Player player, Boolean setafk) {

		if (setafk && !GetIsAfk(player)) {

			player.sendMessage(ChatColor.translateAlternateColorCodes('&',
					getConfig().getString("IsAfkTrue", "You are now AFK,your time of game not any more counted ")));
		}
		if (!setafk && GetIsAfk(player)) {

			player.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig()
					.getString("IsAfkFalse", "You don't are afk,your time of game is counted ")));
		}

	}

	// GetIsAfk(player) returns true if the player is AFK
	public boolean GetIsAfk(Player player) {
		// Players with no entry count as not AFK, because get returns null and Boolean.TRUE.equals
		// rejects it.
		return Boolean.TRUE.equals(mapIsAfk.get(player));

	}

	

	public void connect() throws SQLException {
		if (connection != null) {
			try (PreparedStatement check = connection.prepareStatement("SELECT 1;")) {
				check.execute();
			} catch (SQLException ex) {
				if ("08S01".equals(ex.getSQLState())) {
					connection.close();
				}
			}
		}
		if (connection == null || connection.isClosed()) {
			connection = DriverManager.getConnection("jdbc:mysql://" + host + "/" + database, username, password);
		}
	}

	// <------------------------------------check
	// break-------------------------------------------------
	@EventHandler
	public void onBlockbreak(BlockBreakEvent e) {
		// Only a player currently marked AFK is touched. The message comes before the flag change
		// because msgAfk reads the old state, and the other activity handlers below follow the
		// same order.
		if (!GetIsAfk(e.getPlayer())) {
			return;
		}

		msgAfk(e.getPlayer(), false);

		SetIsAfk(e.getPlayer(), false);
	}

	// <------------------------------------check
	// place-------------------------------------------------
	@EventHandler
	public void onBlockPlace(BlockPlaceEvent e) {
		if (!GetIsAfk(e.getPlayer())) {
			return;
		}
		msgAfk(e.getPlayer(), false);

		SetIsAfk(e.getPlayer(), false);
	}

	// <------------------------------------check
	// move-------------------------------------------------
	@EventHandler
	public void onPlayerMove(PlayerMoveEvent e) {
		if (!GetIsAfk(e.getPlayer())) {
			return;
		}
		msgAfk(e.getPlayer(), false);
		SetIsAfk(e.getPlayer(), false);
	}

	// <------------------------------------check
	// command-------------------------------------------------
	@EventHandler
	public void onPlayerCommand(PlayerCommandPreprocessEvent e) {
		if (!GetIsAfk(e.getPlayer())) {
			return;
		}
		msgAfk(e.getPlayer(), false);
		SetIsAfk(e.getPlayer(), false);
	}

	// <------------------------------------check
	// chat-------------------------------------------------
	@EventHandler
	public void onPlayerChat(AsyncPlayerChatEvent e) {
		// AsyncPlayerChatEvent may fire off the main thread; mapIsAfk is a ConcurrentHashMap, so
		// these reads and writes run alongside those of the scheduled tasks.
		if (!GetIsAfk(e.getPlayer())) {
			return;
		}
		msgAfk(e.getPlayer(), false);
		SetIsAfk(e.getPlayer(), false);
	}

	

	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {

		Player player = null;
		// Only players may use the commands; console senders get a log line and a return of true,
		// so Bukkit shows no usage text.
		if (sender instanceof Player) {
			player = (Player) sender;
		}

		if (player == null) {
			getLogger().info("No use this commande in the console");
			return (true);
		}

		if (label.equalsIgnoreCase("playtime")) {
			if (!player.hasPermission("playtime.see")) {
				player.sendMessage(ChatColor.translateAlternateColorCodes('&',
						config.getString("NoPerm", "You don't ave permission to do this")));
				return true;
			}
			// Any argument means another player's time, which needs playtime.see.other on top of
			// playtime.see; only args[0] is read.
			if (args.length != 0) { //////////// playtime player ///////////////
				if (!player.hasPermission("playtime.see.other")) {

					player.sendMessage(ChatColor.translateAlternateColorCodes('&',
							config.getString("NoPermOther", "You don't ave permission to do this")));
					return true;
				}

				int TimePlayed = TimeOfPlay(args[0]);
				// A result of -1 from TimeOfPlay covers both a missing row and a database failure,
				// and both produce the PlayerNotExist message.
				if (TimePlayed == -1) {
					player.sendMessage(ChatColor.translateAlternateColorCodes('&',
							config.getString("PlayerNotExist", "This player doesn't exist")));
					return true;
				}
				// Stored values are minutes, so they are turned into seconds for secondeToHr; for
				// example, 125 minutes becomes 7500 seconds and prints 2H:5m.
				String HrTimePlayer = secondeToHr(TimePlayed * 60);
				String SeeOtherPlayerMsg = config.getString("SeeOtherPlayer", "%player% ave played %time%.");
				if (SeeOtherPlayerMsg.contains("%player%")) {
					SeeOtherPlayerMsg = SeeOtherPlayerMsg.replaceAll("%player%", args[0]);
				}
				if (SeeOtherPlayerMsg.contains("%time%")) {
					SeeOtherPlayerMsg = SeeOtherPlayerMsg.replaceAll("%time%", HrTimePlayer);
				}

				player.sendMessage(ChatColor.translateAlternateColorCodes('&', SeeOtherPlayerMsg));
			} else { //////////// playtime ///////////////

				int TimePlayed = TimeOfPlay(sender.getName());
				String HrTimePlayer = secondeToHr(TimePlayed * 60);

				String SeePlayerMsg = config.getString("SeePersonnalTime", "%player%,you ave play %time%.");
				if (SeePlayerMsg.contains("%player%")) {
					SeePlayerMsg = SeePlayerMsg.replaceAll("%player%", player.getName());
				}
				if (SeePlayerMsg.contains("%time%")) {
					SeePlayerMsg = SeePlayerMsg.replaceAll("%time%", HrTimePlayer);
				}

				player.sendMessage(ChatColor.translateAlternateColorCodes('&', SeePlayerMsg));
			}
			return (true);
		} //////////// playtimetop ///////////////
		else if (label.equalsIgnoreCase("playtimetop")) {
			if (!player.hasPermission("playtime.see.top")) {
				player.sendMessage(ChatColor.translateAlternateColorCodes('&',
						config.getString("NoPerm", "You don't ave permission to do this")));
				return true;
			}

			String playername;
			int time;

			// Entries arrive in descending play time because getTopTen fills a LinkedHashMap in
			// query order; an empty map prints only the header.
			Map<String, Integer> mapTopTen = getTopTen();

			player.sendMessage(ChatColor.translateAlternateColorCodes('&', config.getString("TopTen", "Top 10 result:")));
			for (Map.Entry<String, Integer> entry : mapTopTen.entrySet()) {
				playername = entry.getKey();
				time = entry.getValue();

				String topTenMsg = config.getString("TopTenMsg", "%player% ave played %time%.");
				topTenMsg = topTenMsg.replaceAll("%player%", playername);
				topTenMsg = topTenMsg.replaceAll("%time%", secondeToHr(time * 60));

				player.sendMessage(ChatColor.translateAlternateColorCodes('&', topTenMsg));
			}
			return true;
		}
		return (true);
	}

	/**
	 * Same lookup as GetPlayTimeV2.GetTimeOfPlayer(String). It returns -1 when connecting fails,
	 * when the query fails or when no row matches, and otherwise the stored minutes of the last
	 * matching row.
	 */
	public Integer TimeOfPlay(String player) {

		int TimeOfPlay = -1;
		try {
			this.connect();
		} catch (SQLException e1) {
			e1.printStackTrace();
			return TimeOfPlay;
		}

		String sql = "SELECT " + sqlPlaytimePlaytime + " FROM " + sqlPlaytimeDbName
				+ " WHERE " + sqlPlaytimeUsername + "= ?";
		try (PreparedStatement preparedStatement = connection.prepareStatement(sql)) {

			preparedStatement.setString(1, player);
			preparedStatement.execute();

			ResultSet rs = preparedStatement.getResultSet();

			while (rs.next()) {
				TimeOfPlay = rs.getInt(sqlPlaytimePlaytime);
			}
			rs.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return TimeOfPlay;
	}

	public Map<String, Integer> getTopTen() {

		// keeps the ORDER BY order of the query
		Map<String, Integer> mapGetTopTen = new LinkedHashMap<String, Integer>();

		try {
			this.connect();
		} catch (SQLException e1) {
			e1.printStackTrace();
			return mapGetTopTen;
		}

		// Returns at most ten rows, highest play time first, and the LinkedHashMap keeps that
		// order; the map is empty when connecting or the query fails.
		String sql = "SELECT " + sqlPlaytimePlaytime + "," + sqlPlaytimeUsername + " FROM "
				+ sqlPlaytimeDbName + " ORDER BY " + sqlPlaytimePlaytime + " DESC LIMIT 10";
		try (PreparedStatement preparedStatement = connection.prepareStatement(sql)) {

			preparedStatement.execute();

			ResultSet rs = preparedStatement.getResultSet();

			while (rs.next()) {

				mapGetTopTen.put(rs.getString(sqlPlaytimeUsername), rs.getInt(sqlPlaytimePlaytime));
			}
			rs.close();
			return mapGetTopTen;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return mapGetTopTen;
	}

	@EventHandler
	public void onPlayerDeath(PlayerDeathEvent event) {
		if (event.getEntity() instanceof Player) {

			Player player = event.getEntity();
			String playername = player.getName();

			// A reset happens only with ResetOnDeath enabled and without the
			// playTime.deathreset.exempt permission. The row's minutes are set to 0, and the
			// message is sent once executeUpdate returns, even if no row matched.
			if (!ResetOnDeath)
				return;

			if (player.hasPermission("playTime.deathreset.exempt"))
				return;

			try {
				connect();
			} catch (SQLException e1) {
				e1.printStackTrace();
				return;
			}

			try {

				String sql = "UPDATE " + sqlPlaytimeDbName + " SET " + sqlPlaytimePlaytime + "= 0 WHERE "
						+ sqlPlaytimeUsername + "= ?";
				PreparedStatement preparedStatement = connection.prepareStatement(sql);

				preparedStatement.setString(1, playername);

				preparedStatement.executeUpdate();
				preparedStatement.close();

				player.sendMessage(ChatColor.translateAlternateColorCodes('&',
						getConfig().getString("ResetOnDeathMsg", "Your time of play as been reset.")));
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	@EventHandler
	public void onPlayerJoin(PlayerJoinEvent event) {

		Player player = event.getPlayer();
		mapIsAfk.put(player, false);
		String playername = player.getName();

		int TimeOfPlay = TimeOfPlay(playername);
		// A result of -1 is taken to mean the player has no row, so one is inserted with 0
		// minutes. If the lookup failed while a row exists, the username primary key makes the
		// insert throw, and the exception is only printed.
		if (TimeOfPlay == -1) {
			try {
				connect();
			} catch (SQLException e1) {
				e1.printStackTrace();
				return;
			}

			try {
				String sql = "INSERT INTO " + sqlPlaytimeDbName + " (" + sqlPlaytimeUsername + ", "
						+ sqlPlaytimePlaytime + ") VALUES (?,0 )";
				PreparedStatement preparedStatement = connection.prepareStatement(sql);

				preparedStatement.setString(1, playername);
				preparedStatement.executeUpdate();
				preparedStatement.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}

		}
	}

	@EventHandler
	public void onPlayerQuit(PlayerQuitEvent event) {
		Player player = event.getPlayer();
		// Removing the entry on quit keeps the map to online players; SetTimeTask adds a false
		// entry again for anyone online who has none.
		mapIsAfk.remove(player);
	}

	/**
	 * Splits a number of seconds into days, hours and minutes, dropping leftover seconds and any
	 * zero part. For example, 90061 gives s=1, l=1501, m=1, l=25, h=1, d=1, which prints 1d1H:1m.
	 */
	public String secondeToHr(long l) {
		String Hr = "";
		long s = l % 60;
		l /= 60;
		long m = l % 60;
		l /= 60;
		long h = l % 24;
		l /= 24;
		long d = l;

		if (d != 0)
			Hr = String.valueOf(d) + "d";
		if (h != 0)
			Hr = Hr + String.valueOf(h) + "H:";
		if (m != 0)
			Hr = Hr + String.valueOf(m) + "m";
		// Hr is still the same empty literal only when no part was appended, so this reference
		// test catches inputs under 60 seconds, such as 45, and uses the LessOneMn text.
		if(Hr=="")
			Hr = config.getString("LessOneMn", "less than one minute");

		return Hr;
	}
}
