// Replacement for the Dropbox API v2 server (api/content/notify.dropboxapi.com), which can't be reached from here: serves
// the calls the app makes through dropbox-core-sdk (upload, download, get_metadata, list_folder and continue,
// get_latest_cursor, longpoll, delete_v2, create_folder_v2) over the files of a folder, on 127.0.0.1 only.
// The app reaches it when its setting Global.app.sync.apiUrl is http://127.0.0.1:<port>/ (requests go to <host kind>/2/...).
// Run: java -cp target/classes:<jackson-core jar> dropboxapi.DropboxApiServer <folder> <port>
package dropboxapi;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class DropboxApiServer implements HttpHandler {

	private final File root;
	private final HttpServer server;
	private final Map<String, Long> changes = new HashMap<>();	// path -> number of its last change
	private long changeCount;
	private boolean stopped;

	public DropboxApiServer(File root, int port) throws IOException {
		this.root = root;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		synchronized (this) {
			stopped = true;
			notifyAll();
		}
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		new DropboxApiServer(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("Dropbox API replacement on http://127.0.0.1:" + args[1] + "/ over " + args[0]);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String call = ex.getRequestURI().getPath().replaceFirst("^/[^/]+/2/files/", "");
			String argHeader = ex.getRequestHeaders().getFirst("Dropbox-API-Arg");
			byte[] body = ex.getRequestBody().readAllBytes();
			Map<String, String> arg = args(argHeader != null ? argHeader : new String(body, StandardCharsets.UTF_8));
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			// Any non-empty Bearer token is accepted here, whereas the real Dropbox API rejects a
			// token it did not issue with 401 invalid_access_token.
			if (!call.equals("list_folder/longpoll") && (auth == null || !auth.startsWith("Bearer ") || auth.length() == 7)) {
				send(ex, 401, "{\"error_summary\":\"invalid_access_token/..\",\"error\":{\".tag\":\"invalid_access_token\"}}");
				return;
			}
			String path = arg.getOrDefault("path", "");
			// Paths map straight onto the folder's files, so case matters wherever the file
			// system's does, unlike Dropbox, whose paths are case-insensitive.
			File file = new File(root, path);
			boolean missing = !file.exists() && !path.isEmpty();
			switch (call) {
			case "upload":
				file.getParentFile().mkdirs();
				// The upload mode argument is ignored and an existing file is always overwritten;
				// in Dropbox the default add mode answers a conflict error instead.
				Files.write(file.toPath(), body);
				changed(path);
				send(ex, 200, metadata(path));
				break;
			case "download":
				if (missing) {
					notFound(ex, "path");
					break;
				}
				ex.getResponseHeaders().set("Dropbox-API-Result", metadata(path));
				ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
				ex.sendResponseHeaders(200, file.length());
				try (OutputStream out = ex.getResponseBody()) {
					Files.copy(file.toPath(), out);
				}
				break;
			case "get_metadata":
				if (missing)
					notFound(ex, "path");
				else
					send(ex, 200, metadata(path));
				break;
			case "list_folder":
				if (missing) {
					notFound(ex, "path");
					break;
				}
				StringBuilder entries = new StringBuilder();
				list(file, path, Boolean.parseBoolean(arg.get("recursive")), entries);
				// The whole listing comes in one response with has_more false, while Dropbox may
				// split a large folder across continue pages.
				send(ex, 200, "{\"entries\":[" + entries + "],\"cursor\":" + q(cursor(path)) + ",\"has_more\":false}");
				break;
			case "list_folder/get_latest_cursor":
				if (missing)
					notFound(ex, "path");
				else
					send(ex, 200, "{\"cursor\":" + q(cursor(path)) + "}");
				break;
			case "list_folder/continue":
				String[] c = arg.get("cursor").split(":", 2);
				StringBuilder changed = new StringBuilder();
				synchronized (this) {
					for (Map.Entry<String, Long> e : changes.entrySet())
						if (e.getValue() > Long.parseLong(c[0]) && e.getKey().startsWith(c[1] + "/"))
							changed.append(changed.length() == 0 ? "" : ",").append(new File(root, e.getKey()).exists() ? metadata(e.getKey()) : deleted(e.getKey()));
				}
				send(ex, 200, "{\"entries\":[" + changed + "],\"cursor\":" + q(cursor(c[1])) + ",\"has_more\":false}");
				break;
			case "list_folder/longpoll":
				send(ex, 200, "{\"changes\":" + longpoll(arg.get("cursor"), Long.parseLong(arg.getOrDefault("timeout", "30"))) + "}");
				break;
			case "delete_v2":
				if (missing) {
					notFound(ex, "path_lookup");
					break;
				}
				String meta = metadata(path);
				delete(file, path);
				send(ex, 200, "{\"metadata\":" + meta + "}");
				break;
			case "create_folder_v2":
				if (file.exists()) {
					send(ex, 409, "{\"error_summary\":\"path/conflict/folder/..\",\"error\":{\".tag\":\"path\",\"path\":{\".tag\":\"conflict\",\"conflict\":{\".tag\":\"folder\"}}}}");
					break;
				}
				file.mkdirs();
				changed(path);
				send(ex, 200, "{\"metadata\":" + metadata(path) + "}");
				break;
			default:
				send(ex, 400, "Unknown API function: " + call);
			}
		} catch (Exception e) {
			send(ex, 500, String.valueOf(e));
		}
	}

	private synchronized void changed(String path) {
		changes.put(path, ++changeCount);
		notifyAll();
	}

	private synchronized String cursor(String path) {
		// The cursor is a readable count:path string counting only changes made through this
		// server; Dropbox cursors are opaque and also cover other changes.
		return changeCount + ":" + path;
	}

	private synchronized boolean longpoll(String cursor, long timeoutSeconds) throws InterruptedException {
		String[] c = cursor.split(":", 2);
		long end = System.currentTimeMillis() + Math.min(timeoutSeconds, 480) * 1000;
		while (!stopped && System.currentTimeMillis() < end) {
			for (Map.Entry<String, Long> e : changes.entrySet())
				if (e.getValue() > Long.parseLong(c[0]) && e.getKey().startsWith(c[1] + "/"))
					return true;
			wait(Math.max(1, end - System.currentTimeMillis()));
		}
		return false;
	}

	private void list(File folder, String path, boolean recursive, StringBuilder out) {
		File[] children = folder.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			out.append(out.length() == 0 ? "" : ",").append(metadata(path + "/" + children[i].getName()));
			if (recursive && children[i].isDirectory())
				list(children[i], path + "/" + children[i].getName(), true, out);
		}
	}

	private void delete(File file, String path) {
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++)
			delete(children[i], path + "/" + children[i].getName());
		file.delete();
		changed(path);
	}

	private String metadata(String path) {
		File file = new File(root, path);
		// The id hashes the lower-cased path, so it changes when a file moves, unlike a Dropbox
		// id, which stays with the file.
		String common = "\"name\":" + q(file.getName()) + ",\"id\":" + q("id:" + Integer.toHexString(path.toLowerCase().hashCode()))
				+ ",\"path_lower\":" + q(path.toLowerCase()) + ",\"path_display\":" + q(path);
		if (file.isDirectory())
			return "{\".tag\":\"folder\"," + common + "}";
		String time = q(Instant.ofEpochSecond(file.lastModified() / 1000).toString());
		return "{\".tag\":\"file\"," + common + ",\"client_modified\":" + time + ",\"server_modified\":" + time
				+ ",\"rev\":" + q(String.format("%015x", file.lastModified())) + ",\"size\":" + file.length() + "}";
	}

	private static String deleted(String path) {
		return "{\".tag\":\"deleted\",\"name\":" + q(new File(path).getName()) + ",\"path_lower\":" + q(path.toLowerCase()) + ",\"path_display\":" + q(path) + "}";
	}

	private static void notFound(HttpExchange ex, String tag) throws IOException {
		send(ex, 409, "{\"error_summary\":\"" + tag + "/not_found/..\",\"error\":{\".tag\":\"" + tag + "\",\"" + tag + "\":{\".tag\":\"not_found\"}}}");
	}

	private static void send(HttpExchange ex, int status, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", status == 200 || status == 409 || status == 401 ? "application/json" : "text/plain");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** The top-level scalar fields of a JSON object (a union tag like "mode":"overwrite" is a plain string). */
	private static Map<String, String> args(String json) throws IOException {
		Map<String, String> map = new HashMap<>();
		JsonParser p = new JsonFactory().createParser(json.isEmpty() ? "{}" : json);
		p.nextToken();
		while (p.nextToken() == JsonToken.FIELD_NAME) {
			String key = p.getCurrentName();
			if (p.nextToken().isStructStart())
				p.skipChildren();
			else
				map.put(key, p.getText());
		}
		return map;
	}

	/** A JSON string, ASCII only so that it can go in a header. */
	private static String q(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : s.toCharArray())
			b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 || c > 0x7e ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return b.append('"').toString();
	}
}
