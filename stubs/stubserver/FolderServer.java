/*
 * Stand-in for the promo server and the ad hosting server, which can't be reached here: an HTTP server
 * (the JDK's com.sun.net.httpserver) on the loopback address that serves the files of a folder by
 * request path, and logs each request with its headers.
 */
package stubserver;

import android.util.Log;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class FolderServer {

	private final HttpServer server;

	public FolderServer(final File folder) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				Log.d("FolderServer", exchange.getRequestMethod() + " " + path + " "
						+ exchange.getRequestHeaders().entrySet());
				File file = new File(folder, path);
				if (file.isFile()) {
					byte[] body = Files.readAllBytes(file.toPath());
					exchange.sendResponseHeaders(200, body.length);
					exchange.getResponseBody().write(body);
				} else {
					exchange.sendResponseHeaders(404, -1);
				}
				exchange.close();
			}
		});
		server.start();
	}

	public String getHost() {
		return server.getAddress().getAddress().getHostAddress();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}
}
