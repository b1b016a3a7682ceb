/*
 * Serves the book service and its file hosts from text files and a file tree, reached through the
 * JVM proxy that start sets. handle sends each request to one of four answers by host and path:
 * search, chapter list, download link, or plain file. Errors thrown while answering become a 500
 * response carrying the error text.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the online book service (api.shupeng.com, www.shupeng.com) and the file hosts
 * that the catalogue and the chapters name. It listens on a free loopback port and, through the
 * JVM's http proxy setting, receives every http request; it answers from stubs/data: books.txt
 * (id|name|author|viewcount|intro), chapters.txt (book id|chapter id|title|file address, or - when
 * the file is gone) and files/HOST/PATH. Files are sent with their length and byte ranges, except
 * by live.example.com, which sends neither.
 */
public class StubServer implements HttpHandler {
	static final File DATA = new File("stubs/data");
	static HttpServer sServer = null;

	/** Starts the server once and points the JVM's http proxy at it; returns its port. */
	public static synchronized int start() throws IOException
	{
		if (sServer == null)
		{
			sServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			sServer.createContext("/", new StubServer());
			sServer.setExecutor(Executors.newCachedThreadPool());
			sServer.start();
		}
		int nPort = sServer.getAddress().getPort();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + nPort);
		return nPort;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException
	{
		try {
			URI uri = ex.getRequestURI();
			String host = uri.getHost();
			String path = uri.getPath();
			Map<String, String> query = new HashMap<String, String>();
			for (String pair : uri.getRawQuery() == null ? new String[0] : uri.getRawQuery().split("&"))
			{
				String[] kv = pair.split("=", 2);
				query.put(kv[0], kv.length < 2 ? "" : URLDecoder.decode(kv[1], "UTF-8"));
			}
			if (host.equals("api.shupeng.com") && path.equals("/search"))
				send(ex, 200, search(query.getOrDefault("q", ""), Integer.parseInt(query.getOrDefault("p", "1")),
						Integer.parseInt(query.getOrDefault("psize", "10"))).getBytes(StandardCharsets.UTF_8), true);
			else if (host.equals("api.shupeng.com") && path.equals("/chapters"))
				send(ex, 200, chapters(query.get("id")).getBytes(StandardCharsets.UTF_8), true);
			else if (host.equals("www.shupeng.com") && path.startsWith("/down/"))
				downloadLink(ex, path.substring("/down/".length()).split("/"));
			else
				sendFile(ex, new File(DATA, "files/" + host + path), !host.equals("live.example.com"));
		} catch (RuntimeException | JSONException e) {
			send(ex, 500, e.toString().getBytes(StandardCharsets.UTF_8), true);
		} finally {
			ex.close();
		}
	}

	static List<String[]> rows(String name) throws IOException
	{
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(new File(DATA, name).toPath(), StandardCharsets.UTF_8))
			if (!line.isEmpty())
				rows.add(line.split("\\|"));
		return rows;
	}

	/** Books whose name or author holds the key, page p (from 1) of psize. */
	static String search(String key, int p, int psize) throws IOException, JSONException
	{
		List<String[]> found = new ArrayList<String[]>();
		for (String[] book : rows("books.txt"))
			if (book[1].contains(key) || book[2].contains(key))
				found.add(book);
		JSONArray matches = new JSONArray();
		for (int i = Math.max(0, (p - 1) * psize); p > 0 && i < found.size() && i < p * psize; i++)
		{
			String[] book = found.get(i);
			JSONObject match = new JSONObject().put("id", Integer.parseInt(book[0])).put("name", book[1])
					.put("author", book[2]).put("viewcount", Integer.parseInt(book[3])).put("intro", book[4])
					.put("thumb", "").put("chapter", "").put("chapterid", 0);
			for (String[] chapter : rows("chapters.txt"))
				if (chapter[0].equals(book[0]))
					match.put("chapter", chapter[2]).put("chapterid", Integer.parseInt(chapter[1]));
			matches.put(match);
		}
		return new JSONObject().put("result", new JSONObject().put("matches", matches)).toString();
	}

	static String chapters(String bookID) throws IOException, JSONException
	{
		JSONArray chapters = new JSONArray();
		for (String[] chapter : rows("chapters.txt"))
			if (chapter[0].equals(bookID))
				chapters.put(new JSONObject().put("id", Integer.parseInt(chapter[1])).put("title", chapter[2])
						.put("url", "http://www.shupeng.com/down/" + chapter[0] + "/" + chapter[1]));
		return new JSONObject().put("result", new JSONObject().put("chapters", chapters)).toString();
	}

	/** Redirects to the chapter's file; a gone file gets a page of the service's own instead. */
	static void downloadLink(HttpExchange ex, String[] ids) throws IOException
	{
		for (String[] chapter : rows("chapters.txt"))
			if (ids.length == 2 && chapter[0].equals(ids[0]) && chapter[1].equals(ids[1]))
			{
				if (chapter[3].equals("-"))
					send(ex, 200, "<html>该文件已删除</html>".getBytes(StandardCharsets.UTF_8), true);
				else
				{
					ex.getResponseHeaders().set("Location", chapter[3]);
					ex.sendResponseHeaders(302, -1);
				}
				return;
			}
		send(ex, 404, new byte[0], true);
	}

	static void sendFile(HttpExchange ex, File file, boolean bLength) throws IOException
	{
		if (!file.isFile())
		{
			send(ex, 404, new byte[0], true);
			return;
		}
		byte[] data = Files.readAllBytes(file.toPath());
		String range = ex.getRequestHeaders().getFirst("Range");
		if (!bLength || range == null || !range.startsWith("bytes="))
		{
			if (bLength)
				ex.getResponseHeaders().set("Accept-Ranges", "bytes");
			send(ex, 200, data, bLength);
			return;
		}
		// Only the start offset of a Range header is read; any end value is ignored and the file
		// is always sent through to its last byte, whereas HTTP servers in general honour the
		// requested end.
		int nStart = Integer.parseInt(range.substring(6, range.indexOf('-')));
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		ex.getResponseHeaders().set("Content-Range", "bytes " + nStart + "-" + (data.length - 1) + "/" + data.length);
		send(ex, 206, Arrays.copyOfRange(data, nStart, data.length), true);
	}

	/** HEAD gets the headers alone; without bLength the body goes out chunked, with no length. */
	static void send(HttpExchange ex, int nCode, byte[] body, boolean bLength) throws IOException
	{
		if (ex.getRequestMethod().equals("HEAD"))
		{
			if (bLength)
				ex.getResponseHeaders().set("Content-Length", "" + body.length);
			ex.sendResponseHeaders(nCode, -1);
			return;
		}
		ex.sendResponseHeaders(nCode, bLength ? (body.length == 0 ? -1 : body.length) : 0);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
