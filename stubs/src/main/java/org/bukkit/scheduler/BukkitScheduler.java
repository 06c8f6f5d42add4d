// Stand-in for the Bukkit API: the stand-in server runs the tasks on its ticks.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public interface BukkitScheduler {

	int scheduleSyncRepeatingTask(JavaPlugin plugin, Runnable task, long delay, long period);

	void cancelTask(int taskId);
}
