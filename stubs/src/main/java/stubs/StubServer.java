// Stand-in for a Bukkit server, not a Minecraft server: it loads the plug-ins in ./plugins, runs their
// scheduled tasks 20 ticks a second on its main thread and turns console lines into what players do.
package stubs;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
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
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class StubServer implements Server, PluginManager, BukkitScheduler {

	private final File folder;
	private final PrintStream out;
	private final World world = new World() {
	};
	private final Map<String, StubPlayer> players = new LinkedHashMap<>();
	private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
	private final Map<String, JavaPlugin> commands = new HashMap<>();
	private final Map<String, Object> permissionDefaults = new HashMap<>();
	private final List<Handler> handlers = new ArrayList<>();
	private final List<Task> tasks = new ArrayList<>();
	private final BlockingQueue<Runnable> lines = new LinkedBlockingQueue<>();
	private final CommandSender consoleSender = new CommandSender() {
		public String getName() {
			return "CONSOLE";
		}

		public void sendMessage(String message) {
			out.println(message);
		}
	};
	private long tick;
	private boolean running = true;

	private interface Action {
		void run() throws Exception;
	}

	private record Handler(Listener listener, Method method) {
	}

	private static class Task {
		final Runnable runnable;
		final long period;
		long next;

		Task(Runnable runnable, long next, long period) {
			this.runnable = runnable;
			this.next = next;
			this.period = period;
		}
	}

	public StubServer(File folder, PrintStream out) {
		this.folder = folder;
		this.out = out;
		Bukkit.setServer(this);
	}

	public static void main(String[] args) {
		StubServer server = new StubServer(new File("."), System.out);
		server.loadPlugins();
		Thread reader = new Thread(() -> {
			Scanner in = new Scanner(System.in);
			while (in.hasNextLine()) {
				server.type(in.nextLine());
			}
		});
		reader.setDaemon(true);
		reader.start();
		server.run();
		System.exit(0);
	}

	// Loads each jar in plugins/ as its plugin.yml says, then calls onEnable
	public void loadPlugins() {
		File[] jars = new File(folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
		for (File jar : jars == null ? new File[0] : jars) {
			guard(() -> load(jar));
		}
		out.println("Done (" + plugins.size() + " plug-ins). Console lines: join, quit, chat, move, break, place, death, perm, op, stop");
	}

	@SuppressWarnings("unchecked")
	private void load(File jar) throws Exception {
		URLClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, getClass().getClassLoader());
		Map<String, Object> yml;
		try (InputStream in = loader.findResource("plugin.yml").openStream()) {
			yml = new Yaml().load(in);
		}
		String name = (String) yml.get("name");
		JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) yml.get("main")).getDeclaredConstructor().newInstance();
		plugin.init(this, new PluginDescriptionFile(name, String.valueOf(yml.get("version"))),
				new File(folder, "plugins/" + name), logger(name));
		plugins.put(name, plugin);
		// Aliases in plugin.yml are not registered, unlike Bukkit.
		for (String command : ((Map<String, Object>) yml.getOrDefault("commands", Map.of())).keySet()) {
			commands.put(command.toLowerCase(), plugin);
		}
		Map<String, Map<String, Object>> permissions = (Map<String, Map<String, Object>>) yml.getOrDefault("permissions", Map.of());
		permissions.forEach((permission, values) -> permissionDefaults.put(permission.toLowerCase(), values.get("default")));
		// Each plug-in is enabled before the next jar loads and stays registered if onEnable
		// throws; Bukkit loads all plug-ins first in depend order and disables one that fails to
		// enable.
		plugin.onEnable();
	}

	private Logger logger(String name) {
		return new Logger(name, null) {
			@Override
			public void log(LogRecord record) {
				// Drops the level, the parameters and any throwable, which Bukkit's plug-in logger
				// keeps.
				out.println("[" + name + "] " + record.getMessage());
			}
		};
	}

	// The main thread: console lines first, then the tasks that are due, 20 ticks a second
	public void run() {
		while (running) {
			for (Runnable line; (line = lines.poll()) != null;) {
				line.run();
			}
			tick++;
			for (Task task : new ArrayList<>(tasks)) {
				if (tick >= task.next) {
					task.next = tick + task.period;
					guard(task.runnable::run);
				}
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				running = false;
			}
		}
	}

	// Hands a console line to the main thread; the future is done once the line has been carried out
	public Future<?> type(String line) {
		FutureTask<?> task = new FutureTask<>(() -> guard(() -> handle(line.trim())), null);
		lines.add(task);
		return task;
	}

	private void handle(String line) {
		String[] words = line.split(" +");
		switch (words[0]) {
		case "stop":
			running = false;
			return;
		case "join":
			StubPlayer joined = new StubPlayer(words[1]);
			players.put(joined.getName(), joined);
			fire(new PlayerJoinEvent(joined));
			return;
		case "quit", "chat", "move", "break", "place", "death", "perm", "op":
			break;
		default:
			command(consoleSender, line);
			return;
		}
		StubPlayer player = players.get(words[1]);
		if (player == null) {
			out.println("No player " + words[1] + " is online");
			return;
		}
		switch (words[0]) {
		case "quit":
			// The player leaves getOnlinePlayers before this event; Bukkit still lists them during
			// PlayerQuitEvent.
			players.remove(player.getName());
			fire(new PlayerQuitEvent(player));
			break;
		case "chat":
			String text = String.join(" ", Arrays.copyOfRange(words, 2, words.length));
			if (text.startsWith("/")) {
				// The command always runs; Bukkit skips it when this event is cancelled.
				fire(new PlayerCommandPreprocessEvent(player));
				command(player, text.substring(1));
			} else {
				// Printed before the event and whatever it does, on the main thread; Bukkit fires
				// this event off the main thread and skips a cancelled message.
				out.println("<" + player.getName() + "> " + text);
				fire(new AsyncPlayerChatEvent(player));
			}
			break;
		case "move":
			player.x = Double.parseDouble(words[2]);
			player.y = Double.parseDouble(words[3]);
			player.z = Double.parseDouble(words[4]);
			fire(new PlayerMoveEvent(player));
			break;
		case "break":
			fire(new BlockBreakEvent(player));
			break;
		case "place":
			fire(new BlockPlaceEvent(player));
			break;
		case "death":
			fire(new PlayerDeathEvent(player));
			break;
		case "perm":
			player.permissions.put(words[2].toLowerCase(), Boolean.parseBoolean(words[3]));
			break;
		default:
			player.op = true;
		}
	}

	private void command(CommandSender sender, String text) {
		String[] words = text.split(" +");
		JavaPlugin plugin = commands.get(words[0].toLowerCase());
		if (plugin == null) {
			sender.sendMessage("Unknown command: " + words[0]);
			return;
		}
		// A false return is ignored; Bukkit then shows the usage from plugin.yml.
		guard(() -> plugin.onCommand(sender, new Command(), words[0],
				Arrays.copyOfRange(words, 1, words.length)));
	}

	private void fire(Object event) {
		for (Handler handler : handlers) {
			if (handler.method().getParameterTypes()[0].isInstance(event)) {
				guard(() -> handler.method().invoke(handler.listener(), event));
			}
		}
	}

	// Logs an exception from a plug-in and goes on
	private void guard(Action action) {
		try {
			action.run();
		} catch (Throwable e) {
			Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
			out.println("[Server] Error: " + cause);
			cause.printStackTrace();
		}
	}

	public PluginManager getPluginManager() {
		return this;
	}

	public BukkitScheduler getScheduler() {
		return this;
	}

	public Collection<? extends Player> getOnlinePlayers() {
		return players.values();
	}

	public void registerEvents(Listener listener, Plugin plugin) {
		// Only public methods are taken and handlers run in registration order; Bukkit also takes
		// non-public @EventHandler methods and orders handlers by priority.
		for (Method method : listener.getClass().getMethods()) {
			if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
				handlers.add(new Handler(listener, method));
			}
		}
	}

	public Plugin getPlugin(String name) {
		return plugins.get(name);
	}

	public int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) {
		tasks.add(new Task(task, tick + Math.max(1, delay), Math.max(1, period)));
		return tasks.size();
	}

	private class StubPlayer implements Player {
		private final String name;
		private final Map<String, Boolean> permissions = new HashMap<>();
		private boolean op;
		private double x, y, z;

		StubPlayer(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public void sendMessage(String message) {
			out.println("[" + name + "] " + message);
		}

		// What was set for the player, else the default in plugin.yml, else op
		public boolean hasPermission(String permission) {
			String key = permission.toLowerCase();
			if (permissions.containsKey(key)) {
				return permissions.get(key);
			}
			// Only true, false and the exact text not op are read, so notop or !op count as op,
			// unlike Bukkit.
			switch (String.valueOf(permissionDefaults.get(key))) {
			case "true":
				return true;
			case "false":
				return false;
			case "not op":
				return !op;
			default:
				return op;
			}
		}

		public Location getLocation() {
			return new Location(world, x, y, z);
		}
	}
}
