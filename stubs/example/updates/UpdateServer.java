// Replacement for the update server that demoFunction asks (http://updates.example/getinfo.php), which can't be had
// here. For each POST to /getinfo.php it answers with <folder>/<packageName>.json between the markers the extension
// looks for, or 404 when the folder has none. Point the JVM at it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
// Start: java stubs/example/updates/UpdateServer.java PORT FOLDER
package example.updates;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class UpdateServer {
	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("serving " + args[1] + " on port " + server.getAddress().getPort());
	}

	/** Starts serving the folder's replies on the port (0: a free one) of this machine. */
	public static HttpServer start(int port, File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/getinfo.php", exchange -> {
			String packageName = null;
			String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			for (String field : form.split("&")) {
				String[] pair = field.split("=", 2);
				if (pair.length == 2 && pair[0].equals("packageName")) {
					packageName = URLDecoder.decode(pair[1], StandardCharsets.UTF_8);
				}
			}
			File json = new File(folder, packageName + ".json");
			if (!exchange.getRequestMethod().equals("POST") || packageName == null || !json.isFile()) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			byte[] reply = ("<updates.example start>" + Files.readString(json.toPath()) + "<updates.example end>")
					.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, reply.length);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(reply);
			}
		});
		server.start();
		return server;
	}
}
