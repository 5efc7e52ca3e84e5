// Stand-in for the Bukkit API (not the real one): only what PlayTimeV2 and the stand-in host call.
package org.bukkit;

public final class Bukkit {

	private static Server server;

	public static Server getServer() {
		return server;
	}

	public static void setServer(Server server) {
		Bukkit.server = server;
	}
}
