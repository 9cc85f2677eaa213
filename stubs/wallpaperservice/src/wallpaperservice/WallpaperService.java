// Stand-in for the wallpaper service that the apps talk to (lists, search, categories, settings,
// tags, uploads, status, operation log and pictures). A small HTTP server over the sample pictures
// in stubs/wallpaperservice/pictures; the apps reach it through the JVM's http.proxyHost/Port.
package wallpaperservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

public final class WallpaperService {

	private static final Path SHIPPED = Paths.get("stubs", "wallpaperservice");
	private static final String PICTURE_HOST = "http://lh3.ggpht.example/pics/";
	private static final String LIST_HOST = "http://wallpapers.example/pics/";
	private static final int PER_PAGE = 4;
	private static final Pattern LIST = Pattern.compile("/pics/([^/]+)_(LATEST|POPULAR|RANDOM)/page_(-?\\d+)");
	private static final Pattern PICTURE = Pattern.compile("/pics/([^/]+)/([^/]+)/([^/]+)");
	private static final Pattern SIZE = Pattern.compile("s(\\d+)");

	/** One stored picture; seq grows with each addition, so a higher seq is newer. */
	private record Picture(String folder, String name, int seq) {
	}

	private final HttpServer server;
	private final ExecutorService executor;
	private final Path work;
	private final Properties sections = new Properties();
	private final List<String> folders = new ArrayList<>();
	private final List<Picture> pictures = new ArrayList<>();
	private final Map<String, Integer> fetches = new HashMap<>();
	private final List<String> requests = new ArrayList<>();
	private final List<String> operationLogs = new ArrayList<>();
	private int uploads;

	private WallpaperService(int port) throws IOException {
		work = Files.createTempDirectory("wallpaperservice");
		try (InputStream in = Files.newInputStream(SHIPPED.resolve("sections.properties"))) {
			sections.load(in);
		}
		try (Stream<Path> dirs = Files.list(SHIPPED.resolve("pictures"))) {
			dirs.filter(Files::isDirectory).map(d -> d.getFileName().toString()).sorted().forEach(folders::add);
		}
		for (String folder : folders) {
			Files.createDirectory(work.resolve(folder));
			try (Stream<Path> files = Files.list(SHIPPED.resolve("pictures").resolve(folder))) {
				for (Path f : files.sorted().toList()) {
					Files.copy(f, work.resolve(folder).resolve(f.getFileName()));
					pictures.add(new Picture(folder, f.getFileName().toString(), pictures.size() + 1));
				}
			}
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "wallpaperservice");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
	}

	public static WallpaperService start() throws IOException {
		WallpaperService service = new WallpaperService(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(service.port()));
		return service;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		try (Stream<Path> files = Files.walk(work)) {
			files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		} catch (IOException e) {
			// the working copy stays in the temp dir
		}
	}

	public synchronized List<String> requests() {
		return new ArrayList<>(requests);
	}

	public synchronized List<String> operationLogs() {
		return new ArrayList<>(operationLogs);
	}

