/*
 * Keeps a count of played minutes per player name in a MySQL table whose table and column names
 * come from the config. onEnable connects, creates the table and registers this class as the
 * listener. It schedules SetTimeTask every 200 ticks, and AfkTask as well when AfkEnable is set;
 * both tasks use the shared AFK map, and SetTimeTask also borrows this class's connection through
 * connect(). Joins add a zero row for unknown names, while block, move, command and chat events
 * clear the AFK flag. Deaths can zero the count, and the playtime command formats the stored
 * minutes with secondeToHr.
 */
package com.cynotor.PlayTimeV2;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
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

public class PlayTimeV2 extends JavaPlugin implements Listener {

	private FileConfiguration config;
	private Boolean AfkEnable, ResetOnDeath;
	private int Interval;

	private String host, database, username, password;

	/**
	 * Table and column names are spliced straight into every SQL string, because identifiers
	 * cannot be bound as statement parameters.
	 */
	private String sqlPlaytimeUsername, sqlPlaytimeDbName, sqlPlaytimePlaytime;
	/**
	 * Shared with SetTimeTask; callers run connect() first, which opens it when it is null or
	 * closed.
	 */
	Connection connection;
	/**
	 * A concurrent map because AsyncPlayerChatEvent reads and writes it off the main thread, while
	 * the scheduled tasks and the other handlers use it on the main thread.
	 */
	Map<Player, Boolean> mapIsAfk = new ConcurrentHashMap<Player, Boolean>();

