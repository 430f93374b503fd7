/*
 * A small stand-in for the Google Drive v2 REST service (Google Drive cannot be reached from here),
 * serving on 127.0.0.1 only, for the real Drive client (google-api-services-drive v2) built with
 * Drive.Builder(...).setRootUrl(DriveStubServer root URL). It keeps its files in memory (lost on
 * stop) and does the work for real, answering exactly the calls StorageGoogleDrive makes:
 *   GET    drive/v2/files?q=..&pageToken=..&maxResults=..      files.list   (FileList, paged)
 *   POST   drive/v2/files                                      files.insert (metadata only, e.g. a folder)
 *   GET    drive/v2/files/{id}[?alt=media]                     files.get, or the file's content
 *   PUT    drive/v2/files/{id}                                 files.update (metadata only)
 *   POST   drive/v2/files/{id}/trash                           files.trash
 *   DELETE drive/v2/files/{id}                                 files.delete (folders with their contents)
 *   GET    drive/v2/files/{folderId}/children?q=..             children.list ("root" is the root folder)
 *   POST   upload/drive/v2/files?uploadType=resumable          files.insert with content
 *   PUT    upload/drive/v2/files/{id}?uploadType=resumable     files.update with content
 *   PUT    <Location of the above>&upload_id=..                the content, whole or in chunks (308 + Range)
 * Each file's downloadUrl points back at this server, at the host the client used (drive/v2/files/{id}?alt=media).
 * Queries (q): clauses joined by "and": title = '..', mimeType = '..' (also !=), trashed = true|false,
 * '<id>' in parents; quoted values may escape \' and \\. Anything else is answered 400.
 * Every request needs an "Authorization: Bearer <anything>" header (else 401); tokens are not checked.
 * Errors come in Google's JSON error form. Not done: other upload types (multipart, media),
 * fields/partial answers, sharing, revisions, batch requests, files.patch/copy, the changes feed.
 *
 * Use: DriveStubServer.start(port) (0 = any free port) returns the root URL, e.g.
 * "http://127.0.0.1:8765/"; stop() ends it. From a shell: java ... com.google.drivestub.DriveStubServer [port]
 */
package com.google.drivestub;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.ChildList;
import com.google.api.services.drive.model.ChildReference;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.zip.GZIPInputStream;

@SuppressWarnings("deprecation") // JacksonFactory: the JSON factory the app itself uses
public final class DriveStubServer {

	public static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";
	private static final JsonFactory JSON = JacksonFactory.getDefaultInstance();
	private static final int DEFAULT_PAGE_SIZE = 100;

	private static DriveStubServer sRunning;
	/** Print one line per request (main turns it on; tests may too). */
	public static volatile boolean sLogRequests;

	/** Starts the server on 127.0.0.1:port (0 = a free port), if not running yet; returns its root URL. */
	public static synchronized String start(int port) throws IOException {
		if (sRunning == null)
			sRunning = new DriveStubServer(port);
		return sRunning.mRootUrl;
	}

	/** Stops the server; its files are dropped. */
	public static synchronized void stop() {
		if (sRunning != null) {
			sRunning.mServer.stop(0);
			sRunning.mExecutor.shutdownNow();
			sRunning = null;
		}
	}

	/** The root URL of the running server ("http://127.0.0.1:PORT/"), or null. */
	public static synchronized String getRootUrl() {
		return sRunning == null ? null : sRunning.mRootUrl;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		sLogRequests = true;
		System.out.println("Drive v2 stand-in serving at " + start(port));
	}

	// ---------------------------------------------------------------- state

	private static final class Stored {
		File meta;
		byte[] content;		// null for folders and files created without content
	}

	private static final class Upload {
		String fileId;		// null: insert, else update of this file
		File meta;
		String contentType;
		byte[] data = new byte[0];
	}

	private static final class HttpError extends Exception {
		final int code;
		final String reason;

		HttpError(int code, String reason, String message) {
			super(message);
			this.code = code;
			this.reason = reason;
		}
	}

