package profileserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A stand-in for the profile download server (profile-server.example), which can't be had. It
 * listens on loopback only and answers ProfileDownloader's request
 * GET /apps/<package_with_underscores>/profiles/current/content?token=..&applicationName=..&gamepadConnected=..
 * with the text of <folder>/<package_with_underscores>.properties (a profile, or one of the
 * "0_preprofile=..." markers), or an empty body when the folder holds no profile for the package.
 * The token can't be checked here and is ignored. Other paths answer 404.
 * Point the app at it with -Dkeymapper.profile_server=http://127.0.0.1:<port>.
 * Run: java profileserver.ProfileServer <folder> [port]
 */
public final class ProfileServer implements HttpHandler {
	private static final Pattern PATH = Pattern.compile("^/apps/([A-Za-z0-9_]+)/profiles/current/content$");

	private final File folder;
	private HttpServer server;

	public ProfileServer(File folder) {
		this.folder = folder;
	}

	/** Starts on 127.0.0.1; port 0 takes a free port. Returns the base address to point the app at. */
	public String start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Matcher matcher = PATH.matcher(exchange.getRequestURI().getPath());
		byte[] body;
		int status;
		if (!"GET".equals(exchange.getRequestMethod()) || !matcher.matches()) {
			status = 404;
			body = new byte[0];
		} else {
			File profile = new File(folder, matcher.group(1) + ".properties");
			status = 200;
			body = profile.isFile() ? Files.readAllBytes(profile.toPath()) : new byte[0];
		}
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
		System.out.println(new ProfileServer(new File(args[0])).start(port));
	}
}
