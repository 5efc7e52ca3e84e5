/*
 * Flags idle players. Each run compares the location of every counted, non-exempt online player
 * with the location stored on the previous run. An exact match marks the player AFK in the map
 * shared with the plugin, where SetTimeTask skips them and the activity handlers clear the flag.
 */
package com.cynotor.PlayTimeV2;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

public class AfkTask implements Runnable {
	final PlayTimeV2 plugin;
	final Map<Player,Boolean> mapIsAfk;
	public AfkTask(PlayTimeV2 plugin){
		this.mapIsAfk = plugin.mapIsAfk;
		this.plugin = plugin;
	}
	private Map<Player,Location> mapStorePostion = new HashMap<Player,Location>();
	@SuppressWarnings("deprecation")
	public void run(){		
		for (Player player : Bukkit.getServer().getOnlinePlayers() ){
			if(!player.hasPermission("playtime.afk.exempt") && (player.hasPermission("playtime.count"))){
				if(!mapIsAfk.containsKey(player)){
					mapIsAfk.put(player, false);
				}				
				Location NewPos = player.getLocation();	
				if(mapStorePostion.containsKey(player)){
					Location OldPos = mapStorePostion.get(player);
					if(NewPos.equals(OldPos)){
						if(!mapIsAfk.get(player)){
							// msgAfk only sends the notice to a player who is not yet flagged, so
							// it must run before the flag is set or the notice would never be
							// sent.
							plugin.msgAfk(player, true);
							mapIsAfk.put(player, true);
						}
					}
				}
				mapStorePostion.put(player, NewPos);	
				
			}
		}		 
	}
}
