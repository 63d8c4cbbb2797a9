// Stand-in for the app's web API, which can't be reached here: a small HTTP server on a loopback
// port that answers f=category, f=wallpaper and f=ringtone from stubs/api-data.tsv, filtering,
// sorting and paging for real, and serves the images and sounds its answers link to, made on the
// fly. The app reaches it through the JVM's http.proxyHost/http.proxyPort, which start() sets, so
// the absolute URLs of all three hosts the app names arrive here.
package stubapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

public class StubApiServer {
	public static final int PAGE = 20;
	/** Every request the server answered, as "METHOD absolute-URI", for a look afterwards. */
	public final List<String> requests = new CopyOnWriteArrayList<>();
	private final List<String[]> rows = new ArrayList<>();
	private HttpServer server;

	public StubApiServer() throws IOException {
		for (String line : Files.readAllLines(Paths.get("stubs/api-data.tsv"), StandardCharsets.UTF_8))
			if (!line.isEmpty() && !line.startsWith("#")) rows.add(line.split("\t"));
	}

	/** Starts on a free loopback port and points the JVM's HTTP proxy setting at it. */
	public StubApiServer start() throws IOException {
		System.setProperty("java.awt.headless", "true");
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		requests.add(exchange.getRequestMethod() + " " + uri);
		Map<String, String> query = parse(uri.getRawQuery());
		String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
		String[] path = uri.getPath().split("/");
		byte[] body;
		String type;
		try {
			if (uri.getPath().equals("/androidapp")) {
				body = answer(query, "http://" + host + "/files/").getBytes(StandardCharsets.UTF_8);
				type = "application/json";
			} else if (path.length == 4 && path[1].equals("files") && path[2].equals("ringtone")) {
				body = tone(Integer.parseInt(path[3].replace(".mp3", "")));
				type = "audio/wav";
			} else if (path.length == 4 && path[1].equals("files")) {
				int id = Integer.parseInt(path[3].replaceAll("\\..*", ""));
				int[] size = dim(query.get("dim"));
				boolean thumb = path[2].equals("thumb");
				body = image(id, thumb ? 120 : size[0], thumb ? 120 * size[1] / size[0] : size[1], thumb ? "png" : "jpeg");
				type = thumb ? "image/png" : "image/jpeg";
			} else {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
		} catch (RuntimeException e) {
			exchange.sendResponseHeaders(400, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private String answer(Map<String, String> query, String files) {
		String f = query.getOrDefault("f", "");
		if (f.equals("category")) {
			return "{\"category\":{\"wallpaper\":" + categories("wallpaper") + ",\"ringtone\":" + categories("ringtone") + "}}";
		}
		int[] size = f.equals("wallpaper") ? dim(query.get("dim")) : new int[] { 1, 1 };
		String dim = size[0] + "x" + size[1];
		List<String> items = new ArrayList<>();
		for (String[] item : select(f, query)) {
			String id = item[1];
			if (f.equals("wallpaper"))
				items.add("{\"id\":" + id + ",\"title\":" + quote(item[3]) + ",\"thumbnail\":" + quote(files + "thumb/" + id + ".png?dim=" + dim)
						+ ",\"display_url\":" + quote(files + "display/" + id + ".jpeg?dim=" + dim)
						+ ",\"download\":" + quote(files + "download/" + id + ".jpeg?dim=" + dim) + ",\"safe\":" + item[4] + "}");
			else
				items.add("{\"id\":" + id + ",\"title\":" + quote(item[3]) + ",\"play\":" + quote(files + "ringtone/" + id + ".mp3")
						+ ",\"download\":" + quote(files + "ringtone/" + id + ".mp3") + "}");
		}
		return "{" + quote(f) + ":[" + String.join(",", items) + "]}";
	}

	/** Items of a section that match category, family filter and search, sorted, one page. */
	private List<String[]> select(String section, Map<String, String> query) {
		if (!section.equals("wallpaper") && !section.equals("ringtone")) return new ArrayList<>();
		if (section.equals("wallpaper") && dim(query.get("dim"))[0] == 0) return new ArrayList<>();
		int category = number(query.get("category"));
		boolean safeOnly = number(query.get("ff")) == 0;
		String search = query.getOrDefault("search", "").trim().toLowerCase();
		int sort = number(query.get("sort"));
		Comparator<String[]> order = Comparator.comparingInt(item -> Integer.parseInt(item[1]));
		if (sort == 4) order = Comparator.<String[]>comparingInt(item -> -Integer.parseInt(item[6])).thenComparing(order);
		else if (sort == 0) order = Comparator.<String[]>comparingInt(item -> -Integer.parseInt(item[5])).thenComparing(order);
		else if (sort == 3) order = Comparator.<String[], String>comparing(item -> item[7]).reversed().thenComparing(order);
		return rows.stream()
				.filter(item -> item[0].equals(section))
				.filter(item -> category == 0 || Integer.parseInt(item[2]) == category)
				.filter(item -> !safeOnly || item[4].equals("1"))
				.filter(item -> item[3].toLowerCase().contains(search))
				.sorted(order).skip(number(query.get("offset"))).limit(PAGE)
				.collect(Collectors.toList());
	}

	private String categories(String section) {
		return rows.stream().filter(row -> row[0].equals("category") && row[1].equals(section))
				.map(row -> "{\"id\":" + row[2] + ",\"tag\":" + quote(row[3]) + "}")
				.collect(Collectors.joining(",", "[", "]"));
	}

	/** "WxH" as {W, H}; {0, 0} when either side is zero or the value is not a size. */
	private static int[] dim(String value) {
		String[] sides = value == null ? new String[0] : value.split("x");
		if (sides.length != 2 || !sides[0].matches("\\d+") || !sides[1].matches("\\d+")) return new int[] { 0, 0 };
		int w = Integer.parseInt(sides[0]), h = Integer.parseInt(sides[1]);
		return w == 0 || h == 0 ? new int[] { 0, 0 } : new int[] { w, h };
	}

	private static int number(String value) {
		return value == null || !value.matches("\\d+") ? 0 : Integer.parseInt(value);
	}

	private static Map<String, String> parse(String rawQuery) {
		Map<String, String> query = new HashMap<>();
		if (rawQuery != null)
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return query;
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	/** A plain image of one colour, the colour told by the id. */
	private static byte[] image(int id, int width, int height, String format) throws IOException {
		BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = picture.createGraphics();
		g.setColor(Color.getHSBColor((id * 0.13f) % 1f, 0.6f, 0.8f));
		g.fillRect(0, 0, width, height);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(picture, format, out);
		return out.toByteArray();
	}

	/** Half a second of a sine tone, its pitch told by the id, as 8 kHz 8-bit mono WAV. */
	private static byte[] tone(int id) {
		int samples = 4000;
		ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
		wav.put("RIFF".getBytes()).putInt(36 + samples).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(samples);
		for (int i = 0; i < samples; i++)
			wav.put((byte) (128 + 100 * Math.sin(2 * Math.PI * (300 + 40 * id) * i / 8000)));
		return wav.array();
	}
}
