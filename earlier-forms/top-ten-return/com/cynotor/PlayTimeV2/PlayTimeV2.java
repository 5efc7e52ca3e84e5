/*
 * A Bukkit plugin that keeps each player's playtime in a MySQL table, tracks whether online
 * players are AFK, and answers the /playtime and /playtimetop commands. onEnable reads the config,
 * opens the shared connection, creates the table, registers this class as the listener and
 * schedules AfkTask and SetTimeTask, passing each one the plugin instance. Every database method
 * calls connect() first so it can reuse the one Connection or reopen it. Joining inserts a zero
 * row for unknown names, and activity events clear the AFK flag. The commands read rows and format
 * the stored value as minutes through secondeToHr.
 */
package com.cynotor.PlayTimeV2;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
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

public class PlayTimeV2 extends JavaPlugin implements Listener{
	
	private FileConfiguration config;
	/**
	 * Filled by config.getBoolean in onEnable and later unboxed in comparisons, so they hold a
	 * value only after onEnable has run.
	 */
	private Boolean AfkEnable,ResetOnDeath;
	private int Interval;
	/**
	 * The table and column names from the config are joined into each SQL string, while player
	 * names are bound as ? parameters.
	 */
	private String host,database,username,password,sqlPlaytimeUsername,sqlPlaytimeDbName,sqlPlaytimePlaytime;
	/**
	 * A single connection shared by every query; connect() probes it and reopens it before each
	 * use.
	 */
	Connection connection;
	
	/**
	 * One AFK flag per online player: set false on join and removed on quit. It is concurrent
	 * because onPlayerChat handles AsyncPlayerChatEvent, which can run off the main server thread.
	 */
	Map<Player, Boolean> mapIsAfk = new ConcurrentHashMap<>();
	
	Map<Player, Integer> timeOfPlay = new HashMap<>();

	public void onEnable(){
		
		// creates the config and stuff
		PluginDescriptionFile pdf = this.getDescription();
		this.config = getConfig();
	    // copyDefaults followed by saveConfig writes any missing default keys into the config
	    // file, so the getString calls below find them.
	    this.config.options().copyDefaults(true);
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
		
	    // connect to the SQL db
        try {
			// If connecting fails, the stack trace is printed and enabling continues with
			// connection still null.
			connect();
		} catch (SQLException e) {
			e.printStackTrace();
		}
        
        // creates the playtime table
        String sql = "CREATE TABLE IF NOT EXISTS `" + sqlPlaytimeDbName + "` ("
			+ "`" + sqlPlaytimeUsername + "` varchar(25),"
			+ "`" + sqlPlaytimePlaytime + "` INT(10) default '0',"
			+ "PRIMARY KEY (`" + sqlPlaytimeUsername + "`) ) ";        
        // Skipped when the connection failed. The username is varchar(25) and the primary key, so
        // each name has at most one row, and playtime defaults to 0.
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
        getLogger().info(pdf.getName() + " version " + pdf.getVersion() + " by plugindev is enabled.");
        if (AfkEnable == true){
        	// The first run comes after 40 ticks, then one run every AfkTime seconds at 20 ticks
        	// per second; for example, AfkTime 300 gives a period of 6000 ticks.
        	getServer().getScheduler().scheduleSyncRepeatingTask(this, new AfkTask(this), 40L, config.getLong("AfkTime") * 20L);
        }
        
        // Scheduled whether or not AFK tracking is on: the first run comes after 1 tick, then one
        // every 200 ticks, which is about ten seconds.
        getServer().getScheduler().scheduleSyncRepeatingTask(this, new SetTimeTask(this), 1L, 200L);
	}

    /**
     * Only overwrites the flag and sends no message; callers that want a notice call msgAfk first.
     */
    public void SetIsAfk(Player player, boolean setafk) {
        mapIsAfk.put(player, setafk);
    }
    
