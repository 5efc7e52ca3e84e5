// Stand-in for the Bukkit API (not the real one): only what PlayTimeV2 and the stand-in host call.
// Here every event that carries a player, block events too, extends it.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public abstract class PlayerEvent {

	private final Player player;

	protected PlayerEvent(Player player) {
		this.player = player;
	}

	public Player getPlayer() {
		return player;
	}
}
