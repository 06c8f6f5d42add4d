/*
 * A Bukkit plugin that stores each player's birthday month and day, and gives a configured item
 * stack when a player joins on that date. Once a player is rewarded, a per-player countdown blocks
 * a second reward. Birthdays and cooldown counts are kept in the SettingsManager's stores. The
 * cooldown map is loaded from them in onEnable and written back on every quit and on disable. A
 * join on the birthday calls setCooldownLength and then startCooldown, which schedules a task that
 * lowers the count every 20 ticks and, at zero, clears the entry and cancels itself. onCommand
 * shows, sets, checks and changes birthdays and can trigger an update download.
 */
package me.lanvevex.birthdaycraft;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import me.lanvevex.birthdaycraft.MessageManager.MessageType;
import me.lanvevex.birthdaycraft.configuration.SettingsManager;
import me.lanvevex.birthdaycraft.utilities.Updater;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class Birthdaycraft extends JavaPlugin implements Listener {

	/**
	 * Filled once in onEnable from the startup Updater result and read by onPlayerJoin to build
	 * the update notice.
	 */
	public static boolean update = false;
	public static String name = "";
	public static String type = "";
	public static String version = "";
	public static String link = "";

	SettingsManager settings = SettingsManager.getInstance();
	/**
	 * Player name to remaining countdown runs; a present key means the player was already rewarded
	 * and may not be rewarded again yet.
	 */
	HashMap<String, Integer> cooldown = new HashMap<String, Integer>();
	/**
	 * Player name to scheduler task id, used both to avoid starting a second countdown for a name
	 * and to cancel the task when its count runs out.
	 */
	HashMap<String, Integer> tasks = new HashMap<String, Integer>();

	/**
	 * Only carries the id from the scheduling call to tasks.put; each startCooldown overwrites it.
	 */
	int task;

	public void onEnable() {

		Updater updater = new Updater(this,
				67225, this.getFile(), Updater.UpdateType.NO_DOWNLOAD,
				false);
		update = updater.getResult() == Updater.UpdateResult.UPDATE_AVAILABLE;
		name = updater.getLatestName();
		version = updater.getLatestGameVersion();
		type = updater.getLatestType();
		link = updater.getLatestFileLink();

		Bukkit.getServer().getPluginManager().registerEvents(this, this);
		// Must run before the loop below, which reads the cooldown store that setup prepares.
		settings.setup(this);
		try {
			// getKeys(false) yields only the direct children, one per player name. When the
			// section is absent, getConfigurationSection returns null, the call on it throws, and
			// the catch leaves the map empty.
			for (String s : settings.getCooldowns()
					.getConfigurationSection("cooldowns.").getKeys(false)) {
				int value = settings.getCooldowns().getInt("cooldowns." + s);
				cooldown.put(s, value);
			}
		} catch (Exception e) {
			getLogger().log(Level.INFO,
					"Could not find cooldowns... skipping.");
		}
	}

	public void onDisable() {
		try {
			// Every in-memory count is copied under cooldowns.<name> so a countdown resumes from
			// its last value on the next enable; names whose count ran out were already nulled by
			// the task.
			for (Map.Entry<String, Integer> entry : cooldown.entrySet()) {
				settings.getCooldowns().set(
						"cooldowns." + entry.getKey(), entry.getValue());
			}
			settings.saveCooldowns();
		} catch (Exception e) {
			getLogger().log(
					Level.INFO,
					"Could not find cooldowns to save... skipping.");
		}
	}

	@EventHandler
	public void onPlayerJoin(PlayerJoinEvent e) {
		// getInt returns 0 for a missing path, which is why 0 is treated below as not set.
		int month = settings.getBirthdays().getInt(
				e.getPlayer().getName() + ".month");
		int day = settings.getBirthdays().getInt(
				e.getPlayer().getName() + ".day");
		Player p = e.getPlayer();
		if (!p.hasPermission("birthdaycraft.reward")) {
			p.sendMessage(ChatColor.DARK_RED
					+ "You do not have permission to use BirthdayCraft!");
			return;
		}
		// Shown on each permitted join for as long as the startup check reported an update.
		if (update) {
			if (!p.hasPermission("birthdaycraft.update"))
				MessageManager.getInstance()
						.msg(p,
								MessageType.BAD,
								"You do not have permission to use BirthdayCraft!");
			MessageManager.getInstance().msg(
					p,
					MessageType.INFO,
					"An update is available for BirthdayCraft: " + name
							+ ", a " + type + " for " + version + " at "
							+ link + "!");
			MessageManager.getInstance()
					.msg(p,
							MessageType.INFO,
							"Type /update if you would like to update BirthdayCraft automatically!");
		}

		if (month == 0 || day == 0) {
			MessageManager.getInstance().msg(p, MessageType.BAD,
					"You have not set a birthday!");
			MessageManager.getInstance().msg(p, MessageType.BAD,
					"Usage: /birthdaycraft <month> <day>");
			return;
		}

		// A stored count means the reward was already given. The countdown is resumed instead;
		// startCooldown returns at once if a task for this name is still running. Nothing is
		// handed out in this case.
		if (cooldown.containsKey(p.getName())) {
			MessageManager
					.getInstance()
					.msg(e.getPlayer(),
							MessageType.BAD,
							"You have already recieved this year's birthday reward!");
			startCooldown(p, cooldown);
			return;
		} else {
			Date current = new Date();
			// Date.getMonth is zero-based while the stored month is 1-based: a stored 3 (March)
			// matches getMonth 2. getDate is the 1-based day of the month. A join on any other day
			// does nothing further.
			if (month - 1 == current.getMonth()) {
				if (day == current.getDate()) {
					// Both the item and the amount come from config keys, and the item is looked
					// up by numeric material id. The same two lookups are repeated for the
					// broadcast and the private message.
					e.getPlayer().getInventory()
							.addItem(
									new ItemStack(Material.getMaterial(settings
											.getConfig().getInt(
													"item-id-reward")), settings
											.getConfig().getInt(
													"item-reward-amount")));
					Bukkit.getServer()
							.broadcastMessage(
									ChatColor.GREEN
											+ "[BirthdayCraft] "
											+ e.getPlayer().getName()
											+ " has received "
											+ settings
													.getConfig()
													.getInt(
															"item-reward-amount")
											+ " "
											+ Material.getMaterial(
													settings.getConfig().getInt(
															"item-id-reward"))
													.toString().toLowerCase()
											+ " in honor of his/her birthday!");
					MessageManager
							.getInstance()
							.msg(e.getPlayer(),
									MessageType.GOOD,
									"Happy birthday! You have recieved a birthday gift of "
											+ settings.getConfig().getInt(
													"item-reward-amount")
											+ " "
											+ Material
													.getMaterial(
															settings.getConfig()
																	.getInt(
																			"item-id-reward"))
													.toString().toLowerCase()
											+ "!");
					// 86400 runs at one per 20 ticks is about a day of server time. Nothing in
					// this class stops the task on quit, so the count keeps falling while the
					// player is offline.
					setCooldownLength(p, 86400, cooldown);
					startCooldown(p, cooldown);
				}
			}
		}

	}

	/**
	 * Writes every player's count on any quit, not only the leaving player's, so progress survives
	 * a crash after the quit.
	 */
	@EventHandler
	public void onPlayerQuit(PlayerQuitEvent e) {
		getLogger().log(Level.INFO,
				"Player has disconnected, checking/saving cooldowns!");
		try {
			for (Map.Entry<String, Integer> entry : cooldown.entrySet()) {
				settings.getCooldowns().set(
						"cooldowns." + entry.getKey(), entry.getValue());
			}
			settings.saveCooldowns();
		} catch (Exception ex) {
			getLogger().log(Level.INFO,
					"Could not find cooldowns to save!");
		}
	}

	/**
	 * Always returns true, so Bukkit never prints the command's usage text. The branches are
	 * chosen by the first argument and by the argument count.
	 */
	@SuppressWarnings("deprecation")
	public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
		if (!(sender instanceof Player)) {
			sender.sendMessage(ChatColor.RED
					+ "The console cannot have a birthday!");
			return true;
		}
		Player p = (Player) sender;
		if (!p.hasPermission("birthdaycraft.use")) {
			p.sendMessage(ChatColor.DARK_RED
					+ "You do not have permission to use BirthdayCraft!");
			return true;
		}

		// With no arguments, the sender's stored birthday is shown, or usage is shown when none is
		// set.
		if (args.length == 0) {
			int month = settings.getBirthdays().getInt(p.getName() + ".month");
			int day = settings.getBirthdays().getInt(p.getName() + ".day");

			if (month == 0 || day == 0) {
				MessageManager.getInstance().msg(p, MessageType.BAD,
						"You have not set a birthday!");
				MessageManager.getInstance().msg(p, MessageType.BAD,
						"Usage: /birthdaycraft <month> <day>");
				return true;
			} else {
				MessageManager.getInstance().msg(
						p,
						MessageType.GOOD,
						"Your birthday is already set as: " + month + "/"
								+ day);
				return true;
			}

		}

		if (args.length > 0) {
			// auto-update defaults to true when the key is absent, so the download branch runs
			// unless the config turns it off.
			if (args[0].equalsIgnoreCase("update")
					&& settings.getConfig()
							.getBoolean("auto-update", true)) {
				if (!p.hasPermission("birthdaycraft.update")) {
					MessageManager
							.getInstance()
							.msg(p,
									MessageType.BAD,
									"You do not have permission to use BirthdayCraft!");
					return true;
				} else {

					// The result is read right after construction. Each listed outcome maps to one
					// message, and unlisted outcomes send nothing.
					Updater updater = new Updater(this,
							67225, this.getFile(),
							Updater.UpdateType.NO_VERSION_CHECK, true);

					Updater.UpdateResult r = updater.getResult();
					switch (r) {
					case SUCCESS:
						MessageManager
								.getInstance()
								.msg(p,
										MessageType.GOOD,
										"Update successful! Please reload/restart your server to enable the new version.");
						break;
					case NO_UPDATE:
						MessageManager.getInstance().msg(
								p,
								MessageType.BAD,
								"No update to BirthdayCraft was found!");
						break;
					case DISABLED:
						MessageManager
								.getInstance()
								.msg(p,
										MessageType.BAD,
										"Please enable global auto updates in order to download BirthdayCraft automatically!");
						break;
					case FAIL_DOWNLOAD:
						MessageManager
								.getInstance()
								.msg(p,
										MessageType.BAD,
										"An update was found but failed to download! Try again later!");
						break;
					case FAIL_DBO:
						MessageManager
								.getInstance()
								.msg(p,
										MessageType.BAD,
										"We were unable to contact BukkitDev in order to download the file. Try again later!");
						break;
					case FAIL_NOVERSION:
						MessageManager
								.getInstance()
								.msg(p,
										MessageType.BAD,
										"Failed to download due to an incorrect version format. Report this immediately!");
						break;
					case FAIL_BADID:
						MessageManager
								.getInstance()
								.msg(p,
										MessageType.BAD,
										"The ID provided by BirthdayCraft is invalid/does not exist. Report this immediately!");
						break;
					case FAIL_APIKEY:
						MessageManager
								.getInstance()
								.msg(p,
										MessageType.BAD,
										"You specified an invalid API key for the auto updating tool to use!");
						break;
					default:
						break;
					}
					return true;
				}
			}else if (args[0].equalsIgnoreCase("update") && !settings.getConfig()
					.getBoolean("auto-update", true)){
				if (!p.hasPermission("birthdaycraft.update")) {
					MessageManager
							.getInstance()
							.msg(p,
									MessageType.BAD,
									"You do not have permission to u BirthdayCraft!");
					return true;
				} else {
					MessageManager
							.getInstance()
							.msg(p,
									MessageType.BAD,
									"Please enable local auto updates (config.yml) in order to download BirthdayCraft automatically!");
					return true;
				}
			}

			else if (args[0].equalsIgnoreCase("check")) {
				if (!p.hasPermission("birthdaycraft.check")) {
					MessageManager
							.getInstance()
							.msg(p,
									MessageType.BAD,
									"You do not have permission to use BirthdayCraft!");
					return true;
				}

				// Returns here, so a two-argument check command never reaches the month/day
				// parsing below.
				if (args.length < 2) {
					MessageManager.getInstance().msg(p, MessageType.BAD,
							"You must specify a player name!");
					return true;
				}

				// getPlayer resolves only online players, so a stored birthday of an offline
				// player cannot be viewed. Data is read under target.getName(), while the message
				// echoes args[1] as typed.
				Player target = Bukkit.getServer().getPlayer(args[1]);

				if (target == null) {
					MessageManager.getInstance().msg(p, MessageType.BAD,
							"The player " + args[1] + " is not online!");
					return true;
				}

				int targetMonth = settings.getBirthdays().getInt(
						target.getName() + ".month");
				int targetDay = settings.getBirthdays().getInt(
						target.getName() + ".day");

				MessageManager.getInstance().msg(
						p,
						MessageType.GOOD,
						args[1] + "'s birthday is: " + targetMonth + "/"
								+ targetDay + "!");
				return true;
			} else if (args[0].equalsIgnoreCase("change")) {
				if (!p.hasPermission("birthdaycraft.change")) {
					MessageManager
							.getInstance()
							.msg(p,
									MessageType.BAD,
									"You do not have permission to use BirthdayCraft!");
					return true;
				}

				// Arguments beyond the fourth are ignored. After a successful change there is no
				// return, but with four or more arguments neither length test below matches, so
				// control reaches the final return.
				if (args.length < 4) {
					MessageManager.getInstance().msg(p, MessageType.BAD,
							"You did not specify enough arguments!");
					MessageManager
							.getInstance()
							.msg(p,
									MessageType.BAD,
									"Usage: /birthdaycraft change <player> <month> <day>");
					return true;
				}

				Player target = Bukkit.getServer().getPlayer(args[1]);
				int targetMonth = -1;
				int targetDay = -1;

				if (target == null) {
					MessageManager.getInstance().msg(p,
							MessageType.BAD,
							"The player " + args[1] + " could not be found!");
					return true;
				}

				try {
					targetMonth = Integer.parseInt(args[2]);
				} catch (Exception ex) {
					MessageManager.getInstance().msg(p,
							MessageType.BAD,
							"You did not specify a valid number!");
					return true;
				}

				try {
					targetDay = Integer.parseInt(args[3]);
				} catch (Exception ex) {
					MessageManager.getInstance().msg(p,
							MessageType.BAD,
							"You did not specify a valid number!");
					return true;
				}

				// Month and day are checked separately, so a day up to 31 is accepted for any
				// month, e.g. 2/31.
				if (targetMonth < 1 || targetMonth > 12) {
					MessageManager.getInstance().msg(p,
							MessageType.BAD,
							"You did not specify a valid month!");
					return true;
				}

				if (targetDay < 1 || targetDay > 31) {
					MessageManager
							.getInstance()
							.msg(p, MessageType.BAD,
									"You did not specify a valid day!");
					return true;
				}

				// Overwrites any stored value; unlike setting your own birthday, there is no check
				// for an existing entry.
				settings.getBirthdays().set(
						target.getName() + ".month", targetMonth);
				settings.getBirthdays().set(
						target.getName() + ".day", targetDay);
				settings.saveBirthdays();

				MessageManager.getInstance().msg(
						p,
						MessageType.GOOD,
						"You have successfully changed " + args[1]
								+ "'s birthday to: " + targetMonth
								+ "/" + targetDay + "!");
			}
		}

		// Reached with one argument only when it is not update, check or change, since each of
		// those returns earlier.
		if (args.length == 1) {
			MessageManager.getInstance().msg(p, MessageType.BAD,
					"You did not specify enough arguments!");
			MessageManager.getInstance().msg(p, MessageType.BAD,
					"Usage: /birthdaycraft <month> <day>");
		}

		// Two arguments reach here only when the first is not a recognised subcommand, so they are
		// read as month and day for the sender.
		if (args.length == 2) {
			int month = -1;
			int day = -1;
			int monthConfig = settings.getBirthdays().getInt(
					p.getName() + ".month");
			int dayConfig = settings.getBirthdays().getInt(
					p.getName() + ".day");

			try {
				month = Integer.parseInt(args[0]);
			} catch (Exception e) {
				MessageManager.getInstance().msg(p, MessageType.BAD,
						"You did not specify a valid number!");
				return true;
			}

			try {
				day = Integer.parseInt(args[1]);
			} catch (Exception e) {
				MessageManager.getInstance().msg(p, MessageType.BAD,
						"You did not specify a valid number!");
				return true;
			}

			if (month < 1 || month > 12) {
				MessageManager.getInstance().msg(p, MessageType.BAD,
						"You did not specify a valid month!");
				return true;
			}

			if (day < 1 || day > 31) {
				MessageManager.getInstance().msg(p, MessageType.BAD,
						"You did not specify a valid day!");
				return true;
			}

			// True when either stored value is nonzero, so once a birthday is set the sender
			// cannot set it again; only the change subcommand can alter it.
			if (monthConfig != 0 && dayConfig != 0 || monthConfig != 0
					|| dayConfig != 0) {
				MessageManager.getInstance().msg(
						p,
						MessageType.GOOD,
						"Your birthday is already set as: "
								+ monthConfig + "/" + dayConfig);
				return true;
			}

			settings.getBirthdays().set(
					p.getName() + ".month", month);
			settings.getBirthdays().set(p.getName() + ".day",
					day);
			settings.saveBirthdays();

			MessageManager.getInstance().msg(p, MessageType.GOOD,
					"You have successfully set your birthday to: " + month
							+ "/" + day + "!");
		}

		return true;
	}

	/**
	 * Replaces any existing count for the name.
	 */
	public void setCooldownLength(Player player, int time,
			HashMap<String, Integer> hashmap) {
		hashmap.put(player.getName(), time);
	}

	/**
	 * Needs an entry for the player: get returns null otherwise, and unboxing it to int throws a
	 * NullPointerException.
	 */
	public int getTimeLeft(Player player,
			HashMap<String, Integer> hashmap) {
		return hashmap.get(player.getName());
	}

	/**
	 * At most one countdown task runs per player name; the early return makes repeated calls, such
	 * as one on every join, harmless.
	 */
	public void startCooldown(final Player player,
			final HashMap<String, Integer> hashmap) {
		if (tasks.containsKey(player.getName()))
			return;
		// A sync repeating task runs on the server's main thread, so its map access does not
		// overlap with the event handlers.
		task = Bukkit.getServer().getScheduler()
				.scheduleSyncRepeatingTask(this, new BukkitRunnable() {
					@Override
					public void run() {
						int time = hashmap.get(player.getName());
						// A count of 2 becomes 1 and then 0 on two runs; the third run sees 0 and
						// clears, so clearing happens one run after reaching zero.
						if (time != 0) {
							hashmap.put(player.getName(), time - 1);
						} else {
							// Setting the path to null removes the key from the in-memory cooldown
							// store; it reaches disk on the next save.
							hashmap.remove(player.getName());
							settings.getCooldowns().set(
									"cooldowns." + player.getName(), null);
							// tasks.remove both drops the mapping and returns the stored id for
							// cancelTask, so a later reward can start a fresh task for the same
							// name.
							Bukkit.getServer().getScheduler()
									.cancelTask(tasks.remove(player.getName()));
						}
					}
				}, 0L, 20L); // start counting in 0 ticks, repeat every 1 sec
		// (20 ticks)
		tasks.put(player.getName(), task);
	}

}
