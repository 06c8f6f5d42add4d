/*
 * Bukkit plugin that stores each player's birthday month and day through SettingsManager and gives
 * a configured item when the player joins on that date. The join handler checks permission,
 * whether a birthday is stored, any running cooldown and then the date. A reward sets a cooldown
 * of 86400 and starts a repeating task that counts it down once per second. The cooldown map is
 * shared by the join handler, that task and the persistence code in onEnable, onQuit and
 * onDisable, which load and save it under "cooldowns." keys. The command shows the stored
 * birthday, or stores one when none is set.
 */
package me.lanvevex.birthdaycraft;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import me.lanvevex.birthdaycraft.configuration.SettingsManager;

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
     * Shared singleton through which every birthday, cooldown and config value is read and saved.
     */
    SettingsManager settings = SettingsManager.getInstance();

    /**
     * Player name to remaining cooldown seconds; the repeating task lowers an entry by one on each
     * run.
     */
    HashMap <String, Integer> cooldown = new HashMap<String, Integer>();

    /**
     * Player name to scheduler task id; while an entry exists, startCooldown schedules no second
     * countdown for that player.
     */
    HashMap <String, Integer> tasks = new HashMap<String, Integer>();

    /**
     * Holds only the most recent task id so it can be stored in tasks.
     */
    int task;

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent e) {

        //Get the player's birthday
        int m = settings.getBirthdays().getInt(e.getPlayer().getName() + ".month");
        // Bukkit's getInt returns 0 for a missing path, so 0 here means the value was never
        // stored.
        int d = settings.getBirthdays().getInt(e.getPlayer().getName() + ".day");

        Player p = e.getPlayer();

        if (!p.hasPermission("birthdaycraft.reward")) {
            p.sendMessage(ChatColor.DARK_RED + "You do not have permission to use BirthdayCraft!");
            return;
        }

        // Both values must be nonzero; a partly stored birthday counts as not set.
        if (m == 0 || d == 0) {
            MessageManager.getInstance().msg(p, MessageManager.MessageType.BAD,
                    "You have not set a birthday!");
            MessageManager.getInstance().msg(p, MessageManager.MessageType.BAD,
                    "Usage: /birthdaycraft <month> <day>");
            return;
        }

        // An entry can come from a reward this session or from onEnable's load; joining resumes
        // its countdown, and startCooldown returns early if one is already running.
        if (cooldown.containsKey(p.getName())) {
            MessageManager.getInstance().
            msg(e.getPlayer(), MessageManager.MessageType.BAD,
                    "You have already recieved this year's birthday reward!");
        	startCooldown(p, cooldown);
            return;
        }

        // Date.getMonth is zero-based while stored months run 1 to 12, so a stored 3 matches
        // getMonth() == 2.
        Date current = new Date();

        //Check whether today is the player's birthday
        if ((m - 1) == current.getMonth() && d == current.getDate()) {

            //If the player has logged in on their birthday...

            //Give them the configured item and amount
            e.getPlayer().getInventory().addItem(new ItemStack(Material.getMaterial(settings.getConfig().getInt("item-id-reward")), (settings.getConfig().getInt("item-reward-amount"))));

            //Broadcast it to the server
            Bukkit.getServer().broadcastMessage(ChatColor.GREEN + "[BirthdayCraft] " + e.getPlayer().getName() + " has received " + settings.getConfig().getInt("item-reward-amount") + " " + Material.getMaterial(settings.getConfig().getInt("item-id-reward")).toString().toLowerCase() + " in honor of his/her birthday!");

            //Tell the player about the reward
            MessageManager.getInstance().
                    msg(e.getPlayer(), MessageManager.MessageType.GOOD,
                            "Happy birthday! You have recieved your reward of " + settings.getConfig().getInt("item-reward-amount") + " " + Material.getMaterial(settings.getConfig().getInt("item-id-reward")).toString().toLowerCase() + "!");

            //Set the player's cooldown to 86400 seconds (24 hours)
            setCooldownLength(p, 86400, cooldown);

            // The task ticks every 20 server ticks, so 86400 steps take about a day of uptime.
            startCooldown(p, cooldown);

        }

    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent e) {

    	// Every quit writes the whole cooldown map, not just the leaving player's entry.
    	getLogger().log(Level.INFO,"Player has disconnected, checking/saving cooldowns!");

    	// Any exception while setting or saving is logged and the save is dropped.
    	try {
    		for (Map.Entry<String, Integer> entry : cooldown.entrySet()) {
        		settings.getCooldowns().set("cooldowns." + entry.getKey(), entry.getValue());
        	}
        	settings.saveCooldowns();
    	} catch (Exception ex) {
    		getLogger().log(Level.INFO,"Could not find cooldowns to save!");
    		return;
    	}

    }

    public void onEnable() {

        Bukkit.getServer().getPluginManager().registerEvents(this, this);
        // setup must run before the loop below reads the cooldown file.
        settings.setup(this);

        try {
            // Any exception, such as from a missing section, ends loading; entries read before it
            // stay in the map.
            for (String key : settings.getCooldowns().getConfigurationSection("cooldowns.").getKeys(false)) {
            	int value = settings.getCooldowns().getInt("cooldowns." + key);
            	// Loaded values are remaining seconds, but no countdown runs until that player
            	// joins.
            	cooldown.put(key, value);
            }
        } catch (Exception e) {
        	getLogger().log(Level.INFO, "Could not find cooldowns... skipping.");
        	return;
        }

    }

    public void onDisable() {

    	try {
    		// Entries removed at expiry were already nulled in the cooldown config, so only live
    		// entries are rewritten.
    		for (Map.Entry<String, Integer> entry : cooldown.entrySet()) {
        		settings.getCooldowns().set("cooldowns." + entry.getKey(), entry.getValue());
        	}
        	settings.saveCooldowns();
    	} catch (Exception e) {
    		getLogger().log(Level.INFO,"Could not find cooldowns to save... skipping.");
    		return;
    	}

    }

    /**
     * Always returns true, so Bukkit never prints the command's usage text; three or more
     * arguments do nothing.
     */
    public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {

        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "The console cannot have a birthday!");
            return true;
        }

        Player p = (Player) sender;

        if (!p.hasPermission("birthdaycraft.use")) {
            p.sendMessage(ChatColor.DARK_RED + "You do not have permission to use BirthdayCraft!");
            return true;
        }

        if (args.length == 0) {

            int m = settings.getBirthdays().getInt(p.getName() + ".month");
            int d = settings.getBirthdays().getInt(p.getName() + ".day");

            if (m != 0 && d != 0) {

                MessageManager.getInstance().msg(p, MessageManager.MessageType.GOOD,
                        "Your birthday is already set as: " + m + "/" + d);

                return true;

            }

            MessageManager.getInstance().msg(p, MessageManager.MessageType.BAD,
                    "You have not set a birthday!");
            MessageManager.getInstance().msg(p, MessageManager.MessageType.BAD,
                    "Usage: /birthdaycraft <month> <day>");

            return true;

        }

        // No return here, but no other branch matches one argument, so control reaches the final
        // return.
        if (args.length == 1) {

        	MessageManager.getInstance().msg(p, MessageManager.MessageType.BAD,
                    "You did not specify enough arguments!");
            MessageManager.getInstance().msg(p, MessageManager.MessageType.BAD,
                    "Usage: /birthdaycraft <month> <day>");

        }

        if (args.length == 2) {

        	// Placeholders only; both are replaced by parsing or the method returns.
        	int m = -1; int d = -1;

            // Read before validation so the check after the range tests can refuse to overwrite a
            // stored birthday.
            int mTemp = settings.getBirthdays().getInt(p.getName() + ".month");
            int dTemp = settings.getBirthdays().getInt(p.getName() + ".day");

            // Non-numeric text throws NumberFormatException, caught here as a usage error.
            try {
                m = Integer.parseInt(args[0]);
            } catch (Exception e) {
                MessageManager.getInstance().msg(p, MessageManager.MessageType.BAD,
                        "You did not specify a valid number!");
                return true;
            }

            try {
                d = Integer.parseInt(args[1]);
            } catch (Exception e) {
                MessageManager.getInstance().msg(p, MessageManager.MessageType.BAD,
                        "You did not specify a valid number!");
                return true;
            }

            if (m < 1 || m > 12) {
                MessageManager.getInstance().msg(p, MessageManager.MessageType.BAD,
                        "You did not specify a valid month!");
                return true;
            }

            if (d < 1 || d > 31) {
                MessageManager.getInstance().msg(p, MessageManager.MessageType.BAD,
                        "You did not specify a valid day!");
                return true;
            }

            // The condition is true when either stored value is nonzero, so a birthday is stored
            // only when both are 0.
            if (mTemp != 0 && dTemp != 0 || mTemp != 0 || dTemp != 0) {

                MessageManager.getInstance().msg(p, MessageManager.MessageType.GOOD,
                        "Your birthday is already set as: " + mTemp + "/" + dTemp);

                return true;

            }

            settings.getBirthdays().set(p.getName() + ".month", m);
            settings.getBirthdays().set(p.getName() + ".day", d);
            // Saved at once so the join handler reads the new birthday on the next login.
            settings.saveBirthdays();

            MessageManager.getInstance().msg(p, MessageManager.MessageType.GOOD,
                    "You have successfully set your birthday to: " + m + "/" + d + "!");

        }

        return true;

    }

    public void setCooldownLength(Player player, int time, HashMap<String, Integer> hashmap) {
    	
    	// Replaces any earlier value for this player.
    	hashmap.put(player.getName(), time);
    	
	}

	public int getTimeLeft(Player player, HashMap<String, Integer> hashmap) {
		
		// Unboxing throws NullPointerException if the player has no entry, so callers need one
		// first.
		return hashmap.get(player.getName());
		
	}
	
	public void startCooldown(final Player player, final HashMap<String, Integer> hashmap) {
		
		if (tasks.containsKey(player.getName())) {
			return;
		}
		
		// Delay 0 and period 20 ticks; the task reads and writes the same map passed in, normally
		// cooldown.
		task = Bukkit.getServer().getScheduler().scheduleSyncRepeatingTask(this, new BukkitRunnable() {
			
			@Override
			public void run() {
			
				// Example: starting at 86400, the value reaches 0 after 86400 runs and the next
				// run removes the entry.
				int time = hashmap.get(player.getName());

				if (time != 0){
					
					hashmap.put(player.getName(), time - 1);
					
				} else {
					
					hashmap.remove(player.getName());
					// Clears the in-memory config entry; it reaches disk only at the next
					// saveCooldowns.
					settings.getCooldowns().set("cooldowns." + player.getName(), null);
					// tasks.remove returns the id to cancel and also clears the guard, so a later
					// startCooldown can schedule again.
					Bukkit.getServer().getScheduler().cancelTask(tasks.remove(player.getName()));
				
				}
				
			}
            
        }, 0L, 20L);
		
		// The first run comes on a later server tick, so the id is stored before the task can need
		// it.
		tasks.put(player.getName(), task);
		
	}
	
}
