// Stand-in for a Bukkit server (none is served here), not a game server: run from a server folder, it loads
// plugins/*.jar, then reads console lines from standard input and prints what a person would see:
//   join <player> [op] | quit <player> | <player> /<command> [args] | <command> [args]
//   tick <n> | inv <player> | stop
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.jar.JarFile;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Unlike Bukkit, where Server is an interface the platform implements, this is a runnable class
 * that reads console lines in main.
 */
public class Server implements PluginManager, BukkitScheduler {

	/** A repeating task: what it runs, the tick of its next run and its period. */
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

	private final List<JavaPlugin> plugins = new ArrayList<>();
	private final List<Listener> listeners = new ArrayList<>();
	private final Map<String, Player> players = new LinkedHashMap<>();
	private final Map<Integer, Task> tasks = new TreeMap<>();
	private final CommandSender console = Server::print;
	private int lastTaskId;
	private long ticks;

	public static void main(String[] args) throws Exception {
		Server server = new Server();
		Bukkit.server = server;
		server.loadPlugins();
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = console.readLine()) != null && !line.trim().equals("stop");) {
			try {
				server.handle(line.trim().split("\\s+"));
			} catch (Exception e) {
				print("[SEVERE] " + (e.getCause() == null ? e : e.getCause()));
			}
		}
		for (JavaPlugin plugin : server.plugins) {
			plugin.onDisable();
		}
		print("Server stopped");
	}

	/** Prints a line as the console shows it, without colour codes. */
	public static void print(String line) {
		System.out.println(line.replaceAll("\u00A7.", ""));
	}

	private void loadPlugins() throws Exception {
		File folder = new File("plugins");
		folder.mkdirs();
		for (File jar : folder.listFiles((dir, name) -> name.endsWith(".jar"))) {
			PluginDescriptionFile description;
			try (JarFile file = new JarFile(jar)) {
				description = new PluginDescriptionFile(file.getInputStream(file.getEntry("plugin.yml")));
			}
			ClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, Server.class.getClassLoader());
			JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
			plugin.init(description, new File(folder, description.getName()), jar);
			print("[INFO] Enabling " + description.getName() + " v" + description.getVersion());
			plugin.onEnable();
			plugins.add(plugin);
		}
	}

	private void handle(String[] words) throws Exception {
		switch (words[0]) {
		case "join":
			Player player = new Player(words[1], permissions(words.length > 2 && words[2].equals("op")));
			players.put(player.getName(), player);
			print(player.getName() + " joined the game");
			fire(new PlayerJoinEvent(player));
			break;
		case "quit":
			players.remove(online(words[1]).getName());
			print(words[1] + " left the game");
			// Fired without the player who left; Bukkit's PlayerQuitEvent carries that player.
			fire(new PlayerQuitEvent());
			break;
		case "tick":
			for (long n = Long.parseLong(words[1]); n > 0; n--) {
				tick();
			}
			break;
		case "inv":
			print(words[1] + " holds " + online(words[1]).getInventory());
			break;
		default:
			if (words.length > 1 && words[1].startsWith("/")) {
				dispatch(online(words[0]), words[1].substring(1), Arrays.copyOfRange(words, 2, words.length));
			} else {
				dispatch(console, words[0], Arrays.copyOfRange(words, 1, words.length));
			}
		}
	}

	private Player online(String name) {
		Player player = players.get(name);
		if (player == null) {
			throw new IllegalArgumentException(name + " is not online");
		}
		return player;
	}

	/** The permissions that the plug-ins give everyone, and those they give operators when op. */
	private Set<String> permissions(boolean op) {
		Set<String> granted = new HashSet<>();
		for (JavaPlugin plugin : plugins) {
			for (Map.Entry<String, Map<String, Object>> permission : plugin.getDescription().getPermissions().entrySet()) {
				String given = String.valueOf(permission.getValue().get("default"));
				// Only true and op are read; Bukkit also knows false and notop, and treats a
				// missing default as op.
				if (given.equals("true") || op && given.equals("op")) {
					granted.add(permission.getKey());
				}
			}
		}
		return granted;
	}

	private void fire(Object event) throws Exception {
		for (Listener listener : listeners) {
			for (Method method : listener.getClass().getMethods()) {
				if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0] == event.getClass()) {
					method.invoke(listener, event);
				}
			}
		}
	}

	private void dispatch(CommandSender sender, String label, String[] args) {
		for (JavaPlugin plugin : plugins) {
			if (plugin.getDescription().getCommands().containsKey(label)) {
				plugin.onCommand(sender, new Command(), label, args);
				return;
			}
		}
		sender.sendMessage("Unknown command: " + label);
	}

	/** Runs each task whose time has come; a task that fails is reported, as on a real server. */
	private void tick() {
		for (Map.Entry<Integer, Task> entry : new ArrayList<>(tasks.entrySet())) {
			Task task = entry.getValue();
			if (task.next <= ticks && tasks.containsKey(entry.getKey())) {
				task.next += task.period;
				try {
					task.runnable.run();
				} catch (RuntimeException e) {
					print("[WARNING] Task #" + entry.getKey() + " generated an exception: " + e);
				}
			}
		}
		ticks++;
	}

	/**
	 * Only printed to the console; Bukkit's broadcastMessage also sends to every player and
	 * returns how many received it.
	 */
	public void broadcastMessage(String message) {
		print("[Broadcast] " + message);
	}

	public Player getPlayer(String name) {
		return players.get(name);
	}

	public PluginManager getPluginManager() {
		return this;
	}

	public BukkitScheduler getScheduler() {
		return this;
	}

	@Override
	public void registerEvents(Listener listener, JavaPlugin plugin) {
		// The plugin argument is ignored, while Bukkit keeps each listener registered under its
		// plugin.
		listeners.add(listener);
	}

	@Override
	public int scheduleSyncRepeatingTask(JavaPlugin plugin, Runnable task, long delay, long period) {
		tasks.put(++lastTaskId, new Task(task, ticks + delay, period));
		return lastTaskId;
	}

	@Override
	public void cancelTask(int taskId) {
		tasks.remove(taskId);
	}
}
