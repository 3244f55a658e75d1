/*
 * Stand-in for the cloud scan server, which can't be had. Start it with
 *   java stubs/CloudServer.java PORT
 * and point the app at it as its HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT):
 * every request, whatever its URL, is a scan. The body is "c=" and the signatures joined with
 * nothing between them; each 32 characters are an MD5 (the engine stand-in's form). The reply has
 * one line per MD5, in order: "200 <name>" for one listed in cloud-viruses.txt beside this file,
 * "100" for any other.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class CloudServer {
	public static void main(String[] args) throws Exception {
		Map<String, String> viruses = new HashMap<>();
		Path list = Path.of(CloudServer.class.getProtectionDomain().getCodeSource().getLocation().toURI())
				.resolveSibling("cloud-viruses.txt");
		for (String line : Files.readAllLines(list)) {
			String[] parts = line.trim().split("\\s+", 2);
			if (parts.length == 2) {
				viruses.put(parts[0].toLowerCase(), parts[1]);
			}
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String signatures = body.startsWith("c=") ? body.substring(2) : body;
			StringBuilder reply = new StringBuilder();
			for (int i = 0; i + 32 <= signatures.length(); i += 32) {
				String name = viruses.get(signatures.substring(i, i + 32));
				reply.append(name == null ? "100" : "200 " + name).append('\n');
			}
			byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
			System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + ": " + reply.toString().trim());
		});
		server.start();
		System.out.println("cloud stand-in on 127.0.0.1:" + args[0]);
	}
}
