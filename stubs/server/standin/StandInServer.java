// Stand-in for the outside services the app calls over HTTP, reached as an HTTP proxy
// (http.proxyHost/http.proxyPort) so that the app's own URLs arrive unchanged:
// the content service, walking directions, the video feed, and files (images, audio).
// It serves what a data folder holds:
//   app-location/{nid}.json, route/{nid}.json, app-information/{nid}.json,
//   calendar/{YYYY-MM-DD}/{nid}.json, and any other file by its URL path.
// A plain socket server, since the Directions waypoints hold '|', which stricter servers refuse.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {
	private static final Pattern SERVICE = Pattern.compile("/[^/]+/skansen-app/(.*?)/?");
	private static final int PAGE_SIZE = 10;
	private final File data;
	private final ServerSocket socket;

	public StandInServer(File data, int port) throws IOException {
		this.data = data;
		this.socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			while (!socket.isClosed()) {
				try {
					Socket s = socket.accept();
					new Thread(() -> handle(s)).start();
				} catch (IOException e) {
					// closed
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	public void stop() throws IOException {
		socket.close();
	}

	public static void main(String[] args) throws Exception {
		StandInServer server = new StandInServer(new File(args.length > 0 ? args[0] : "stubs/data"),
				args.length > 1 ? Integer.parseInt(args[1]) : 8089);
		System.out.println("Stand-in serving on 127.0.0.1:" + server.getPort());
		Thread.currentThread().join();
	}

	private void handle(Socket s) {
		try (Socket c = s) {
			BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.ISO_8859_1));
			String[] request = in.readLine().split(" ");
			String host = "localhost";
			for (String h = in.readLine(); h != null && !h.isEmpty(); h = in.readLine()) {
				if (h.toLowerCase().startsWith("host:")) {
					host = h.substring(5).trim();
				}
			}
			String target = request[1].replaceFirst("^https?://[^/]+", "");
			int q = target.indexOf('?');
			String path = q < 0 ? target : target.substring(0, q);
			Map<String, String> query = new HashMap<String, String>();
			for (String pair : (q < 0 ? "" : target.substring(q + 1)).split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
			byte[] body = answer(path, query, host);
			OutputStream out = c.getOutputStream();
			// Replies carry no Content-Type header and always close the connection, and a missing
			// item gives an empty 404, whereas the real services label the type of each body they
			// send.
			out.write(((body == null ? "HTTP/1.1 404 Not Found" : "HTTP/1.1 200 OK") + "\r\nContent-Length: "
					+ (body == null ? 0 : body.length) + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			if (body != null) {
				out.write(body);
			}
			out.flush();
		} catch (Exception e) {
			// the client went away
		}
	}

	private byte[] answer(String path, Map<String, String> query, String host) throws IOException {
		Matcher m = SERVICE.matcher(path);
		if (m.matches()) {
			String text = service(m.group(1).split("/"), query);
			return text == null ? null : text.getBytes(StandardCharsets.UTF_8);
		}
		if (path.equals("/maps/api/directions/json")) {
			return directions(query).getBytes(StandardCharsets.UTF_8);
		}
		if (path.startsWith("/feeds/api/videos/")) {
			String id = path.substring("/feeds/api/videos/".length());
			return ("<?xml version=\"1.0\"?><entry xmlns=\"http://www.w3.org/2005/Atom\" xmlns:media=\"http://search.yahoo.com/mrss/\""
					+ " xmlns:yt=\"http://gdata.youtube.com/schemas/2007\"><media:group>"
					+ "<media:content url=\"http://" + host + "/v/" + id + "\" yt:format=\"5\"/>"
					+ "<media:content url=\"rtsp://" + host + "/" + id + "/1.3gp\" yt:format=\"1\"/>"
					+ "<media:content url=\"rtsp://" + host + "/" + id + "/6.3gp\" yt:format=\"6\"/>"
					+ "</media:group></entry>").getBytes(StandardCharsets.UTF_8);
		}
		File f = new File(data, URI.create(path).getPath());
		return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
	}

	/** The content service: a list, one item by id, a day's page of events, or an event by id. */
	private String service(String[] method, Map<String, String> query) throws IOException {
		if (method[0].equals("calendar") && method.length == 2) {
			List<String> day = items(new File(data, "calendar/" + method[1]));
			int from = Math.min(day.size(), Integer.parseInt(query.getOrDefault("page", "0")) * PAGE_SIZE);
			return "[" + String.join(",", day.subList(from, Math.min(day.size(), from + PAGE_SIZE))) + "]";
		}
		if (method[0].equals("event") && method.length == 2) {
			File[] days = new File(data, "calendar").listFiles();
			for (File day : days == null ? new File[0] : days) {
				File f = new File(day, method[1] + ".json");
				if (f.isFile()) {
					return read(f);
				}
			}
			return null;
		}
		File dir = new File(data, method[0]);
		if (method.length == 1) {
			return dir.isDirectory() ? "[" + String.join(",", items(dir)) + "]" : null;
		}
		File f = new File(dir, method[1] + ".json");
		return method.length == 2 && f.isFile() ? read(f) : null;
	}

	/** The JSON files of a folder, in the order of their numeric names. */
	private static List<String> items(File dir) throws IOException {
		File[] files = dir.listFiles((d, n) -> n.endsWith(".json"));
		List<String> result = new ArrayList<String>();
		if (files != null) {
			Arrays.sort(files, (a, b) -> Long.compare(id(a), id(b)));
			for (File f : files) {
				result.add(read(f));
			}
		}
		return result;
	}

	private static long id(File f) {
		return Long.parseLong(f.getName().replace(".json", ""));
	}

	private static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim();
	}

	/** A walking route along straight steps through origin, the via: waypoints and destination, in one leg. */
	static String directions(Map<String, String> query) {
		List<String> points = new ArrayList<String>();
		points.add(query.get("origin"));
		// Plain waypoints stay in the given order and all fall in the single leg, while the real
		// Directions API ends a leg at each non-via waypoint and, under optimize:true, may reorder
		// them.
		for (String w : query.getOrDefault("waypoints", "").split("\\|")) {
			if (!w.isEmpty() && !w.startsWith("optimize:")) {
				points.add(w.replaceFirst("^via:", ""));
			}
		}
		points.add(query.get("destination"));
		StringBuilder steps = new StringBuilder();
		for (int i = 0; i + 1 < points.size(); i++) {
			double[] a = latLng(points.get(i));
			double[] b = latLng(points.get(i + 1));
			steps.append(i == 0 ? "" : ",").append("{\"start_location\":{\"lat\":").append(a[0]).append(",\"lng\":")
					.append(a[1]).append("},\"end_location\":{\"lat\":").append(b[0]).append(",\"lng\":").append(b[1])
					.append("},\"polyline\":{\"points\":\"").append(encode(a, b).replace("\\", "\\\\")).append("\"}}");
		}
		return "{\"status\":\"OK\",\"routes\":[{\"legs\":[{\"steps\":[" + steps + "]}]}]}";
	}

	private static double[] latLng(String point) {
		String[] p = point.split(",");
		return new double[] { Double.parseDouble(p[0]), Double.parseDouble(p[1]) };
	}

	/** The encoded polyline of the given points: deltas at 1e5 scale, sign in the low bit, five bits a character. */
	static String encode(double[]... points) {
		StringBuilder out = new StringBuilder();
		long lastLat = 0, lastLng = 0;
		for (double[] p : points) {
			long lat = Math.round(p[0] * 1E5), lng = Math.round(p[1] * 1E5);
			for (long delta : new long[] { lat - lastLat, lng - lastLng }) {
				long v = delta < 0 ? ~(delta << 1) : delta << 1;
				while (v >= 0x20) {
					out.append((char) ((0x20 | (v & 0x1f)) + 63));
					v >>= 5;
				}
				out.append((char) (v + 63));
			}
			lastLat = lat;
			lastLng = lng;
		}
		return out.toString();
	}
}
