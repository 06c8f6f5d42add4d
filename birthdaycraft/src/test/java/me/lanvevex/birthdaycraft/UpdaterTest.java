/*
 * One file service runs for the whole class, started on a port the system picks and serving a
 * temporary folder that holds project 67225, with "secret" handed to it. Each test then gets a
 * fresh server folder whose updaterHost points at that service. list rewrites the project's
 * listing between runs, so a test can change what the service offers without restarting it.
 */
package me.lanvevex.birthdaycraft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.plugin.PluginDescriptionFile;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import servermods.FileService;

/** The update check and download, against the stand-in file service (stubs/). */
public class UpdaterTest {

	private static Path files;
	private static HttpServer service;

	private final StandInServer server;

	public UpdaterTest() throws Exception {
		server = new StandInServer();
		// Set after the constructor, so every run in these tests asks this class's service rather
		// than the unreachable default.
		server.updaterHost = "http://127.0.0.1:" + service.getAddress().getPort();
	}

	@BeforeClass
	public static void startService() throws Exception {
		files = Files.createTempDirectory("servermods");
		Files.createDirectories(files.resolve("67225"));
		// Port 0 lets the system choose a free port, read back later through getAddress.
		service = FileService.start(files.toFile(), 0, "secret");
	}

	@AfterClass
	public static void stopService() {
		service.stop(0);
	}

	/** Lists these versions of the plug-in's project, oldest first, each a file of its own. */
	private static void list(String... versions) throws Exception {
		String listing = "";
		for (String version : versions) {
			// Tab-separated name, release type, game version and file, with the name in the "
			// v<version>" form the Updater reads: "9.9" gives "BirthdayCraft v9.9\trelease\tCB
			// 1.7.2\t9.9.jar".
			listing += "BirthdayCraft v" + version + "\trelease\tCB 1.7.2\t" + version + ".jar\n";
			Files.writeString(files.resolve("67225/" + version + ".jar"), "jar " + version);
		}
		// Replaces any earlier listing, since every test shares the one service folder.
		Files.writeString(files.resolve("67225/files"), listing);
	}

	@Test
	public void joiningPlayerHearsOfNewerVersionOnly() throws Exception {
		list("1.0", "9.9");
		String printed = server.run("join Steve");
		// The last listed file, 9.9, counts as newest; its link is the service host plus
		// /67225/9.9.jar.
		assertTrue(printed, printed.contains("An update is available for BirthdayCraft: BirthdayCraft v9.9, a release for "
				+ "CB 1.7.2 at " + server.updaterHost + "/67225/9.9.jar!\n[to Steve] [BirthdayCraft] Type /update"));
		// Listing the plug-in's own version last makes the names match, so nothing about an update
		// is printed although 9.9 is listed first.
		list("9.9", new PluginDescriptionFile(getClass().getResourceAsStream("/plugin.yml")).getVersion());
		assertFalse(server.run("join Steve").contains("update"));
	}

	@Test
	public void updateCommandDownloadsLatestFile() throws Exception {
		list("1.0", "9.9");
		String printed = server.run("join Alex op", "Alex /birthdaycraft update", "join Steve", "Steve /birthdaycraft update");
		assertTrue(printed, printed.contains("[to Alex] [BirthdayCraft] Update successful! Please reload/restart"));
		assertTrue(printed, printed.contains("[to Steve] [BirthdayCraft] You do not have permission"));
		// The download lands in plugins/update under the jar's own name and holds the listed
		// file's content.
		assertEquals("jar 9.9", server.read("plugins/update/BirthdayCraft.jar"));
	}

	@Test
	public void updateCommandReportsEachFailure() throws Exception {
		// Each step breaks one thing in turn: no service, no listing for the id, a wrong key, then
		// the disable switch.
		server.updaterHost = StandInServer.NOWHERE;
		String[] update = { "join Alex op", "Alex /birthdaycraft update" };
		assertTrue(server.run(update).contains("We were unable to contact BukkitDev in order to download the file."));
		server.updaterHost = "http://127.0.0.1:" + service.getAddress().getPort();
		Files.deleteIfExists(files.resolve("67225/files"));
		assertTrue(server.run(update).contains("The ID provided by BirthdayCraft is invalid/does not exist."));
		// write replaces Updater/config.yml whole, so the key written here also drops any disable
		// setting.
		server.write("plugins/Updater/config.yml", "api-key: wrong\n");
		assertTrue(server.run(update).contains("You specified an invalid API key for the auto updating tool to use!"));
		// With disable true the Updater stops before any request, even with the right key.
		server.write("plugins/Updater/config.yml", "api-key: secret\ndisable: true\n");
		assertTrue(server.run(update).contains("Please enable global auto updates in order to download"));
	}
}
