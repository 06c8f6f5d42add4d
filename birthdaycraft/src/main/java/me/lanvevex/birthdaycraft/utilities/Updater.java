/*
 * All the work happens in the constructor. It reads plugins/Updater/config.yml, creating it with
 * defaults, asks the service once and sets result, which callers then read along with the newest
 * file's details through the getters. DISABLED, FAIL_APIKEY, FAIL_BADID and FAIL_DBO return early
 * and leave those details null.
 */
package me.lanvevex.birthdaycraft.utilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Asks BukkitDev's file service (the servermods API) for a project's files,
 * then compares the latest one's version with the plug-in's (NO_DOWNLOAD) or
 * downloads it into the server's update folder (NO_VERSION_CHECK). The system
 * property "updater.host" points it at another host than BukkitDev's.
 */
public class Updater {

	public enum UpdateType {
		NO_DOWNLOAD, NO_VERSION_CHECK
	}

	public enum UpdateResult {
		SUCCESS, NO_UPDATE, DISABLED, FAIL_DOWNLOAD, FAIL_DBO, FAIL_NOVERSION, FAIL_BADID, FAIL_APIKEY, UPDATE_AVAILABLE
	}

	/**
	 * Read once when the class loads, so the property must be set before then, for example on the
	 * java command line.
	 */
	private static final String HOST = System.getProperty("updater.host",
			"https://api.curseforge.com");
	/**
	 * A key equal to this default is never sent, so such requests go without an X-API-Key header.
	 */
	private static final String DEFAULT_API_KEY = "PUT_API_KEY_HERE";

	private String latestName;
	private String latestType;
	private String latestGameVersion;
	private String latestFileLink;
	private UpdateResult result;

	public Updater(JavaPlugin plugin, int id, File file, UpdateType type,
			boolean announce) {
		// The parent of this plug-in's data folder; both the shared settings file and the update
		// folder sit under it.
		File plugins = plugin.getDataFolder().getParentFile();
		File settingsFile = new File(plugins, "Updater/config.yml");
		YamlConfiguration settings = YamlConfiguration
				.loadConfiguration(settingsFile);
		// On first run the defaults are written for a server owner to edit; they are also already
		// set in memory, so this run reads the same values.
		if (!settingsFile.exists()) {
			settings.set("api-key", DEFAULT_API_KEY);
			settings.set("disable", false);
			settingsFile.getParentFile().mkdirs();
			try {
				settings.save(settingsFile);
			} catch (IOException e) {
				plugin.getLogger().log(Level.WARNING,
						"Could not save " + settingsFile + "!");
			}
		}
		// Checked before any network request, so a disabled updater never contacts the service.
		if (settings.getBoolean("disable", false)) {
			result = UpdateResult.DISABLED;
			return;
		}
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(HOST
					+ "/servermods/files?projectIds=" + id).openConnection();
			String key = settings.getString("api-key");
			if (!DEFAULT_API_KEY.equals(key)) {
				connection.addRequestProperty("X-API-Key", key);
			}
			// getResponseCode sends the request; other error codes of 400 or more make
			// getInputStream throw, which ends as FAIL_DBO.
			if (connection.getResponseCode() == 403) {
				result = UpdateResult.FAIL_APIKEY;
				return;
			}
			JSONArray files = (JSONArray) JSONValue.parse(new InputStreamReader(
					connection.getInputStream(), StandardCharsets.UTF_8));
			// An empty list is taken to mean the project id matched no files.
			if (files.isEmpty()) {
				result = UpdateResult.FAIL_BADID;
				return;
			}
			// The last entry is taken as the newest, so this relies on the service listing files
			// oldest first.
			JSONObject latest = (JSONObject) files.get(files.size() - 1);
			latestName = (String) latest.get("name");
			latestType = (String) latest.get("releaseType");
			latestGameVersion = (String) latest.get("gameVersion");
			latestFileLink = (String) latest.get("downloadUrl");
		} catch (IOException e) {
			result = UpdateResult.FAIL_DBO;
			return;
		}
		// Downloads without any version comparison, into plugins/update under the running jar's
		// own file name, for example plugins/update/BirthdayCraft.jar.
		if (type == UpdateType.NO_VERSION_CHECK) {
			result = download(plugin, new File(plugins, "update/" + file.getName()),
					announce);
		} else if (!latestName.contains(" v")) {
			result = UpdateResult.FAIL_NOVERSION;
		} else if (latestName.substring(latestName.lastIndexOf(" v") + 2)
				.equals(plugin.getDescription().getVersion())) {
			result = UpdateResult.NO_UPDATE;
		} else {
			result = UpdateResult.UPDATE_AVAILABLE;
		}
	}

	private UpdateResult download(JavaPlugin plugin, File target,
			boolean announce) {
		// Creates plugins/update when needed; REPLACE_EXISTING lets a later download overwrite an
		// earlier one.
		target.getParentFile().mkdirs();
		try (InputStream in = new URL(latestFileLink).openStream()) {
			Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			return UpdateResult.FAIL_DOWNLOAD;
		}
		if (announce) {
			plugin.getLogger().info(
					"Downloaded " + latestName + " to " + target + ".");
		}
		return UpdateResult.SUCCESS;
	}

	public UpdateResult getResult() {
		return result;
	}

	public String getLatestName() {
		return latestName;
	}

	public String getLatestType() {
		return latestType;
	}

	public String getLatestGameVersion() {
		return latestGameVersion;
	}

	public String getLatestFileLink() {
		return latestFileLink;
	}
}