	private static final class Reply {
		int code = 200;
		String contentType = "application/json; charset=UTF-8";
		byte[] body = new byte[0];
		final Map<String, String> headers = new HashMap<String, String>();

		static Reply json(Object data) throws IOException {
			Reply reply = new Reply();
			reply.body = JSON.toByteArray(data);
			return reply;
		}
	}

	private final HttpServer mServer;
	private final ExecutorService mExecutor;
	private final String mRootUrl;
	/**
	 * One store holds the files for every caller. Since tokens are not told apart, every account
	 * sees and changes the same files, unlike Drive, where each user has a Drive of their own.
	 */
	private final Map<String, Stored> mFiles = new LinkedHashMap<String, Stored>();
	private final Map<String, Upload> mUploads = new HashMap<String, Upload>();
	private final String mRootId = newId();
	/** "http://<Host of the request being answered>/", for downloadUrl. */
	private String mRequestBase;

	private DriveStubServer(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		mExecutor = Executors.newFixedThreadPool(4, r -> {
			Thread thread = new Thread(r, "drive-stub");
			thread.setDaemon(true);
			return thread;
		});
		mServer.setExecutor(mExecutor);
		mServer.createContext("/", this::handle);
		mRootUrl = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";

		Stored root = new Stored();
		root.meta = new File().setKind("drive#file").setId(mRootId).setTitle("My Drive")
				.setMimeType(FOLDER_MIME_TYPE).setParents(new ArrayList<ParentReference>())
				.setLabels(newLabels()).setCreatedDate(now()).setModifiedDate(now());
		mFiles.put(mRootId, root);
		mServer.start();
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange exchange) {
		try {
			Reply reply;
			try {
				byte[] body = readBody(exchange);
				synchronized (this) {
					reply = route(exchange, body);
				}
			} catch (HttpError e) {
				reply = error(e.code, e.reason, e.getMessage());
			} catch (Exception e) {
				reply = error(500, "backendError", String.valueOf(e));
			}
			Headers headers = exchange.getResponseHeaders();
			for (Map.Entry<String, String> header : reply.headers.entrySet())
				headers.set(header.getKey(), header.getValue());
			if (reply.body.length > 0)
				headers.set("Content-Type", reply.contentType);
			if (sLogRequests)
				System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + reply.code);
			exchange.sendResponseHeaders(reply.code, reply.body.length > 0 ? reply.body.length : -1);
			if (reply.body.length > 0)
				exchange.getResponseBody().write(reply.body);
		} catch (IOException e) {
			// the client went away
		} finally {
			exchange.close();
		}
	}

	private static byte[] readBody(HttpExchange exchange) throws IOException {
		byte[] body;
		try (InputStream in = exchange.getRequestBody()) {
			body = in.readAllBytes();
		}
		if (body.length > 0 && "gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
			try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
				body = in.readAllBytes();
			}
		}
		return body;
	}

	private Reply route(HttpExchange exchange, byte[] body) throws Exception {
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Bearer ") || auth.trim().length() <= "Bearer".length())
			throw new HttpError(401, "authError", "Invalid Credentials");

		String host = exchange.getRequestHeaders().getFirst("Host");
		mRequestBase = host != null && host.length() > 0 ? "http://" + host + "/" : mRootUrl;
		String method = exchange.getRequestMethod();
		Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
		String path = exchange.getRequestURI().getPath();

		if (path.equals("/upload/drive/v2/files") || path.startsWith("/upload/drive/v2/files/")) {
			if (params.containsKey("upload_id"))
				return uploadContent(params.get("upload_id"), exchange.getRequestHeaders(), body);
			String[] rest = segments(path.substring("/upload/drive/v2/files".length()));
			if (!"resumable".equals(params.get("uploadType")))
				throw new HttpError(400, "invalid", "Only uploadType=resumable is served by this stand-in");
			Upload upload = new Upload();
			if (rest.length == 0 && method.equals("POST"))
				upload.fileId = null;
			else if (rest.length == 1 && method.equals("PUT"))
				upload.fileId = find(rest[0]).meta.getId();
			else
				throw new HttpError(405, "methodNotAllowed", method + " " + path);
			upload.meta = body.length > 0 ? JSON.fromString(new String(body, StandardCharsets.UTF_8), File.class) : new File();
			upload.contentType = exchange.getRequestHeaders().getFirst("X-Upload-Content-Type");
			String uploadId = newId();
			mUploads.put(uploadId, upload);
			Reply reply = new Reply();
			reply.headers.put("Location", mRequestBase + "upload/drive/v2/files?uploadType=resumable&upload_id=" + uploadId);
			return reply;
		}

		if (path.equals("/drive/v2/files") || path.startsWith("/drive/v2/files/")) {
			String[] rest = segments(path.substring("/drive/v2/files".length()));
			if (rest.length == 0 && method.equals("GET"))
				return Reply.json(listFiles(params));
			if (rest.length == 0 && method.equals("POST"))
				return Reply.json(view(insert(parseFile(body), null, null)));
			if (rest.length == 1 && method.equals("GET")) {
				Stored file = find(rest[0]);
				if (!"media".equals(params.get("alt")))
					return Reply.json(view(file));
				if (file.content == null)
					throw new HttpError(403, "fileNotDownloadable", "The file has no content to download: " + rest[0]);
				Reply reply = new Reply();
				reply.contentType = file.meta.getMimeType();
				reply.body = file.content;
				return reply;
			}
			if (rest.length == 1 && method.equals("PUT"))
				return Reply.json(view(update(rest[0], parseFile(body), null)));
			if (rest.length == 1 && method.equals("DELETE")) {
				delete(find(rest[0]));
				Reply reply = new Reply();
				reply.code = 204;
				return reply;
			}
			if (rest.length == 2 && rest[1].equals("trash") && method.equals("POST")) {
				Stored file = find(rest[0]);
				if (file.meta.getId().equals(mRootId))
					throw new HttpError(403, "insufficientPermissions", "The root folder cannot be trashed");
				// Only this file is marked trashed, and explicitlyTrashed is never set. Drive v2
				// also counts a trashed folder's descendants as trashed, but here they keep
				// trashed false, so a "trashed = false" query still finds them.
				file.meta.getLabels().setTrashed(true);
				return Reply.json(view(file));
			}
			if (rest.length == 2 && rest[1].equals("children") && method.equals("GET"))
				return Reply.json(listChildren(rest[0], params));
		}
		throw new HttpError(404, "notFound", "Not found: " + method + " " + path);
	}

	private static Reply error(int code, String reason, String message) {
		Map<String, Object> detail = new LinkedHashMap<String, Object>();
		detail.put("domain", "global");
		detail.put("reason", reason);
		detail.put("message", message);
		Map<String, Object> error = new LinkedHashMap<String, Object>();
		error.put("errors", Collections.singletonList(detail));
		error.put("code", code);
		error.put("message", message);
		Reply reply;
		try {
			reply = Reply.json(Collections.singletonMap("error", error));
		} catch (IOException e) {
			reply = new Reply();
		}
		reply.code = code;
		return reply;
	}

	// ---------------------------------------------------------------- Drive operations

	private Reply uploadContent(String uploadId, Headers headers, byte[] body) throws Exception {
		Upload upload = mUploads.get(uploadId);
		if (upload == null)
			throw new HttpError(404, "notFound", "No upload session " + uploadId);
		String range = headers.getFirst("Content-Range");
		long total;
		if (range == null) {
			upload.data = body;		// the whole content in one request
			total = body.length;
		} else {
			// "bytes a-b/total", "bytes a-b/*", "bytes */total", "bytes */*"
			String[] parts = range.trim().replaceFirst("^bytes\\s+", "").split("/");
			if (parts.length != 2)
				throw new HttpError(400, "badContent", "Bad Content-Range: " + range);
			total = parts[1].equals("*") ? -1 : Long.parseLong(parts[1]);
			// Any chunk size is accepted here, whereas Google's resumable uploads ask for chunks
			// in multiples of 256 KiB except the last one.
			if (!parts[0].equals("*")) {
				String[] bounds = parts[0].split("-");
				long first = Long.parseLong(bounds[0]);
				long last = Long.parseLong(bounds[1]);
				if (last - first + 1 != body.length || first > upload.data.length)
					throw new HttpError(400, "badContent", "Content-Range " + range + " does not fit the " + body.length
							+ " bytes sent after " + upload.data.length + " received");
				byte[] data = Arrays.copyOf(upload.data, (int) first + body.length);
				System.arraycopy(body, 0, data, (int) first, body.length);
				upload.data = data;
			}
		}
		if (total >= 0 && upload.data.length > total)
			throw new HttpError(400, "badContent", "More content than announced: " + range);
		if (total < 0 || upload.data.length < total) {
			Reply reply = new Reply();
			reply.code = 308;	// resume incomplete
			if (upload.data.length > 0)
				reply.headers.put("Range", "bytes=0-" + (upload.data.length - 1));
			return reply;
		}
		mUploads.remove(uploadId);
		if (upload.fileId == null)
			return Reply.json(view(insert(upload.meta, upload.data, upload.contentType)));
		return Reply.json(view(update(upload.fileId, upload.meta, upload.data)));
	}

	private Stored insert(File meta, byte[] content, String contentType) throws HttpError {
		String mimeType = meta.getMimeType() != null ? meta.getMimeType()
				: contentType != null ? contentType : "application/octet-stream";
		if (content != null && mimeType.equals(FOLDER_MIME_TYPE))
			throw new HttpError(400, "invalid", "A folder cannot have content");
		Stored file = new Stored();
		file.meta = new File().setKind("drive#file").setId(newId())
				.setTitle(meta.getTitle() != null ? meta.getTitle() : "Untitled").setMimeType(mimeType)
				.setParents(parents(meta.getParents())).setLabels(newLabels())
				.setCreatedDate(now()).setModifiedDate(now());
		if (meta.getLabels() != null && meta.getLabels().getTrashed() != null)
			file.meta.getLabels().setTrashed(meta.getLabels().getTrashed());
		setContent(file, content);
		mFiles.put(file.meta.getId(), file);
		return file;
	}

	private Stored update(String id, File meta, byte[] content) throws HttpError {
		Stored file = find(id);
		if (file.meta.getId().equals(mRootId))
			throw new HttpError(403, "insufficientPermissions", "The root folder cannot be changed");
		if (meta.getTitle() != null)
			file.meta.setTitle(meta.getTitle());
		if (meta.getMimeType() != null)
			file.meta.setMimeType(meta.getMimeType());
		if (meta.getParents() != null)
			file.meta.setParents(parents(meta.getParents()));
		if (meta.getLabels() != null && meta.getLabels().getTrashed() != null)
			file.meta.getLabels().setTrashed(meta.getLabels().getTrashed());
		if (content != null && file.meta.getMimeType().equals(FOLDER_MIME_TYPE))
			throw new HttpError(400, "invalid", "A folder cannot have content");
		if (content != null)
			setContent(file, content);
		file.meta.setModifiedDate(now());
		return file;
	}

	private void setContent(Stored file, byte[] content) {
		file.content = content;
		if (content == null)
			return;
		file.meta.setFileSize((long) content.length).setMd5Checksum(md5(content));
	}

	private void delete(Stored file) throws HttpError {
		if (file.meta.getId().equals(mRootId))
			throw new HttpError(403, "insufficientPermissions", "The root folder cannot be deleted");
		mFiles.remove(file.meta.getId());
		for (Stored child : new ArrayList<Stored>(mFiles.values()))
			if (mFiles.containsKey(child.meta.getId()) && hasParent(child, file.meta.getId()))
				delete(child);
	}

	private FileList listFiles(Map<String, String> params) throws HttpError {
		Predicate<Stored> query = parseQ(params.get("q"));
		List<File> matches = new ArrayList<File>();
		for (Stored file : mFiles.values())
			if (!file.meta.getId().equals(mRootId) && query.test(file))
				matches.add(view(file));
		FileList list = new FileList().setKind("drive#fileList");
		list.setItems(page(matches, params, list::setNextPageToken));
		return list;
	}

	private ChildList listChildren(String folderId, Map<String, String> params) throws HttpError {
		Stored folder = find(folderId);
		if (!FOLDER_MIME_TYPE.equals(folder.meta.getMimeType()))
			throw new HttpError(404, "notFound", "Not a folder: " + folderId);
		Predicate<Stored> query = parseQ(params.get("q"));
		List<ChildReference> matches = new ArrayList<ChildReference>();
		for (Stored file : mFiles.values())
			if (hasParent(file, folder.meta.getId()) && query.test(file))
				matches.add(new ChildReference().setKind("drive#childReference").setId(file.meta.getId()));
		ChildList list = new ChildList().setKind("drive#childList");
		list.setItems(page(matches, params, list::setNextPageToken));
		return list;
	}

	private static <T> List<T> page(List<T> all, Map<String, String> params, Consumer<String> nextToken)
			throws HttpError {
		int start;
		int size;
		try {
			// The page token is the index of the page's first item written as a decimal string,
			// where Drive hands out opaque tokens. For example, 250 matches with maxResults 100
			// give the tokens 100 and 200. A token past the end, such as 300, gives an empty page.
			start = params.containsKey("pageToken") ? Integer.parseInt(params.get("pageToken")) : 0;
			size = params.containsKey("maxResults") ? Integer.parseInt(params.get("maxResults")) : DEFAULT_PAGE_SIZE;
		} catch (NumberFormatException e) {
			throw new HttpError(400, "invalid", "Invalid pageToken or maxResults");
		}
		if (start < 0 || size < 1)
			throw new HttpError(400, "invalid", "Invalid pageToken or maxResults");
		size = Math.min(size, 1000);
		int end = Math.min(all.size(), start + size);
		if (end < all.size())
			nextToken.accept(Integer.toString(end));
		return new ArrayList<T>(all.subList(Math.min(start, end), end));
	}

	// ---------------------------------------------------------------- helpers

	/** Looks a file up by id; "root" is the root folder. */
	private Stored find(String id) throws HttpError {
		Stored file = mFiles.get("root".equals(id) ? mRootId : id);
		if (file == null)
			throw new HttpError(404, "notFound", "File not found: " + id);
		return file;
	}

	private List<ParentReference> parents(List<ParentReference> given) throws HttpError {
		List<ParentReference> result = new ArrayList<ParentReference>();
		if (given == null || given.isEmpty())
			given = Collections.singletonList(new ParentReference().setId(mRootId));
		for (ParentReference parent : given) {
			Stored folder = find(parent.getId());
			if (!FOLDER_MIME_TYPE.equals(folder.meta.getMimeType()))
				throw new HttpError(400, "invalid", "Parent is not a folder: " + parent.getId());
			result.add(new ParentReference().setKind("drive#parentReference").setId(folder.meta.getId())
					.setIsRoot(folder.meta.getId().equals(mRootId)));
		}
		return result;
	}

	private static boolean hasParent(Stored file, String folderId) {
		if (file.meta.getParents() != null)
			for (ParentReference parent : file.meta.getParents())
				if (folderId.equals(parent.getId()))
					return true;
		return false;
	}

	/** The answer's copy of a file; downloadUrl uses the host the client asked for. */
	private File view(Stored file) {
		// Files carry only the fields this server sets: kind, id, title, mimeType, parents, labels
		// and the two dates, plus fileSize, md5Checksum and downloadUrl once there is content.
		// Fields Drive fills in, such as etag, owners or alternateLink, stay null. Other fields
		// sent in a request, such as description, are dropped by insert and update.
		File copy = file.meta.clone();
		if (file.content != null)
			copy.setDownloadUrl(mRequestBase + "drive/v2/files/" + file.meta.getId() + "?alt=media");
		return copy;
	}

	private static File parseFile(byte[] body) throws IOException {
		return body.length == 0 ? new File() : JSON.fromString(new String(body, StandardCharsets.UTF_8), File.class);
	}

	private static File.Labels newLabels() {
		return new File.Labels().setTrashed(false).setStarred(false).setHidden(false).setRestricted(false).setViewed(true);
	}

	private static DateTime now() {
		return new DateTime(System.currentTimeMillis(), 0);
	}

	private static String newId() {
		return "0B" + UUID.randomUUID().toString().replace("-", "");
	}

	private static String md5(byte[] data) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}

	private static String[] segments(String path) {
		List<String> parts = new ArrayList<String>();
		for (String part : path.split("/"))
			if (part.length() > 0)
				parts.add(part);
		return parts.toArray(new String[0]);
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> params = new HashMap<String, String>();
		if (rawQuery != null)
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
				String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
				params.put(key, value);
			}
		return params;
	}

	// ---------------------------------------------------------------- the q language subset

	/** A token of q: a quoted string (value without quotes, escapes undone) or a bare word / operator. */
	private static final class Token {
		final String text;
		final boolean quoted;

		Token(String text, boolean quoted) {
			this.text = text;
			this.quoted = quoted;
		}
	}

	private Predicate<Stored> parseQ(String q) throws HttpError {
		Predicate<Stored> all = file -> true;
		if (q == null || q.trim().length() == 0)
			return all;
		List<Token> tokens = tokenize(q);
		int i = 0;
		while (i < tokens.size()) {
			if (i > 0) {
				if (tokens.get(i).quoted || !tokens.get(i).text.equalsIgnoreCase("and"))
					throw badQuery(q);
				i++;
			}
			if (i + 2 >= tokens.size())
				throw badQuery(q);
			Token a = tokens.get(i), b = tokens.get(i + 1), c = tokens.get(i + 2);
			i += 3;
			Predicate<Stored> clause;
			if (a.quoted && b.text.equals("in") && !b.quoted && c.text.equals("parents") && !c.quoted) {
				String folderId = "root".equals(a.text) ? mRootId : a.text;
				clause = file -> hasParent(file, folderId);
			} else if (!a.quoted && (b.text.equals("=") || b.text.equals("!=")) && !b.quoted) {
				final String value = c.text;
				if (a.text.equals("title") && c.quoted)
					clause = file -> value.equals(file.meta.getTitle());
				else if (a.text.equals("mimeType") && c.quoted)
					clause = file -> value.equals(file.meta.getMimeType());
				else if (a.text.equals("trashed") && !c.quoted && (value.equals("true") || value.equals("false")))
					clause = file -> Boolean.parseBoolean(value) == Boolean.TRUE.equals(file.meta.getLabels().getTrashed());
				else
					throw badQuery(q);
				if (b.text.equals("!="))
					clause = clause.negate();
			} else
				throw badQuery(q);
			all = all.and(clause);
		}
		return all;
	}

	private static List<Token> tokenize(String q) throws HttpError {
		List<Token> tokens = new ArrayList<Token>();
		int i = 0;
		while (i < q.length()) {
			char ch = q.charAt(i);
			if (Character.isWhitespace(ch)) {
				i++;
			} else if (ch == '\'') {
				StringBuilder value = new StringBuilder();
				i++;
				while (true) {
					if (i >= q.length())
						throw badQuery(q);
					char c = q.charAt(i++);
					if (c == '\'')
						break;
					if (c == '\\') {
						if (i >= q.length())
							throw badQuery(q);
						c = q.charAt(i++);
					}
					value.append(c);
				}
				tokens.add(new Token(value.toString(), true));
			} else if (ch == '=') {
				tokens.add(new Token("=", false));
				i++;
			} else if (ch == '!' && i + 1 < q.length() && q.charAt(i + 1) == '=') {
				tokens.add(new Token("!=", false));
				i += 2;
			} else if (Character.isLetterOrDigit(ch) || ch == '_') {
				int start = i;
				while (i < q.length() && (Character.isLetterOrDigit(q.charAt(i)) || q.charAt(i) == '_'))
					i++;
				tokens.add(new Token(q.substring(start, i), false));
			} else {
				throw badQuery(q);
			}
		}
		return tokens;
	}

	private static HttpError badQuery(String q) {
		return new HttpError(400, "invalid", "Invalid Value (query not served by this stand-in): " + q);
	}
}
