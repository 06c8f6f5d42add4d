package me.lanvevex.birthdaycraft;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A server folder in which the stand-in server (stubs/) runs with this
 * module's plug-in, taken from the test classpath.
 */
class StandInServer {

	final Path folder;
	/** A port of this machine where nothing listens. */
	static final String NOWHERE = "http://127.0.0.1:1";

	/** Where the Updater asks. */
	String updaterHost = NOWHERE;

	/**
	 * The jar holds only plugin.yml and config.yml; the plug-in's classes come from the test
	 * classpath that the server process shares.
	 */
	StandInServer() throws IOException {
		folder = Files.createTempDirectory("server");
		Files.createDirectories(folder.resolve("plugins"));
		try (ZipOutputStream jar = new ZipOutputStream(Files.newOutputStream(
				folder.resolve("plugins/BirthdayCraft.jar")))) {
			for (String name : new String[] { "plugin.yml", "config.yml" }) {
				jar.putNextEntry(new ZipEntry(name));
				jar.write(getClass().getResourceAsStream("/" + name).readAllBytes());
			}
		}
	}

	/** Starts the server, types the lines and stop at its console, and gives back what it printed. */
	String run(String... lines) throws Exception {
		// updaterHost reaches Updater as the updater.host property; stderr is merged so log lines
		// count as output.
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Dupdater.host=" + updaterHost, "-cp", System.getProperty("java.class.path"),
				"org.bukkit.Server").directory(folder.toFile()).redirectErrorStream(true).start();
		try (OutputStream console = server.getOutputStream()) {
			// "stop" ends every run, so the process always exits and onDisable saves the
			// cooldowns.
			console.write((String.join("\n", lines) + "\nstop\n").getBytes(StandardCharsets.UTF_8));
		}
		// All output is read before waitFor, so a full pipe cannot block the server.
		String printed = new String(server.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		server.waitFor();
		return printed;
	}

	String read(String file) throws IOException {
		return Files.readString(folder.resolve(file));
	}

	void write(String file, String text) throws IOException {
		Files.createDirectories(folder.resolve(file).getParent());
		Files.writeString(folder.resolve(file), text);
	}
}
