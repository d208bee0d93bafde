/*
 * Stand-in for the map distribution server (maps.example) and the online tile server, which
 * cannot be had here: a small HTTP file server on 127.0.0.1 port 80 that serves the files of a
 * folder by path (GET with Content-Length, 404 where there is no file). The app's unchanged URLs
 * reach it through the JVM's hosts file setting (jdk.net.hosts.file, src/test/resources/hosts).
 */
package net.elrirex.thmaps.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Executors;

public class MapServer {
	/*
	 * Robolectric loads this class once per sandbox, but the port is the JVM's: the folder served and
	 * whether the server runs are kept in system properties, which all sandboxes share.
	 */
	private static final String ROOT = "mapserver.root";
	private static final String STARTED = "mapserver.started";

	/**
	 * Serves the files under root from now on, starting the server on first use.
	 */
	public static synchronized void serve(File root) throws IOException {
		System.setProperty(ROOT, root.getPath());
		if (System.getProperty(STARTED) != null)
			return;
		final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		server.createContext("/", MapServer::handle);
		// a thread per exchange: a download the app stops reading must not hold up the next one
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.setProperty(STARTED, "true");
	}

	private static void handle(HttpExchange exchange) throws IOException {
		final File file = new File(System.getProperty(ROOT), exchange.getRequestURI().getPath());
		if (!"GET".equals(exchange.getRequestMethod()) || !file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.sendResponseHeaders(200, file.length());
		try (OutputStream out = exchange.getResponseBody()) {
			Files.copy(file.toPath(), out);
		}
	}
}
