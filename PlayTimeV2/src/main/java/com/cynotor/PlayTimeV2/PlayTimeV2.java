/*
 * Bukkit plugin that stores each player's play time in a MySQL table, tracks whether players are
 * AFK, and answers the playtime, playtimedeath and playtimetop commands. onEnable reads connection
 * details, table and column names and feature flags from the config, opens the connection, creates
 * or upgrades the table, registers this class as its own event listener and schedules the AfkTask
 * and SetTimeTask repeating jobs, each given this plugin. Database access goes through the shared
 * connection field, which connect() checks or reopens before each query. The per-player AFK flag
 * lives in mapIsAfk: join sets it false, quit removes it, and activity events clear it.
 */
package com.cynotor.PlayTimeV2;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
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

	/**
	 * Set by connect(): true once the connection answers a test query, false if that query fails.
	 * onEnable only runs the schema setup when it is true.
	 */
	private Boolean Connectsuccess = false;
	private FileConfiguration config;

	private Boolean AfkEnable;
	private Boolean ResetOnDeath;
	private int Interval;

	private String host;
	private String database;
	private String username;
	private String password;

	/**
	 * Table and column names read from the config and pasted into SQL text. Only the onEnable
	 * statements quote them with backticks; the lookup and update queries use them bare.
	 */
	private String sqlPlaytimeUsername;
	private String sqlPlaytimeDbName;
	private String sqlPlaytimePlaytime;
	private String sqlPlaytimePlaytimeDeath;
	private String sqlPlaytimeLastDeath;

	Connection connection;
	
	/**
	 * AFK flag per online player. It is a concurrent map because the chat handler can run off the
	 * main server thread while the other handlers run on it.
	 */
	Map<Player, Boolean> mapIsAfk = new ConcurrentHashMap<Player, Boolean>();
	Map<Player, Integer> timeOfPlay = new HashMap<Player, Integer>();

	public void onEnable() {
		PluginDescriptionFile pdf = this.getDescription();
		config = this.getConfig();
		// copyDefaults plus saveConfig writes any keys missing from config.yml using the bundled
		// defaults, so the reads below find values.
		config.options().copyDefaults(true);
		this.saveConfig();

		host = config.getString("host");
		database = config.getString("databasename");
		username = config.getString("username");
		password = config.getString("password");

		sqlPlaytimeDbName = config.getString("tables.Playtime.Name");
		sqlPlaytimeUsername = config
				.getString("tables.Playtime.collums.Username");
		sqlPlaytimePlaytime = config
				.getString("tables.Playtime.collums.Playtime");
		sqlPlaytimePlaytimeDeath = config.getString("tables.Playtime.collums.PlaytimeDeath");
		sqlPlaytimeLastDeath = config.getString("tables.Playtime.collums.LastDeath");

		AfkEnable = config.getBoolean("AfkEnable");
		ResetOnDeath = config.getBoolean("ResetOnDeath");
		
		
		getLogger().info(pdf.getName() + " version " + pdf.getVersion() + " Try to enabled.");

		// A failure here only prints the trace. Connectsuccess then stays false, and the schema
		// setup below is skipped with a warning.
		try {
			connect();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		
		// Base table: the username, up to 25 characters, is the primary key, so each player has at
		// most one row. Total play time defaults to 0.
		String sql = "CREATE TABLE IF NOT EXISTS " + "`" + sqlPlaytimeDbName
				+ "`" + " (" + "`" + sqlPlaytimeUsername + "`" + " varchar(25)"
				+ "," + "`" + sqlPlaytimePlaytime + "`"
				+ " INT(10) default '0',PRIMARY KEY (`" + sqlPlaytimeUsername + "`) )" + " ";

		// Upgrade for tables created before death tracking. It adds the time-since-death column
		// and the last-death timestamp, both defaulting to 0.
		String sqlAddDeathColumns = "ALTER TABLE " + "`" + database + "`." + "`" + sqlPlaytimeDbName + "` ADD COLUMN `" + sqlPlaytimePlaytimeDeath +"` INT(10) DEFAULT 0,ADD COLUMN `" + sqlPlaytimeLastDeath + "` BIGINT(20) DEFAULT 0";
		
		// Looks up the death column by name, table and schema. Zero matching rows means the
		// upgrade has not been applied yet.
		String sqlFindDeathColumn = "SELECT * FROM information_schema.COLUMNS WHERE `COLUMN_NAME`=? AND `TABLE_NAME`=? AND `TABLE_SCHEMA`=?";
		
		// Run right after the upgrade, so existing players start with their whole play time
		// counted as time since their last death.
		String sqlCopyPlaytime = "UPDATE " + sqlPlaytimeDbName + " SET " + sqlPlaytimePlaytimeDeath + "=" + sqlPlaytimePlaytime;
		
		if (Connectsuccess) {
			PreparedStatement preparedStatement;
			try {
				preparedStatement = connection.prepareStatement(sql);
				preparedStatement.execute();
				preparedStatement.close();
				getLogger().info("Connect to database success.");
				
				// Add the death columns if an older table lacks them
				preparedStatement = connection.prepareStatement(sqlFindDeathColumn);
				preparedStatement.setString(1, sqlPlaytimePlaytimeDeath);
				preparedStatement.setString(2, sqlPlaytimeDbName);
				preparedStatement.setString(3, database);
				preparedStatement.execute();
				ResultSet rs = preparedStatement.getResultSet();
				// Counts rows instead of reading a value; any row at all means the column exists.
				int count = 0;
				while (rs.next()) 
				{
					count++;
				}
				preparedStatement.close();
				// The upgrade and the copy only run while the column is missing. If the ALTER
				// fails, the copy is skipped and the trace is printed.
				if (count==0) 
				{
				preparedStatement = connection.prepareStatement(sqlAddDeathColumns);
				preparedStatement.execute();
				preparedStatement.close();
				preparedStatement = connection.prepareStatement(sqlCopyPlaytime);
				preparedStatement.execute();
				preparedStatement.close();
				getLogger().info("Table update success.");
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
			
		} else {
			getLogger().info("<Warning> Database connection fail !!!");
		}

		// Listeners are registered even when the database is down; each handler that needs the
		// database calls connect() itself.
		getServer().getPluginManager().registerEvents(this, this);
		getLogger().info(pdf.getName() + " version " + pdf.getVersion() + " by exampleauthor is enabled.");
		
		// The AFK task starts after 40 ticks and repeats every AfkTime seconds, converted at 20
		// ticks per second. For example, AfkTime 300 gives a period of 6000 ticks.
		if (AfkEnable){
			getServer().getScheduler().scheduleSyncRepeatingTask(this, new AfkTask(this),
					40L, config.getLong("AfkTime") * 20L);
		}
		// Runs every 200 ticks, about ten seconds at 20 ticks per second, starting after one tick,
		// whether or not AFK tracking is on.
		getServer().getScheduler().scheduleSyncRepeatingTask(this, new SetTimeTask(this),
				1L, 200L);
		
	}

	public void SetIsAfk(Player player, boolean setafk) {
		mapIsAfk.put(player, setafk);
	}
	
	/**
	 * Sends the AFK-on text only when the player is not yet AFK, and the AFK-off text only when
	 * the player currently is. It must therefore be called before SetIsAfk changes the flag. Texts
	 * come from IsAfkTrue or IsAfkFalse, with & colour codes translated.
	 */
	public void msgAfk(Player player, Boolean setafk){
		if (setafk){
			if (GetIsAfk(player)){
				return;
			}else{
				player.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("IsAfkTrue","You are now AFK,your time of game not any more counted ")));
				return;
			}
		}else{
			if (!setafk){
				if (!GetIsAfk(player)){
				return;
				}else{
				player.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("IsAfkFalse","You don't are afk,your time of game is counted ")));
				return;
				}
			}
		}
	}

	/**
	 * Treats an unknown player as not AFK and stores false for them. The msgAfk call then sees the
	 * stored false and sends nothing, so the two methods do not call each other endlessly.
	 */
	public boolean GetIsAfk(Player player) {
		if (!mapIsAfk.containsKey(player)){
			mapIsAfk.put(player, false);
			msgAfk(player, false);
		}
		return mapIsAfk.get(player);
	}

	/**
	 * Any block break by an AFK player ends AFK. The message goes out first, while the flag is
	 * still true, and then the flag is cleared. The four handlers below repeat this pattern.
	 */
	@EventHandler
	public void onBlockbreak(BlockBreakEvent e) {
		if (!(e.getPlayer() instanceof Player))
			return;
		if (!GetIsAfk(e.getPlayer()))
			return;
		msgAfk(e.getPlayer(), false);
		SetIsAfk(e.getPlayer(), false);
	}
	
	@EventHandler
	public void onBlockPlace(BlockPlaceEvent e) {
		if (!(e.getPlayer() instanceof Player))
			return;
		if (!GetIsAfk(e.getPlayer()))
			return;
		msgAfk(e.getPlayer(), false);
		SetIsAfk(e.getPlayer(), false);
	}
	
	@EventHandler
	public void onPlayerMove(PlayerMoveEvent e) {
		if (!(e.getPlayer() instanceof Player))
			return;
		if (!GetIsAfk(e.getPlayer()))
			return;
		msgAfk(e.getPlayer(), false);
		SetIsAfk(e.getPlayer(), false);
	}

	@EventHandler
	public void onPlayerCommand(PlayerCommandPreprocessEvent e) {
		if (!(e.getPlayer() instanceof Player))
			return;
		if (!GetIsAfk(e.getPlayer()))
			return;
		msgAfk(e.getPlayer(), false);
		SetIsAfk(e.getPlayer(), false);
	}
	
	/**
	 * Chat may arrive on an asynchronous thread, which is why mapIsAfk is a concurrent map.
	 */
	@EventHandler
	public void onPlayerChat(AsyncPlayerChatEvent e) {
		if (!(e.getPlayer() instanceof Player))
			return;
		if (!GetIsAfk(e.getPlayer()))
			return;
		msgAfk(e.getPlayer(), false);
		SetIsAfk(e.getPlayer(), false);
	}

	/**
	 * Handles the three commands by label; console senders only get a log line. Every branch
	 * returns true, so Bukkit never prints the command's usage text.
	 */
	public boolean onCommand(CommandSender sender, Command command,
			String label, String[] args) {

		Player player = null;

		if (sender instanceof Player) {
			player = (Player) sender;
		}
		if (player == null) {
			getLogger().info("No use this commande in the console");
			return true;
		}

		if (label.equalsIgnoreCase("playtime")) {
			if (!player.hasPermission("playtime.see")) {
				player.sendMessage(ChatColor.translateAlternateColorCodes('&',
						config.getString("NoPerm",
								"You don't ave permission to do this")));
				return true;
			}
			// With an argument, the first one is taken as another player's name and needs the
			// extra permission; any further arguments are ignored.
			if (args.length != 0) {
				if (!player.hasPermission("playtime.see.other")) {
					player.sendMessage(ChatColor.translateAlternateColorCodes(
							'&',
							config.getString("NoPermOther",
									"You don't ave permission to do this")));
					return true;
				}
				// -1 means the player has no row or the lookup failed.
				int TimePlayed = TimeOfPlay(args[0]);
				if (TimePlayed == -1){
					player.sendMessage(ChatColor.translateAlternateColorCodes(
							'&',
							config.getString("PlayerNotExist",
									"This player doesn't exist")));
					return true;
				}
				// Stored play time is in minutes, while secondeToHr takes seconds, hence the
				// factor 60. For example, 125 becomes 7500 s, shown as 2H:5m.
				String HrTimePlayer = secondeToHr(TimePlayed * 60);
				String SeeOtherPlayerMsg = config.getString("SeeOtherPlayer","%player% ave played %time%.");
				// Placeholders are replaced with replaceAll, whose first argument is a regular
				// expression; the percent-sign names contain no special regex characters.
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
			} else {
				int TimePlayed = TimeOfPlay(sender.getName());
				if (TimePlayed == -1){
					player.sendMessage(ChatColor.translateAlternateColorCodes(
							'&',
							config.getString("PlayerNotExist",
									"This player doesn't exist")));
					return true;
				}
				String HrTimePlayer = secondeToHr(TimePlayed * 60);
				String SeePlayerMsg = config.getString("SeePersonnalTime","%player%,you ave play %time%.");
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
			}
			return true;
		} else if (label.equalsIgnoreCase("playtimedeath")) {
			if (!player.hasPermission("playtime.see.death")) {
				player.sendMessage(ChatColor.translateAlternateColorCodes('&',
						config.getString("NoPerm",
								"You don't ave permission to do this")));
				return true;
			}
			if (args.length != 0) {
				// The permission node for another player's death time ends in .over, unlike the
				// .other node used by /playtime.
				if (!player.hasPermission("playtime.see.death.over")) {
					player.sendMessage(ChatColor.translateAlternateColorCodes(
							'&',
							config.getString("NoPermOther",
									"You don't ave permission to do this")));
					return true;
				}
				DeathTimeReturn result = TimeOfPlayBeforeDeath(args[0]);
				int TimePlayed = result.getDeathTime();
				long LastDeath = result.getLastDeath();
				// LastDeath is in epoch milliseconds, written by onPlayerDeath. 0 is the column
				// default for players with no recorded death.
				Date LastDeathDate = new Date(LastDeath);
				if (TimePlayed == -1){
					player.sendMessage(ChatColor.translateAlternateColorCodes(
							'&',
							config.getString("PlayerNotExist",
									"This player doesn't exist")));
					return true;
				}
				
				
				String HrTimePlayer = secondeToHr(TimePlayed * 60);
				String SeeOtherPlayerMsg = config.getString("SeeOtherPlayerDeath","%player% has played %time% since his last death on %lastdeath%.");
				
				// A zero timestamp switches to the unknown-death text. The player and time
				// placeholders are still filled in if that text contains them.
				if (LastDeath == 0){
					SeeOtherPlayerMsg = config.getString("NeverDeathOver","The last death of this player is unknown!!");
				}
				
				if (SeeOtherPlayerMsg.contains("%player%")) {
					SeeOtherPlayerMsg = SeeOtherPlayerMsg.replaceAll(
							"%player%", args[0]);
				}
				if (SeeOtherPlayerMsg.contains("%time%")) {
					SeeOtherPlayerMsg = SeeOtherPlayerMsg.replaceAll("%time%",
							HrTimePlayer);
				}
				// The date shows day, full month name, four-digit year and 24-hour time, in the
				// server's default locale and time zone.
				SimpleDateFormat formater = new SimpleDateFormat("dd MMMM yyyy HH:mm:ss");
				String LastDeathHr = formater.format(LastDeathDate);
				if (SeeOtherPlayerMsg.contains("%lastdeath%")) {
					SeeOtherPlayerMsg = SeeOtherPlayerMsg.replaceAll("%lastdeath%",
							LastDeathHr);
				}
				player.sendMessage(ChatColor.translateAlternateColorCodes('&',
						SeeOtherPlayerMsg));
			} else {
				DeathTimeReturn result = TimeOfPlayBeforeDeath(sender.getName());
				int TimePlayed = result.getDeathTime();
				long LastDeath = result.getLastDeath();
				Date LastDeathDate = new Date(LastDeath);
				if (TimePlayed == -1){
					player.sendMessage(ChatColor.translateAlternateColorCodes(
							'&',
							config.getString("PlayerNotExist",
									"This player doesn't exist")));
					return true;
				}
				String HrTimePlayer = secondeToHr(TimePlayed * 60);
				String SeePlayerMsg = config.getString("SeePersonnalTimeDeath","%player%,you've played %time% since your last death on %lastdeath%.");
				if (LastDeath == 0){
					SeePlayerMsg = config.getString("NeverDeath","Your last death is unknown !!");
				}
				if (SeePlayerMsg.contains("%player%")) {
					SeePlayerMsg = SeePlayerMsg.replaceAll("%player%",
							player.getName());
				}
				if (SeePlayerMsg.contains("%time%")) {
					SeePlayerMsg = SeePlayerMsg.replaceAll("%time%",
							HrTimePlayer);
				}
				SimpleDateFormat formater = new SimpleDateFormat("dd MMMM yyyy HH:mm:ss");
				String LastDeathHr = formater.format(LastDeathDate);
				if (SeePlayerMsg.contains("%lastdeath%")) {
					SeePlayerMsg = SeePlayerMsg.replaceAll("%lastdeath%",
							LastDeathHr);
				}
				player.sendMessage(ChatColor.translateAlternateColorCodes('&',
						SeePlayerMsg));
			}
			return true;
		}else if (label.equalsIgnoreCase("playtimetop")) {
			// Without an argument ten entries are shown, and this default is not checked against
			// the TopTenMin/TopTenMax range.
			int lengthRequest = 10;
			if (!player.hasPermission("playtime.see.top")) {
				player.sendMessage(ChatColor.translateAlternateColorCodes('&',
						config.getString("NoPerm",
								"You don't ave permission to do this")));
				return true;
			}
			if (args.length != 0) {
				// isInt guards parseInt, so a non-numeric argument gives the ErrorTopTen text
				// instead of an exception.
				if (!isInt(args[0])){
					player.sendMessage(ChatColor.translateAlternateColorCodes(
							'&',
							config.getString("ErrorTopTen",
									"You don't use command correctly")));
					return true;
				}
				lengthRequest = Integer.parseInt(args[0]);
				// The bounds are inclusive. With the defaults 5 and 30, the values 5 and 30 pass,
				// while 4 and 31 are refused.
				if (lengthRequest < config.getInt("TopTenMin",5) || lengthRequest > config.getInt("TopTenMax",30)){
					player.sendMessage(ChatColor.translateAlternateColorCodes(
							'&',
							config.getString("ErrorTopTenRange",
									"This number not allowed")));
					return true;
				}
			}
				// On a database failure both lists are empty, so only the header line is sent.
				TopTenReturn result = getTopTen(lengthRequest);
				List<String> userNameList = result.getUserNamelist();
				List<Integer> userTimeList = result.getTimeNameList();
				String topTenAnnounce = config.getString("TopTen", "top %value% result.");
				// The header shows the requested count even when fewer players are stored.
				topTenAnnounce = topTenAnnounce.replaceAll("%value%", String.valueOf(lengthRequest));
				player.sendMessage(ChatColor.translateAlternateColorCodes(
						'&',
						topTenAnnounce));
				// Names and times are parallel lists filled in the same loop, so index i refers to
				// the same player in both.
				for (int i =0 ; i < userNameList.size() ; i++){
					String playername = userNameList.get(i);
					int time = userTimeList.get(i);

					String topTenMsg = config.getString("TopTenMsg","%player% ave played %time%.");
					topTenMsg = topTenMsg.replaceAll("%player%", playername);
					topTenMsg = topTenMsg.replaceAll("%time%", secondeToHr(time*60));
					player.sendMessage(ChatColor.translateAlternateColorCodes('&', topTenMsg));
				}
			return true;
		}
		return true;
	}

	/**
	 * Returns the stored play time in minutes. It returns -1 if the player has no row, connect()
	 * throws, or the query fails. The loop keeps the last row, but the primary key allows at most
	 * one.
	 */
	public Integer TimeOfPlay(String player) {
		int TimeOfPlay = -1;
		try {
			connect();
		} catch (SQLException e) {
			e.printStackTrace();
			return TimeOfPlay;
		}
		String sql = "SELECT " + sqlPlaytimePlaytime + " FROM "
				+ sqlPlaytimeDbName + " WHERE " + sqlPlaytimeUsername + "= ?";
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
	
	public DeathTimeReturn TimeOfPlayBeforeDeath(String player) {		
		// -1 marks "not found", and callers check it before using the timestamp.
		DeathTimeReturn result = new DeathTimeReturn(-1, 1L);
		try {
			connect();
		} catch (SQLException e) {
			e.printStackTrace();
			return result;
		}
		String sql = "SELECT " + sqlPlaytimePlaytimeDeath + "," + sqlPlaytimeLastDeath + " FROM "
				+ sqlPlaytimeDbName + " WHERE " + sqlPlaytimeUsername + "= ?";
		try (PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
			preparedStatement.setString(1, player);
			preparedStatement.execute();
			ResultSet rs = preparedStatement.getResultSet();
			while (rs.next()) {
				 result = new DeathTimeReturn(rs.getInt(sqlPlaytimePlaytimeDeath), rs.getLong(sqlPlaytimeLastDeath));
			}
			rs.close();
			return result;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Returns up to lengthRequest players ordered by play time, highest first, with the limit
	 * bound as a query parameter. Any failure yields two empty lists.
	 */
	public TopTenReturn getTopTen(int lengthRequest){
		TopTenReturn result = new TopTenReturn(new ArrayList<String>(), new ArrayList<Integer>());
		List<String> userNameList = new ArrayList<String>();
		List<Integer> userTimeList = new ArrayList<Integer>();
		try {
			connect();
		} catch (SQLException e) {
			e.printStackTrace();
			return result;
		}
		String sql = "SELECT " + sqlPlaytimePlaytime + "," + sqlPlaytimeUsername + " FROM "
				+ sqlPlaytimeDbName + " ORDER BY " + sqlPlaytimePlaytime +" DESC LIMIT ?";
		try (PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
			preparedStatement.setInt(1, lengthRequest);

			preparedStatement.execute();
			ResultSet rs = preparedStatement.getResultSet();
			while (rs.next()) {
				 userNameList.add(rs.getString(sqlPlaytimeUsername));
				 userTimeList.add(rs.getInt(sqlPlaytimePlaytime));
			}
			
			result = new TopTenReturn(userNameList , userTimeList);
			rs.close();
			return result;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;

	}

	@EventHandler
	public void onPlayerDeath(PlayerDeathEvent event) {
	     // The timestamp is in epoch milliseconds; the death-time command turns it back into a
	     // Date for display.
	     long date = (new Date()).getTime();
		if (event.getEntity() instanceof Player) {
			Player player = event.getEntity();
			String playername = player.getName();
			PreparedStatement preparedStatement;

			// When ResetOnDeath is off nothing is written, so the last-death timestamp keeps its
			// old value.
			if (ResetOnDeath){
				
				// Players holding this permission keep both their since-death counter and their
				// previous death timestamp.
				if (player.hasPermission("playTime.deathreset.exempt")){
					return;
				}
				try {
					connect();
				} catch (SQLException e) {
					e.printStackTrace();
					return;
				}
				// Only the since-death counter is zeroed; the total play-time column is left
				// untouched, so /playtime keeps its count.
				String sql = "UPDATE " + sqlPlaytimeDbName + " SET "
						+ sqlPlaytimePlaytimeDeath + "= 0," + sqlPlaytimeLastDeath 
						+ "= ? WHERE "+ sqlPlaytimeUsername + "= ?";

				try {
					preparedStatement = connection.prepareStatement(sql);
					preparedStatement.setLong(1, date);
					preparedStatement.setString(2, playername);
					preparedStatement.executeUpdate();
					preparedStatement.close();
					player.sendMessage(ChatColor.translateAlternateColorCodes('&', this.getConfig().getString("ResetOnDeathMsg","Your time of play as been reset.")));
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@EventHandler
	public void onPlayerJoin(PlayerJoinEvent event) {

		Player player = event.getPlayer();
		// Every joining player starts as not AFK, replacing any entry left over.
		mapIsAfk.put(player, false);
		String playername = player.getName();
		PreparedStatement preparedStatement;
		// -1 covers both a new player and a failed lookup. In either case, an insert with play
		// time 0 is attempted if connect() succeeds; if a row already exists, the primary key
		// rejects it and the error is only printed.
		int TimeOfPlay = TimeOfPlay(playername);

		if (TimeOfPlay == -1) {
			try {
				connect();
			} catch (SQLException e) {
				e.printStackTrace();
				return;
			}
			// The death columns keep their defaults of 0, so a new player gets the unknown-death
			// text until a death is recorded.
			String sql = "INSERT INTO " + sqlPlaytimeDbName + " ("
					+ sqlPlaytimeUsername + ", " + sqlPlaytimePlaytime
					+ ") VALUES (?,0 )";

			try {
				preparedStatement = connection.prepareStatement(sql);
				preparedStatement.setString(1, playername);
				preparedStatement.executeUpdate();
				preparedStatement.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Makes sure the connection is open. A probe query detects a lost link, a missing or closed
	 * connection is reopened from the config values, and a second probe sets Connectsuccess. It
	 * throws only if opening the connection fails, which leaves Connectsuccess unchanged.
	 */
	public void connect() throws SQLException {
		// Close a connection whose link to the server was lost (SQL state 08S01)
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
			connection = DriverManager.getConnection("jdbc:mysql://" + host
					+ "/" + database, username, password);
		}
		Connectsuccess = true;
		// The second probe checks the possibly new connection. An error other than a lost link
		// leaves the connection open but still marks it as failed.
		try (PreparedStatement check = connection.prepareStatement("SELECT 1;")) {
			check.execute();
		} catch (SQLException ex) {
			if ("08S01".equals(ex.getSQLState())) {
				connection.close();
			}
			Connectsuccess = false;
		}

	}



	@EventHandler
	public void onPlayerQuit(PlayerQuitEvent event) {
		Player player = event.getPlayer();
		// Dropping the entry keeps the map limited to online players; a later lookup for this
		// player would re-create the entry as not AFK.
		mapIsAfk.remove(player);
		
	}
	
	/**
	 * Splits a second count into days, hours and minutes; leftover seconds are dropped and zero
	 * parts are left out. For example, 90000 s gives 0 s, 0 m, 1 h and 1 d, shown as 1d1H:, while
	 * 7500 s gives 2H:5m.
	 */
	public String secondeToHr(long l){
		String Hr = "";
		long s = l % 60;
		l /= 60;
		long m = l % 60;
		l /= 60;
		long h = l % 24;
		l /= 24;
		long d = l;
		
		if (d != 0){
			Hr = String.valueOf(d) + "d";
		}
		if (h != 0){
			Hr = Hr + String.valueOf(h) + "H:";
		}
		if (m !=0){
			Hr = Hr + String.valueOf(m) + "m";
		}
		// Hr still holds the initial literal only when no part was appended, meaning under 60
		// seconds, which produces the LessOneMn text.
		if (Hr == ""){
			Hr = config.getString("LessOneMn", "less than one minute");
		}
		return Hr;
		}
	
	/**
	 * Used by /playtimetop. Any text Integer.parseInt rejects returns false, including numbers
	 * outside the int range such as 99999999999.
	 */
	public static boolean isInt(String string) {
		try {
		    Integer.parseInt(string);
		    return true;
		} catch (NumberFormatException nFE) {
		    return false;
		}
	    }

}
