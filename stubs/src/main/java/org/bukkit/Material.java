// Stand-in for the Bukkit API: a handful of items with their numeric ids.
package org.bukkit;

public enum Material {
	STONE(1), APPLE(260), DIAMOND(264), IRON_INGOT(265), GOLD_INGOT(266), CAKE(354), COOKIE(357);

	private final int id;

	Material(int id) {
		this.id = id;
	}

	public static Material getMaterial(int id) {
		for (Material material : values()) {
			if (material.id == id) {
				return material;
			}
		}
		return null;
	}
}
