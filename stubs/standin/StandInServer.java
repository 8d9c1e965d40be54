// Stand-in for the servers the library calls by name (high scores, content, store, market): one plain
// server on this machine, over http on port 80 and https on port 443, answering the paths the code calls
// from its own small data and from what it was sent. A hosts file points the names at 127.0.0.1.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer implements HttpHandler {

	private static StandInServer running;

	// Its own small data: the game modes and achievements of each game, the apps it promotes, the latest version
	private static final String[][] MODES = { { "42", "1", "Campaign" }, { "42", "2", "Endless" } };
	private static final String[][] TROPHIES = { { "42", "1", "First Blood", "Defeat your first troll." },
			{ "42", "2", "Bridge Keeper", "Hold the bridge for ten waves." } };
	private static final String[][] APPS = { { "77", "Goblin Garden", "com.example.goblingarden" },
			{ "78", "Ogre Oven", "com.example.ogreoven" } };
	private static final String LATEST_VERSION = "1.1";
	private static final String AD_POLICY = "0";
	/** The news feed's text; a test may empty it. */
	public static volatile String news = "Troll season is open: new levels every week!###http://www.examplestudio.example/news";
	private static final byte[] ICON = Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGNgYPgPAAEDAQAIicLsAAAAAElFTkSuQmCC");

	// What it was sent: each score as {game, mode, name, score, day}
	private final List<String[]> scores = new ArrayList<String[]>();
	private int appTurn = 0;

	/** Starts the server once a JVM; the keystore named by -Dstandin.keystore serves https. */
	public static synchronized void start() throws Exception {
		if (running == null) {
			try (ServerSocket probe = new ServerSocket(80, 0, InetAddress.getByName("127.0.0.1"))) {
			} catch (BindException e) {
				return; // already started in this JVM by another class loader
			}
			StandInServer handler = new StandInServer();
			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			http.createContext("/", handler);
			http.start();
			HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(tls()));
			https.createContext("/", handler);
			https.start();
			running = handler;
		}
	}

	private static SSLContext tls() throws Exception {
		char[] password = System.getProperty("standin.storepass", "changeit").toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
			keyStore.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		SSLContext context = SSLContext.getInstance("TLS", "Conscrypt");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		Map<String, String> in = params(exchange.getRequestURI().getRawQuery());
		if ("POST".equals(exchange.getRequestMethod()))
			in.putAll(params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		String path = exchange.getRequestURI().getPath();
		byte[] body;
		if (path.equals("/highscores/newsfeed.txt"))
			body = news.getBytes(StandardCharsets.UTF_8);
		else if (path.startsWith("/app_icons/"))
			body = ICON;
		else if (path.startsWith("/updates/"))
			body = ("Update " + path.substring(9) + ", not signed like the app").getBytes(StandardCharsets.UTF_8);
		else {
			String text = path.equals("/highscores/app_resource.php") ? highScores(in)
					: content(path, in, exchange.getRequestHeaders().getFirst("Host"));
			if (text == null) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			body = text.getBytes(StandardCharsets.UTF_8);
		}
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private String content(String path, Map<String, String> in, String host) {
		if (path.equals("/app_resources/new_check_for_updates.php"))
			return LATEST_VERSION.equals(in.get("v")) ? "current"
					: "http://store.example/updates/" + in.get("a") + "-" + LATEST_VERSION + ".apk";
		if (path.equals("/adpolicy.txt"))
			return AD_POLICY;
		if (path.equals("/app_resources/get_ad_unit.php"))
			return "ca-app-pub-standin/" + in.get("app") + "-" + in.get("u");
		String[] app = APPS[appTurn++ % APPS.length];
		if (path.equals("/app_resources/native_banner.php"))
			return "{\"name\":\"" + app[1] + "\",\"icon\":\"http://content.vendor.example/app_icons/" + app[0]
					+ ".png\",\"url\":\"http://store.example/app.php?app=" + app[0] + "&p=" + in.get("p") + "\"}";
		if (path.equals("/featured_app.php"))
			return app[0] + ".png###" + ("2".equals(in.get("p")) ? app[2] : app[0]);
		return null;
	}

	private String highScores(Map<String, String> in) {
		String f = in.get("f"), game = in.get("g"), mode = in.get("m");
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		StringBuilder out = new StringBuilder();
		if ("6".equals(f)) {
			if (!in.get("s").matches("[0-9]+"))
				return null; // scores are numbers only
			scores.add(new String[] { game, mode, in.get("n"), in.get("s"), today });
			return in.get("n") + " just scored " + in.get("s") + " in mode " + mode + "! Can you beat it?";
		}
		if ("3".equals(f)) {
			int count = 0;
			for (String[] s : scores)
				if (s[0].equals(game)) count++;
			return String.valueOf(count);
		}
		if ("5".equals(f) || "2".equals(f)) {
			List<String[]> list = new ArrayList<String[]>();
			for (String[] s : scores)
				if (s[0].equals(game) && s[1].equals(mode) && ("5".equals(f) || s[4].equals(today))) list.add(s);
			list.sort((a, b) -> Long.compare(Long.parseLong(b[3]), Long.parseLong(a[3])));
			if ("2".equals(f))
				return list.isEmpty() ? "Nobody yet###0" : list.get(0)[2] + "###" + list.get(0)[3];
			int first = in.containsKey("i") ? Math.max(Integer.parseInt(in.get("i")) - 1, 0) : 0;
			for (int i = first; i < list.size(); i++)
				out.append(out.length() > 0 ? "&" : "").append(list.get(i)[2]).append(":").append(list.get(i)[3]);
			return out.toString();
		}
		if ("8".equals(f) || "7".equals(f)) {
			for (String[] row : "8".equals(f) ? MODES : TROPHIES) {
				if (!row[0].equals(game)) continue;
				out.append(out.length() > 0 ? "," : "");
				if ("8".equals(f))
					out.append(json("gamemode", row[1], "gplay_id", "CgkI" + row[1], "amazon_id", "amzn_" + row[1],
							"modeicon", row[1] + ".png", "modename", row[2]));
				else
					out.append(json("trophyid", row[1], "gplay_id", "CgkT" + row[1], "amazon_id", "amzn_t" + row[1],
							"trophyicon", row[1] + ".png", "trophyname", row[2], "description", row[3]));
			}
			return "[" + out + "]";
		}
		return "fail";
	}

	private static String json(String... pairs) {
		StringBuilder out = new StringBuilder("{");
		for (int i = 0; i < pairs.length; i += 2)
			out.append(i > 0 ? "," : "").append('"').append(pairs[i]).append("\":\"").append(pairs[i + 1]).append('"');
		return out.append("}").toString();
	}

	private static Map<String, String> params(String query) {
		Map<String, String> map = new HashMap<String, String>();
		if (query == null || query.isEmpty()) return map;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return map;
	}
}