	public static void main(String[] args) throws IOException {
		WallpaperService service = new WallpaperService(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		Runtime.getRuntime().addShutdownHook(new Thread(service::stop));
		System.out.println("Wallpaper service stand-in: use 127.0.0.1:" + service.port() + " as the HTTP proxy");
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI();
			String path = uri.getRawPath();
			requests.add(ex.getRequestMethod() + " " + path + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
			Map<String, String> query = query(uri.getRawQuery());
			Matcher m;
			if ((m = LIST.matcher(path)).matches() && (m.group(1).equals("all") || folders.contains(m.group(1)))) {
				page(ex, list(m.group(1), m.group(2)), Integer.parseInt(m.group(3)), PER_PAGE);
			} else if ((m = PICTURE.matcher(path)).matches()) {
				picture(ex, m.group(1), m.group(2), m.group(3));
			} else if (path.endsWith("search_pics_page.php") || path.endsWith("pics_all_pageA.php")) {
				String q = query.getOrDefault("q", "").toLowerCase();
				List<Picture> found = new ArrayList<>();
				for (Picture p : list("all", "LATEST")) {
					if (title(p.name).toLowerCase().contains(q) || p.folder.toLowerCase().contains(q)) {
						found.add(p);
					}
				}
				int per = Integer.parseInt(query.getOrDefault("per", "4"));
				page(ex, found, Integer.parseInt(query.getOrDefault("page", "1")), per > 0 ? per : PER_PAGE);
			} else if (path.endsWith("/categories")) {
				categories(ex);
			} else if (path.endsWith("/tags")) {
				tags(ex);
			} else if (path.endsWith("/setting")) {
				send(ex, 200, "application/json; charset=UTF-8", Files.readAllBytes(SHIPPED.resolve("setting.json")));
			} else if (path.endsWith("/icon.png")) {
				send(ex, 200, "image/png", Files.readAllBytes(SHIPPED.resolve("icon.png")));
			} else if (path.endsWith("uploadimg2.php") && ex.getRequestMethod().equals("POST")) {
				text(ex, upload(ex));
			} else if (path.endsWith("status.php")) {
				text(ex, "1");
			} else if (path.endsWith("operation.php") && ex.getRequestMethod().equals("POST")) {
				operationLogs.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				text(ex, "1");
			} else {
				send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException e) {
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	/** The pictures of a folder, or of every folder for "all" (each name once), in the mode's order. */
	private List<Picture> list(String base, String mode) {
		List<Picture> list = new ArrayList<>();
		Set<String> names = new HashSet<>();
		for (Picture p : pictures) {
			if (base.equals("all") ? names.add(p.name) : p.folder.equals(base)) {
				list.add(p);
			}
		}
		list.sort(Comparator.comparingInt(Picture::seq).reversed());
		if (mode.equals("POPULAR")) {
			list.sort(Comparator.comparingInt(p -> -fetches.getOrDefault(p.name, 0)));
		} else if (mode.equals("RANDOM")) {
			Collections.shuffle(list);
		}
		return list;
	}

	/** Page 0 gives the page count as bare digits; a page past the end gives an empty list. */
	private void page(HttpExchange ex, List<Picture> list, int page, int per) throws IOException {
		if (page == 0) {
			text(ex, String.valueOf((list.size() + per - 1) / per));
			return;
		}
		StringBuilder xml = new StringBuilder("<pictures>");
		for (int i = (page - 1) * per; page > 0 && i < Math.min(list.size(), page * per); i++) {
			xml.append("<picture><thumbnail>").append(url(list.get(i), 240)).append("</thumbnail><fullpic>")
					.append(url(list.get(i), 800)).append("</fullpic></picture>");
		}
		send(ex, 200, "text/xml; charset=UTF-8", xml.append("</pictures>").toString().getBytes(StandardCharsets.UTF_8));
	}

	private void categories(HttpExchange ex) throws IOException {
		StringBuilder xml = new StringBuilder("<picturesources>");
		for (int i = 0; i < folders.size(); i++) {
			String folder = folders.get(i);
			String section = sections.getProperty(folder);
			xml.append("<picturesource").append(section == null ? "" : " section=\"" + section + "\"").append(">")
					.append("<title>").append(title(folder)).append("</title>")
					.append("<description>").append(title(folder)).append(" wallpapers</description>")
					.append("<query>").append(folder).append("</query>")
					.append("<provider>wallpaperservice</provider>")
					.append("<cover>").append(cover(folder)).append("</cover>")
					.append("<sourceurl>").append(LIST_HOST).append(folder).append("</sourceurl>")
					.append("<channelid>").append(i + 1).append("</channelid></picturesource>");
		}
		send(ex, 200, "text/xml; charset=UTF-8", xml.append("</picturesources>").toString().getBytes(StandardCharsets.UTF_8));
	}

	private void tags(HttpExchange ex) throws IOException {
		List<String> tags = new ArrayList<>();
		for (String folder : folders) {
			tags.add("{\"tag\":\"" + title(folder) + "\",\"value\":\"" + folder + "\",\"cover\":\"" + cover(folder) + "\"}");
		}
		send(ex, 200, "application/json; charset=UTF-8", ("[" + String.join(",", tags) + "]").getBytes(StandardCharsets.UTF_8));
	}

	/** Sends the picture scaled so that its longer side is the size segment (s240), as PNG, and counts the fetch. */
	private void picture(HttpExchange ex, String folder, String size, String name) throws IOException {
		if (pictures.stream().noneMatch(p -> p.folder.equals(folder) && p.name.equals(name))) {
			send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		fetches.merge(name, 1, Integer::sum);
		BufferedImage image = ImageIO.read(work.resolve(folder).resolve(name).toFile());
		Matcher m = SIZE.matcher(size);
		if (m.matches() && Integer.parseInt(m.group(1)) > 0) {
			double f = Integer.parseInt(m.group(1)) / (double) Math.max(image.getWidth(), image.getHeight());
			int w = Math.max(1, (int) Math.round(image.getWidth() * f));
			int h = Math.max(1, (int) Math.round(image.getHeight() * f));
			BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = scaled.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(image, 0, 0, w, h, null);
			g.dispose();
			image = scaled;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		send(ex, 200, "image/png", out.toByteArray());
	}

	/**
	 * Reads the multipart form (email, description, source, tags as values ending in ";", and a
	 * file part) and stores the picture in each folder that the tags name, newest of all.
	 */
	private String upload(HttpExchange ex) throws IOException {
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
		Map<String, String> fields = new HashMap<>();
		byte[] file = null;
		if (b.find()) {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			for (String part : body.split(Pattern.quote("--" + b.group(1)))) {
				int end = part.indexOf("\r\n\r\n");
				Matcher name = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(end < 0 ? "" : part.substring(0, end));
				if (!name.find()) {
					continue;
				}
				String content = part.substring(end + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
				if (part.substring(0, end).contains("filename=")) {
					file = content.getBytes(StandardCharsets.ISO_8859_1);
				} else {
					fields.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
				}
			}
		}
		if (file == null || file.length == 0) {
			return "Upload failed: no picture";
		}
		if (fields.getOrDefault("email", "").isBlank()) {
			return "Upload failed: no email";
		}
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(file));
		if (image == null) {
			return "Upload failed: not a picture";
		}
		List<String> into = new ArrayList<>();
		for (String tag : fields.getOrDefault("tags", "").split("[;,]")) {
			for (String folder : folders) {
				if (folder.equalsIgnoreCase(tag.trim()) && !into.contains(folder)) {
					into.add(folder);
				}
			}
		}
		if (into.isEmpty()) {
			return "Upload failed: no known tag";
		}
		String name = "upload" + (++uploads) + ".png";
		int seq = pictures.size() + 1;
		for (String folder : into) {
			ImageIO.write(image, "png", work.resolve(folder).resolve(name).toFile());
			pictures.add(new Picture(folder, name, seq));
		}
		return "Thank you! Your picture is uploaded to " + String.join(", ", into) + ".";
	}

	private String cover(String folder) {
		List<Picture> list = list(folder, "LATEST");
		return list.isEmpty() ? "" : url(list.get(0), 240);
	}

	private static String url(Picture p, int size) {
		return PICTURE_HOST + p.folder + "/s" + size + "/" + p.name;
	}

	/** "flowers" gives "Flowers"; "rose.png" gives "Rose". */
	private static String title(String name) {
		String t = name.endsWith(".png") ? name.substring(0, name.length() - 4) : name;
		return t.isEmpty() ? t : Character.toUpperCase(t.charAt(0)) + t.substring(1);
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> query = new HashMap<>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				query.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		return query;
	}

	private static void text(HttpExchange ex, String text) throws IOException {
		send(ex, 200, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
