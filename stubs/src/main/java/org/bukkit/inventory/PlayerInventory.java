// Stand-in for the Bukkit API: what a player holds.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlayerInventory {

	private final List<ItemStack> items = new ArrayList<>();

	public void addItem(ItemStack... stacks) {
		// Stacks are only appended, unlike Bukkit, which merges them and returns what did not fit.
		Collections.addAll(items, stacks);
	}

	@Override
	public String toString() {
		return items.toString();
	}
}
