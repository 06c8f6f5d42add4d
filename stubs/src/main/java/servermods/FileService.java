// Stand-in for BukkitDev's file service, the servermods API (it can't be reached here). From a folder that
// holds, for each project id, <id>/files: a line a file, oldest first, "<name>\t<releaseType>\t<gameVersion>\t<file>",
// with each <file> beside it, it serves GET /servermods/files?projectIds=<id> as JSON and each file at its downloadUrl.
// Run: java -cp stubs.jar servermods.FileService <folder> <port> [api-key]
package servermods;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class FileService {

	public static void main(String[] args) throws IOException {
		HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]), args.length > 2 ? args[2] : null);
		System.out.println("Serving " + args[0] + " on port " + server.getAddress().getPort());
	}

	/** Answers 403 to a request whose X-API-Key is not apiKey. */
	public static HttpServer start(File folder, int port, String apiKey) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String key = exchange.getRequestHeaders().getFirst("X-API-Key");
			String path = exchange.getRequestURI().getPath();
			if (key != null && !key.equals(apiKey)) {
				reply(exchange, 403, new byte[0]);
			} else if (path.equals("/servermods/files")) {
				// Only one project id is served; the real API also takes several, comma-separated.
				String id = exchange.getRequestURI().getQuery().replace("projectIds=", "");
				reply(exchange, 200, list(new File(folder, id), "http://" + exchange.getRequestHeaders().getFirst("Host") + "/" + id + "/"));
			} else {
				File file = new File(folder, path);
				reply(exchange, file.isFile() ? 200 : 404, file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0]);
			}
		});
		server.start();
		return server;
	}

	@SuppressWarnings("unchecked")
	private static byte[] list(File project, String link) throws IOException {
		JSONArray files = new JSONArray();
		File listing = new File(project, "files");
		for (String line : listing.isFile() ? Files.readAllLines(listing.toPath()) : List.<String>of()) {
			String[] fields = line.split("\t");
			// Only four fields are given; the real API adds others such as md5 and fileName.
			JSONObject file = new JSONObject();
			file.put("name", fields[0]);
			file.put("releaseType", fields[1]);
			file.put("gameVersion", fields[2]);
			file.put("downloadUrl", link + fields[3]);
			files.add(file);
		}
		return files.toJSONString().getBytes(StandardCharsets.UTF_8);
	}

	private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
