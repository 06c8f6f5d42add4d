/*
 * Keeps the plug-in's config and two YAML stores, birthdays.yml and cooldowns.yml in its data
 * folder, behind one shared instance. setup must run before any other call, since every other
 * member uses the fields it sets. After that the stores live in memory until saveBirthdays or
 * saveCooldowns writes them back.
 */
package me.lanvevex.birthdaycraft.configuration;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class SettingsManager {

	private static final SettingsManager instance = new SettingsManager();

	private JavaPlugin plugin;
	private FileConfiguration birthdays;
	private FileConfiguration cooldowns;
	private File birthdaysFile;
	private File cooldownsFile;

	public static SettingsManager getInstance() {
		return instance;
	}

	public void setup(JavaPlugin p) {
		plugin = p;
		// Makes the data folder first so that load can create the files inside it.
		p.getDataFolder().mkdirs();
		p.saveDefaultConfig();
		birthdaysFile = new File(p.getDataFolder(), "birthdays.yml");
		cooldownsFile = new File(p.getDataFolder(), "cooldowns.yml");
		birthdays = load(birthdaysFile);
		cooldowns = load(cooldownsFile);
	}

	public FileConfiguration getConfig() {
		return plugin.getConfig();
	}

	public FileConfiguration getBirthdays() {
		return birthdays;
	}

	public void saveBirthdays() {
		save(birthdays, birthdaysFile);
	}

	public FileConfiguration getCooldowns() {
		return cooldowns;
	}

	public void saveCooldowns() {
		save(cooldowns, cooldownsFile);
	}

	private FileConfiguration load(File file) {
		try {
			// Creates an empty file on first run and leaves an existing one untouched.
			file.createNewFile();
		} catch (IOException e) {
			plugin.getLogger().log(Level.SEVERE,
					"Could not create " + file.getName() + "!");
		}
		return YamlConfiguration.loadConfiguration(file);
	}

	private void save(FileConfiguration config, File file) {
		try {
			config.save(file);
		} catch (IOException e) {
			// Failures are only logged, so callers are not told and the changes stay only in
			// memory.
			plugin.getLogger().log(Level.SEVERE,
					"Could not save " + file.getName() + "!");
		}
	}
}
