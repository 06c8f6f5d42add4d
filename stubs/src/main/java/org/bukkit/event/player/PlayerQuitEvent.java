// Stand-in for the Bukkit API: fired when a player quits; the plug-in reads nothing of it.
package org.bukkit.event.player;

public class PlayerQuitEvent {
}
