// Stand-in for the Bukkit API: the base of a plug-in's main class, set up by the stand-in server.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.jar.JarFile;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin {

	private PluginDescriptionFile description;
	private File dataFolder;
	private File file;
	private Logger logger;
	private FileConfiguration config;

	/** Called by the stand-in server before onEnable. */
	public final void init(PluginDescriptionFile description, File dataFolder, File file) {
		this.description = description;
		this.dataFolder = dataFolder;
		this.file = file;
		logger = new Logger(description.getName(), null) {
			@Override
			public void log(LogRecord record) {
				Server.print("[" + record.getLevel() + "] [" + getName() + "] " + record.getMessage());
			}
		};
	}

	public void onEnable() {
	}

	public void onDisable() {
	}

	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		return false;
	}

	public Logger getLogger() {
		return logger;
	}

	protected File getFile() {
		return file;
	}

	public File getDataFolder() {
		return dataFolder;
	}

	public PluginDescriptionFile getDescription() {
		return description;
	}

	public FileConfiguration getConfig() {
		if (config == null) {
			// Unlike Bukkit, whose getConfig also takes defaults from the jar's config.yml, this
			// stub loads only the data folder's file.
			config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
		}
		return config;
	}

	/** Copies config.yml from the plug-in's jar into its data folder, unless one is there. */
	public void saveDefaultConfig() {
		File target = new File(dataFolder, "config.yml");
		if (target.exists()) {
			return;
		}
		try (JarFile jar = new JarFile(file)) {
			// Unlike Bukkit, which first creates the data folder, this stub fails the copy when
			// the folder is missing and only logs it.
			Files.copy(jar.getInputStream(jar.getEntry("config.yml")), target.toPath());
		} catch (IOException e) {
			logger.severe("Could not save config.yml: " + e);
		}
	}
}