    public void msgAfk(Player player, Boolean setafk) {
    	// Sends a message only when the requested state differs from the stored flag, so it must
    	// run before SetIsAfk. If the player is already AFK and setafk is true, nothing is sent.
    	if (setafk == true && GetIsAfk(player) == false ){
    		player.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("IsAfkTrue", "You are now AFK,your time of game not any more counted ")));
    	}
    	if (setafk == false && GetIsAfk(player) == true ){
    		player.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("IsAfkFalse", "You don't are afk,your time of game is counted ")));
    	}
    }
    
    public boolean GetIsAfk(Player player) {
        // players not tracked yet count as not afk
        Boolean isAfk = mapIsAfk.get(player);
        return isAfk != null && isAfk;
    }
    
    public void connect() throws SQLException {

		// A SELECT 1 probes the existing connection. Only a failure with SQLState 08S01 closes it;
		// any other error is swallowed and the connection is kept.
		if (connection != null) {
			try (PreparedStatement check = connection.prepareStatement("SELECT 1;")) {
				check.execute();
			} catch (SQLException ex) {
				if ("08S01".equals(ex.getSQLState())) {
					connection.close();
				}
			}
		}
		// Opens a new connection when none exists or the probe closed it; a failure here is thrown
		// to the caller.
		if ((connection == null) || connection.isClosed()) {
		connection = DriverManager
	            .getConnection("jdbc:mysql://" + host + "/" + database, username , password);
		}
    }
	
    @EventHandler
    public void onBlockbreak(BlockBreakEvent e)
    {
        // Each of these activity handlers returns early for players who are not AFK, so a move
        // causes no message or map write. msgAfk runs before SetIsAfk because it compares against
        // the old flag.
        if (GetIsAfk(e.getPlayer()) == false) return;
        msgAfk(e.getPlayer(),false);
        SetIsAfk(e.getPlayer(), false);
    }
    
    @EventHandler
    public void onBlockPlace(BlockPlaceEvent e)
    {
        if (GetIsAfk(e.getPlayer()) == false) return;
        msgAfk(e.getPlayer(),false);
        SetIsAfk(e.getPlayer(), false);
    }
    
    @EventHandler
    public void onPlayerMove(PlayerMoveEvent e)
    {
        if (GetIsAfk(e.getPlayer()) == false) return;
        msgAfk(e.getPlayer(),false);
        SetIsAfk(e.getPlayer(), false);
    }
    
    @EventHandler
    public void onPlayerCommand(PlayerCommandPreprocessEvent e)
    {
        if (GetIsAfk(e.getPlayer()) == false) return;
        msgAfk(e.getPlayer(),false);
        SetIsAfk(e.getPlayer(), false);
    }
    
    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent e)
    {
        if (GetIsAfk(e.getPlayer()) == false) return;
        msgAfk(e.getPlayer(),false);
        SetIsAfk(e.getPlayer(), false);
    }
    
    /**
     * Console senders are turned away. Dispatch goes by the label that was typed, and every path
     * returns true, so Bukkit never prints the usage text.
     */
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
    	Player player = null;
    	
    	if (sender instanceof Player) player = (Player) sender;
 
    	if (player == null) {
    		getLogger().info("No use this commande in the console");
    		return true;
    	}
    	
    	// if the command is playtime, if the player can see he's personal time, see other's time, or no permission.
    	if(label.equalsIgnoreCase("playtime")) {
    		if (!player.hasPermission("playtime.see")) {
    			player.sendMessage(ChatColor.translateAlternateColorCodes('&', config.getString("NoPerm", "You don't ave permission to do this")));
        		return true;
    		}
    		// Looking up another player needs playtime.see.other on top of playtime.see.
    		if (args.length != 0) {
    			if(!player.hasPermission("playtime.see.other")) {
    				player.sendMessage(ChatColor.translateAlternateColorCodes('&', config.getString("NoPermOther", "You don't ave permission to do this")));
    				return true;
    			}
    			int TimePlayed = TimeOfPlay(args[0]);
    			// -1 means no row exists or the lookup failed.
    			if (TimePlayed == -1) {
    				player.sendMessage(ChatColor.translateAlternateColorCodes('&', config.getString("PlayerNotExist", "This player doesn't exist")));
    				return true;
    			} else {
    				// The stored value is treated as minutes: 125 becomes 7500 seconds, which
    				// secondeToHr formats as "2H:5m".
    				String HrTimePlayer = secondeToHr(TimePlayed * 60);
        			String SeeOtherPlayerMsg = config.getString("SeeOtherPlayer","%player% ave played %time%.");
        			if (SeeOtherPlayerMsg.contains("%player%")) {
        				SeeOtherPlayerMsg = SeeOtherPlayerMsg.replaceAll("%player%", args[0]);
        			}
        			if (SeeOtherPlayerMsg.contains("%time%")) {
        				SeeOtherPlayerMsg = SeeOtherPlayerMsg.replaceAll("%time%", HrTimePlayer);
        			}
        			player.sendMessage(ChatColor.translateAlternateColorCodes('&', SeeOtherPlayerMsg));
    			}
    		} else {    			
    			int TimePlayed = TimeOfPlay(sender.getName());
    			String HrTimePlayer = secondeToHr(TimePlayed * 60);
    			String SeePlayerMsg = config.getString("SeePersonnalTime","%player%,you ave play %time%.");
    			if (SeePlayerMsg.contains("%player%")) {
    				SeePlayerMsg = SeePlayerMsg.replaceAll("%player%", player.getName());
    			}
    			if (SeePlayerMsg.contains("%time%")) {
    				SeePlayerMsg = SeePlayerMsg.replaceAll("%time%", HrTimePlayer);
    			}
    			player.sendMessage(ChatColor.translateAlternateColorCodes('&', SeePlayerMsg));
    		}
    		return true;
    	} else if(label.equalsIgnoreCase("playtimetop")) {	
    		// Without an argument 10 rows are shown. An argument must parse as an int and lie
    		// between TopTenMin and TopTenMax, 5 and 30 by default, so "/playtimetop 40" is
    		// refused.
    		int lengthRequest = 10;
    		if (!player.hasPermission("playtime.see.top")) {
    			player.sendMessage(ChatColor.translateAlternateColorCodes('&', config.getString("NoPerm", "You don't ave permission to do this")));
        		return true;
    		}
    		if (args.length != 0) {
    			if (!isInt(args[0])) {
    				player.sendMessage(ChatColor.translateAlternateColorCodes('&', config.getString("ErrorTopTen", "You don't use command correctly")));
            		return true;
    			}
    			lengthRequest = Integer.parseInt(args[0]);
    			if (lengthRequest < config.getInt("TopTenMin", 5) || lengthRequest > config.getInt("TopTenMax", 30)) {
    				player.sendMessage(ChatColor.translateAlternateColorCodes('&', config.getString("ErrorTopTenRange", "This number not allowed")));
    				return true;
    			}
    		}
    		TopTenReturn result = getTopTen(lengthRequest);
    		List<String> userNameList = result.getUserNamelist();
    		List<Integer> userTimeList = result.getTimeNameList();
    		String topTenAnnounce = config.getString("TopTen","top %value% result.");
    		// The header shows the requested count, not the number of rows returned.
    		topTenAnnounce = topTenAnnounce.replaceAll("%value%",String.valueOf(lengthRequest));
			player.sendMessage(ChatColor.translateAlternateColorCodes('&', topTenAnnounce));
    		// The loop runs over the names list, which may be shorter than lengthRequest or empty.
    		for (int i = 0; i < userNameList.size(); i++) {
    			String playername = userNameList.get(i);
    			int time = userTimeList.get(i);
    			String topTenMsg = config.getString("TopTenMsg", "%player% ave played %time%.");
    			topTenMsg = topTenMsg.replaceAll("%player%",playername);
    			topTenMsg = topTenMsg.replaceAll("%time%", secondeToHr(time * 60));
    			player.sendMessage(ChatColor.translateAlternateColorCodes('&', topTenMsg));
    		}
    		return true;
    	}	
		// Any other label falls through and still returns true.
		return true;
    }
	
	/**
	 * Returns the stored playtime, or -1 when connecting fails, the query fails or no row matches.
	 * Usernames are the primary key, so the loop sees at most one row.
	 */
	public Integer TimeOfPlay(String player) {
		int TimeOfPlay = -1;
		try {
			connect();
		} catch (SQLException e) {
			e.printStackTrace();
			return TimeOfPlay;
		}
		String sql = "SELECT " + sqlPlaytimePlaytime + " FROM " + sqlPlaytimeDbName + " WHERE " + sqlPlaytimeUsername + "= ?";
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
	
	/**
	 * Never returns null: if connecting or querying fails, both lists are empty. Rows come highest
	 * playtime first, capped by the LIMIT bound to lengthRequest.
	 */
	public TopTenReturn getTopTen(int lengthRequest) {
		TopTenReturn result = new TopTenReturn(new ArrayList<String>(), new ArrayList<Integer>());
		List<String> userNameList = new ArrayList<String>();
		List<Integer> userTimeList = new ArrayList<Integer>();
		try {
			connect();
		} catch (SQLException e) {
			e.printStackTrace();
			return result;
		}
		String sql ="SELECT " + sqlPlaytimePlaytime + "," + sqlPlaytimeUsername + " FROM " + sqlPlaytimeDbName + " ORDER BY " + sqlPlaytimePlaytime + " DESC LIMIT ?";
		try (PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
			preparedStatement.setInt(1, lengthRequest);
			preparedStatement.execute();
			ResultSet rs = preparedStatement.getResultSet();
	
			while (rs.next()) {
				userNameList.add(rs.getString(sqlPlaytimeUsername));
				userTimeList.add(rs.getInt(sqlPlaytimePlaytime));
			}
			// Built only after every row is read, so a failure partway through returns the empty
			// result set up at the start.
			result = new TopTenReturn(userNameList,userTimeList);
			rs.close();
			return result;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	@EventHandler
	public void onPlayerDeath(PlayerDeathEvent event) {
		//Check the entity is a player
		if (event.getEntity() instanceof Player) {
			Player player = event.getEntity();
			String playername = player.getName();
			//if reset on death isn't enable do nothing
			if (ResetOnDeath == false) {
				return;
			}
			//if the death player ave the perm playtime.deathreset.exempt do nothing
			if (player.hasPermission("playTime.deathreset.exempt")) {
				return;
			}
			//if the death player ave don't ave playtime.deathreset.exempt set his time of play to
			//0
			try {
				connect();
			} catch (SQLException e) {
				e.printStackTrace();
				return;
			}
			try {
				
				// Sets the stored playtime to 0. If no row matches, zero rows change and the
				// message is still sent.
				String sql ="UPDATE " + sqlPlaytimeDbName + " SET " + sqlPlaytimePlaytime + "= 0 " + "WHERE " + sqlPlaytimeUsername + "= ?";
				PreparedStatement preparedStatement = connection.prepareStatement(sql);
				preparedStatement.setString(1, playername);
				preparedStatement.executeUpdate();
				preparedStatement.close();
				//send to the death player a msg to alert he's time of play as been reset
				player.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("ResetOnDeathMsg", "Your time of play as been reset.")));
				return;
				}
			catch (SQLException e) {
				e.printStackTrace();
				}
		}
	}
	
	@EventHandler
	public void onPlayerJoin(PlayerJoinEvent event) {
		Player player = event.getPlayer();
		// Each session starts as not AFK.
		mapIsAfk.put(player,  false);
		String playername = player.getName();
		
		int TimeOfPlay = TimeOfPlay(playername);
		
		// -1 is taken to mean a new name, so a row with playtime 0 is inserted. If the lookup
		// failed while a row already exists, the insert fails on the primary key and the error is
		// printed.
		if (TimeOfPlay == -1) {
			
			try {
				connect();
			} catch (SQLException e) {
				e.printStackTrace();
				return;
			}
			try {
				
				String sql ="INSERT INTO " + sqlPlaytimeDbName + " (" + sqlPlaytimeUsername + ", " + sqlPlaytimePlaytime + ") VALUES (?,0 )";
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
		// Removing the entry keeps the map limited to players who are online.
		mapIsAfk.remove(player);
	}
	
	/**
	 * Splits seconds into days, hours mod 24 and minutes mod 60; leftover seconds are not shown
	 * and zero parts are left out. For example, 90061 gives d=1, h=1, m=1, which becomes
	 * "1d1H:1m".
	 */
	public String secondeToHr(long l) {
		String Hr = "";
		long s = l % 60;
		l = l / 60;
		long m = l % 60;
		l = l / 60;
		long h = l % 24;
		l = l / 24;
		long d = l;
		
		if (d != 0) {
			Hr =  String.valueOf(d)+ "d";
		}
		if (h != 0) {
			Hr = Hr+ String.valueOf(h) + "H:";
		}
		if (m != 0) {
			Hr = Hr + String.valueOf(m) + "m";
		}
		
		// Reached when every shown part is zero, for example 59 seconds.
		if (Hr == "") Hr = config.getString("LessOneMn", "less than one minute");
		return Hr;
	}
	
	/**
	 * True exactly when Integer.parseInt accepts the string: "12" passes, while "1.5", "" or
	 * values beyond the int range fail.
	 */
	public static boolean isInt(String string)
	{
	   try {
	       Integer.parseInt(string);
	       return true;
	   } catch (NumberFormatException nFE) {
	       return false;
	   }
	}
}
