// Replacement for the update server that demoFunction asks (https://updates.example/getinfo.php), which can't be had
// here. It speaks https with its own certificate for updates.example, kept in <folder>/updates.example.p12 (made with
// the JDK's keytool when missing, password "updates"), behind a proxy that tunnels each CONNECT to it. For each POST
// to /getinfo.php it answers with <folder>/<packageName>.json between the markers the extension looks for, or 404
// when the folder has none. Point the JVM at it with -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=PORT
// -Djavax.net.ssl.trustStore=FOLDER/updates.example.p12 -Djavax.net.ssl.trustStorePassword=updates
// Start: java stubs/example/updates/UpdateServer.java PORT FOLDER
package example.updates;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class UpdateServer {
	public static void main(String[] args) throws Exception {
		ServerSocket proxy = tunnel(Integer.parseInt(args[0]), start(new File(args[1])).getAddress());
		System.out.println("serving " + args[1] + " through the proxy on port " + proxy.getLocalPort());
	}

	/** The folder's certificate and key for updates.example, made when missing, as both key and trust material. */
	private static SSLContext context(File folder) throws Exception {
		File keys = new File(folder, "updates.example.p12");
		if (!keys.isFile() && new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-keystore", keys.getPath(), "-storepass", "updates", "-alias", "updates.example", "-keyalg", "EC",
				"-dname", "CN=updates.example", "-ext", "SAN=dns:updates.example", "-validity", "365").inheritIO()
				.start().waitFor() != 0) {
			throw new IOException("keytool could not make " + keys);
		}
		KeyStore store = KeyStore.getInstance(keys, "updates".toCharArray());
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(store, "updates".toCharArray());
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagers.init(store);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
		return context;
	}

	/** Starts serving the folder's replies over https on a free port of this machine. */
	public static HttpsServer start(File folder) throws Exception {
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context(folder)));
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

	/** Listens on the port (0: a free one) of this machine as a proxy that tunnels each CONNECT to the server. */
	public static ServerSocket tunnel(int port, InetSocketAddress server) throws IOException {
		ServerSocket proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread accepting = new Thread(() -> {
			while (!proxy.isClosed()) {
				try {
					Socket client = proxy.accept();
					InputStream request = client.getInputStream();
					for (int ends = 0; ends < 4; ) {
						int c = request.read();
						if (c < 0) {
							throw new IOException("no CONNECT");
						}
						ends = c == (ends % 2 == 0 ? '\r' : '\n') ? ends + 1 : 0;
					}
					Socket upstream = new Socket(server.getAddress(), server.getPort());
					client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
					pipe(client, upstream);
					pipe(upstream, client);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		accepting.setDaemon(true);
		accepting.start();
		return proxy;
	}

	private static void pipe(Socket from, Socket to) {
		Thread piping = new Thread(() -> {
			try (from; to) {
				from.getInputStream().transferTo(to.getOutputStream());
			} catch (IOException e) {
				// one side closed: so does the other
			}
		});
		piping.setDaemon(true);
		piping.start();
	}
}
