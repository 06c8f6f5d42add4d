/*
 * Sends a player a message behind a gold [BirthdayCraft] tag, coloured green, red or yellow by its
 * kind; callers reach it through the one instance from getInstance.
 */
package me.lanvevex.birthdaycraft;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public class MessageManager {

	public enum MessageType {
		GOOD(ChatColor.GREEN), BAD(ChatColor.RED), INFO(ChatColor.YELLOW);

		private final ChatColor color;

		MessageType(ChatColor color) {
			this.color = color;
		}
	}

	private static final MessageManager instance = new MessageManager();

	public static MessageManager getInstance() {
		return instance;
	}

	public void msg(Player p, MessageType type, String message) {
		p.sendMessage(ChatColor.GOLD + "[BirthdayCraft] " + type.color
				+ message);
	}
}