	public void onEnable() {
		PluginDescriptionFile pdf = this.getDescription();

		this.config = getConfig();
		// copyDefaults followed by saveConfig fills keys missing from the server's config with the
		// plugin's defaults and writes them back to disk.
		this.config.options().copyDefaults(true);
		saveConfig();

		this.host = this.config.getString("host");
		this.database = this.config.getString("databasename");

		this.username = this.config.getString("username");
		this.password = this.config.getString("password");

		this.sqlPlaytimeDbName = this.config.getString("tables.Playtime.Name");
		this.sqlPlaytimeUsername = this.config
				.getString("tables.Playtime.collums.Username");
		this.sqlPlaytimePlaytime = this.config
				.getString("tables.Playtime.collums.Playtime");

		this.AfkEnable = this.config.getBoolean("AfkEnable");
		this.ResetOnDeath = this.config
				.getBoolean("ResetOnDeath");

		// A failed connection is only printed: connection stays null, table creation below is
		// skipped, and later callers retry through connect().
		try {
			connect();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		// Making the username the primary key keeps at most one row per name, so TimeOfPlay can
		// read any row it finds as the player's total; the count column starts at 0.
		String sql = "CREATE TABLE IF NOT EXISTS `" + this.sqlPlaytimeDbName
				+ "` (`" + this.sqlPlaytimeUsername + "` varchar(25)," + "`"
				+ this.sqlPlaytimePlaytime
				+ "` INT(10) default '0',PRIMARY KEY (`"
				+ this.sqlPlaytimeUsername + "`) ) ";
		if (this.connection != null) {
			try {
				PreparedStatement preparedStatement = this.connection
						.prepareStatement(sql);
				preparedStatement.execute();
				preparedStatement.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		getServer().getPluginManager().registerEvents(this, this);

		getLogger().info(
				pdf.getName() + " version " + pdf.getVersion()
						+ " by pluginauthor is enabled.");

		// The first AFK check runs after 40 ticks and then every AfkTime seconds at 20 ticks per
		// second. For example, AfkTime 300 gives a period of 6000 ticks, so a player who stays put
		// between two samples is flagged.
		if (this.AfkEnable) {
			getServer()
					.getScheduler()
					.scheduleSyncRepeatingTask(
							this,
							new AfkTask(this),
							40L,
							(this.config.getLong("AfkTime") * 20L));
		}
		// Runs every 200 ticks (10 seconds), but SetTimeTask adds a minute only after its own
		// 60-second timer has passed.
		getServer().getScheduler().scheduleSyncRepeatingTask(this,
				new SetTimeTask(this), 1L, 200L);

	}

	public void SetIsAfk(Player player, boolean setafk) {
		this.mapIsAfk.put(player, setafk);
	}

	/**
	 * Sends a message only on a real change: the on message when the player is not flagged yet,
	 * and the off message when they are. Callers must therefore call it before updating the map.
	 */
	@SuppressWarnings("deprecation")
	public void msgAfk(Player player, Boolean setafk) {
		if (setafk && !GetIsAfk(player)) {
			player.sendMessage(ChatColor.translateAlternateColorCodes('&',
					getConfig().getString("IsAfkTrue",
							"You are now AFK,your time of game not any more counted ")));
		}
		if (!setafk && GetIsAfk(player)) {
			player.sendMessage(ChatColor.translateAlternateColorCodes('&',
					getConfig().getString("IsAfkFalse",
							"You don't are afk,your time of game is counted ")));
		}
	}

	public boolean GetIsAfk(Player player) {
		// Boolean.TRUE.equals treats a player missing from the map as not AFK instead of unboxing
		// null.
		return Boolean.TRUE.equals(this.mapIsAfk.get(player));
	}

	/**
	 * Pings an existing connection with SELECT 1. When the ping fails with SQLState 08S01, a
	 * connection-class error, it closes the connection so the check below opens a new one. Any
	 * other ping error leaves the connection untouched.
	 */
	public void connect() throws SQLException {
		if (this.connection != null) {
			try (PreparedStatement check = this.connection
					.prepareStatement("SELECT 1;")) {
				check.execute();
			} catch (SQLException ex) {
				if ("08S01".equals(ex.getSQLState())) {
					this.connection.close();
				}
			}
		}
		if ((this.connection == null) || (this.connection.isClosed())) {
			// Builds a MySQL JDBC URL from host and databasename; a failure here propagates to the
			// caller.
			this.connection = DriverManager.getConnection("jdbc:mysql://"
					+ this.host + "/" + this.database, this.username,
					this.password);
		}
	}

	@EventHandler
	public void onBlockbreak(BlockBreakEvent e) {
		// Each activity handler returns early for players who are not AFK, which keeps frequent
		// events cheap. It calls msgAfk before clearing the flag, because msgAfk reads that flag.
		if (!GetIsAfk(e.getPlayer())) {
			return;
		}
		msgAfk(e.getPlayer(), false);
		SetIsAfk(e.getPlayer(), false);
	}

	@EventHandler
	public void onBlockPlace(BlockPlaceEvent e) {
		if (!GetIsAfk(e.getPlayer())) {
			return;
		}
		msgAfk(e.getPlayer(), false);
		SetIsAfk(e.getPlayer(), false);
	}

	@EventHandler
	public void onPlayerMove(PlayerMoveEvent e) {
		// PlayerMoveEvent also fires when the player only turns their view, so looking around is
		// enough to clear the flag.
		if (!GetIsAfk(e.getPlayer())) {
			return;
		}
		msgAfk(e.getPlayer(), false);
		SetIsAfk(e.getPlayer(), false);
	}

	@EventHandler
	public void onPlayerCommand(PlayerCommandPreprocessEvent e) {
		if (!GetIsAfk(e.getPlayer())) {
			return;
		}
		msgAfk(e.getPlayer(), false);
		SetIsAfk(e.getPlayer(), false);
	}

	@EventHandler
	public void onPlayerChat(AsyncPlayerChatEvent e) {
		if (!GetIsAfk(e.getPlayer())) {
			return;
		}
		msgAfk(e.getPlayer(), false);
		SetIsAfk(e.getPlayer(), false);
	}

	public boolean onCommand(CommandSender sender, Command command,
			String label, String[] args) {
		Player player = null;
		// Only players can use the command; from the console it logs a line and returns true.
		if ((sender instanceof Player)) {
			player = (Player) sender;
		}
		if (player == null) {
			getLogger().info("No use this commande in the console");
			return true;
		}
		// Any other label routed here returns true without sending a message.
		if (label.equalsIgnoreCase("playtime")) {
			if (!player.hasPermission("playtime.see")) {
				player.sendMessage(ChatColor.translateAlternateColorCodes('&',
						this.config.getString("NoPerm",
								"You don't ave permission to do this")));
				return true;
			}
			if (args.length == 0) {
				// The player's own lookup uses the sender name. Stored values are minutes, so they
				// are multiplied by 60 because secondeToHr expects seconds.
				int TimePlayed = TimeOfPlay(sender.getName());
				String HrTimePlayer = secondeToHr(TimePlayed * 60);

				String SeePlayerMsg = this.config.getString("SeePersonnalTime",
						"%player%,you ave play %time%.");
				if (SeePlayerMsg.contains("%player%")) {
					SeePlayerMsg = SeePlayerMsg.replaceAll("%player%",
							player.getName());
				}
				if (SeePlayerMsg.contains("%time%")) {
					SeePlayerMsg = SeePlayerMsg.replaceAll("%time%",
							HrTimePlayer);
				}

				player.sendMessage(ChatColor.translateAlternateColorCodes('&',
						SeePlayerMsg));
			} else {
				if (!player.hasPermission("playtime.see.other")) {
					player.sendMessage(ChatColor.translateAlternateColorCodes(
							'&', this.config.getString("NoPermOther",
									"You don't ave permission to do this")));
					return true;
				}
				int TimePlayed = TimeOfPlay(args[0]);
				// -1 means no row exists for that name, or the connection or the query failed.
				if (TimePlayed == -1) {
					player.sendMessage(ChatColor.translateAlternateColorCodes(
							'&', this.config.getString("PlayerNotExist",
									"This player doesn't exist")));
					return true;
				}
				String HrTimePlayer = secondeToHr(TimePlayed * 60);
				String SeeOtherPlayerMsg = this.config.getString(
						"SeeOtherPlayer", "%player% ave played %time%.");
				if (SeeOtherPlayerMsg.contains("%player%")) {
					SeeOtherPlayerMsg = SeeOtherPlayerMsg.replaceAll(
							"%player%", args[0]);
				}
				if (SeeOtherPlayerMsg.contains("%time%")) {
					SeeOtherPlayerMsg = SeeOtherPlayerMsg.replaceAll("%time%",
							HrTimePlayer);
				}
				player.sendMessage(ChatColor.translateAlternateColorCodes('&',
						SeeOtherPlayerMsg));
			}
			return true;
		}
		return true;
	}

	/**
	 * Returns the stored minute count for the name, or -1. The loop keeps the last row read, and
	 * the primary key allows at most one.
	 */
	public Integer TimeOfPlay(String player) {
		int TimeOfPlay = -1;
		try {
			connect();
		} catch (SQLException e) {
			e.printStackTrace();
			return TimeOfPlay;
		}
		String sql = "SELECT " + this.sqlPlaytimePlaytime + " FROM "
				+ this.sqlPlaytimeDbName + " WHERE "
				+ this.sqlPlaytimeUsername + "= ?";
		try (PreparedStatement preparedStatement = this.connection
				.prepareStatement(sql)) {
			preparedStatement.setString(1, player);
			preparedStatement.execute();
			ResultSet rs = preparedStatement.getResultSet();
			while (rs.next()) {
				TimeOfPlay = rs.getInt(this.sqlPlaytimePlaytime);
			}
			rs.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return TimeOfPlay;
	}

	@EventHandler
	public void onPlayerDeath(PlayerDeathEvent event) {
		if ((event.getEntity() instanceof Player)) {
			Player player = event.getEntity();
			String playername = player.getName();
			// Nothing happens unless ResetOnDeath is on and the player lacks the exempt
			// permission. The reset message is sent only after the UPDATE runs without an
			// exception.
			if (!this.ResetOnDeath) {
				return;
			}
			if (player.hasPermission("playTime.deathreset.exempt")) {
				return;
			}
			try {
				connect();
			} catch (SQLException e) {
				e.printStackTrace();
				return;
			}
			try {
				String sql = "UPDATE " + this.sqlPlaytimeDbName + " SET "
						+ this.sqlPlaytimePlaytime + "= 0 WHERE "
						+ this.sqlPlaytimeUsername + "= ?";
				PreparedStatement preparedStatement = this.connection
						.prepareStatement(sql);
				preparedStatement.setString(1, playername);
				preparedStatement.executeUpdate();
				preparedStatement.close();
				player.sendMessage(ChatColor.translateAlternateColorCodes('&',
						getConfig().getString("ResetOnDeathMsg",
								"Your time of play as been reset.")));
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	@EventHandler
	public void onPlayerJoin(PlayerJoinEvent event) {
		Player player = event.getPlayer();
		// Every joining player starts unflagged.
		this.mapIsAfk.put(player, false);
		String playername = player.getName();

		int TimeOfPlay = TimeOfPlay(playername);
		// A -1 result inserts a row with 0 minutes. SetTimeTask only runs an UPDATE, so without
		// this row the player's minutes would never be counted.
		if (TimeOfPlay == -1) {
			try {
				connect();
			} catch (SQLException e) {
				e.printStackTrace();
				return;
			}
			try {
				String sql = "INSERT INTO " + this.sqlPlaytimeDbName + " ("
						+ this.sqlPlaytimeUsername + ", "
						+ this.sqlPlaytimePlaytime + ") VALUES (?,0 )";
				PreparedStatement preparedStatement = this.connection
						.prepareStatement(sql);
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

		// Dropping the entry stops the map from holding on to players who have left.
		this.mapIsAfk.remove(player);
	}

	/**
	 * Splits seconds into days, hours and minutes, dropping the leftover seconds and any unit that
	 * is zero. For example, 90 minutes is 5400 s, which gives s=0, m=30, h=1 and d=0, so the
	 * result is "1H:30m". When nothing was appended, as for any input under 60, the LessOneMn text
	 * is returned.
	 */
	public String secondeToHr(long l) {
		String Hr = "";

		long s = l % 60L;
		l /= 60L;
		long m = l % 60L;
		l /= 60L;
		long h = l % 24L;
		l /= 24L;
		long d = l;
		if (d != 0L) {
			Hr = Hr + String.valueOf(d) + "d";
		}
		if (h != 0L) {
			Hr = Hr + String.valueOf(h) + "H:";
		}
		if (m != 0L) {
			Hr = Hr + String.valueOf(m) + "m";
		}
		if (Hr == "") {
			Hr = this.config.getString("LessOneMn",
					"less than one minute");
		}
		return Hr;
	}
}
