/*
 * Stand-in for Dropbox v1 SDK's DropboxAPI (the SDK is not served by any Maven repository).
 * Written from the app's callers only: accountInfo, putFileOverwrite, getFile, metadata, delete,
 * with the Account and Entry types they return.
 *
 * It talks to no server. The "app folder" is a local directory, where files are really written,
 * listed, read and deleted: the system property "dropbox.stub.root" if set, else
 * <java.io.tmpdir>/dropbox-stub (created on first write). Paths are relative to that folder
 * ("name", "/name" and "/dir/name" all work; ".." is refused with 403). Every call first needs a
 * linked session (else DropboxUnlinkedException). Missing paths give DropboxServerException 404,
 * local I/O failures DropboxIOException, uploads over 150 MB DropboxFileSizeException.
 * Not done: revisions (rev is ignored), the metadata hash (never "not modified"), deleted entries
 * (isDeleted is always false), thumbnails, sharing, search, chunked uploads.
 * The account display name is the system property "dropbox.stub.displayName", else
 * "Dropbox (local folder)".
 */
package com.dropbox.client2;

import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxFileSizeException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class DropboxAPI<SESS_T extends AndroidAuthSession> {

	public static final String ROOT_PROPERTY = "dropbox.stub.root";
	public static final String DISPLAY_NAME_PROPERTY = "dropbox.stub.displayName";
	public static final long MAX_UPLOAD_SIZE = 150L * 1024 * 1024;
	/** Listing limit used when metadata is given a fileLimit of 0 or less. */
	public static final int METADATA_DEFAULT_LIMIT = 25000;

	/** All stand-in instances share one folder; one lock keeps reads from seeing half writes. */
	private static final Object LOCK = new Object();

	public static class Account {
		public final String displayName;

		public Account(String displayName) {
			this.displayName = displayName;
		}
	}

	/** Metadata of a file or folder. contents is filled for a folder listed by metadata(..., true, ...). */
	public static class Entry {
		public long bytes;
		public String modified;
		/** Path from the app folder, starting with "/" ("/" for the folder itself). */
		public String path;
		public boolean isDir;
		public boolean isDeleted;
		public List<Entry> contents;

		public String fileName() {
			int slash = path.lastIndexOf('/');
			return path.substring(slash + 1);
		}
	}

	private final SESS_T mSession;

	public DropboxAPI(SESS_T session) {
		if (session == null)
			throw new IllegalArgumentException("session must not be null");
		mSession = session;
	}

	public SESS_T getSession() {
		return mSession;
	}

	/** The local folder standing in for the app's Dropbox folder. */
	public static File getRootFolder() {
		String root = System.getProperty(ROOT_PROPERTY);
		if (root != null && root.length() > 0)
			return new File(root);
		return new File(System.getProperty("java.io.tmpdir"), "dropbox-stub");
	}

	public Account accountInfo() throws DropboxException {
		assertLinked();
		return new Account(System.getProperty(DISPLAY_NAME_PROPERTY, "Dropbox (local folder)"));
	}

	/** Writes exactly length bytes of the stream to path, replacing a file there. */
	public Entry putFileOverwrite(String path, InputStream is, long length, ProgressListener listener)
			throws DropboxException {
		assertLinked();
		if (length > MAX_UPLOAD_SIZE)
			throw new DropboxFileSizeException("File is larger than " + MAX_UPLOAD_SIZE + " bytes.");
		if (length < 0)
			throw new IllegalArgumentException("length must not be negative");
		String rel = normalize(path);
		if (rel.length() == 0)
			throw new DropboxServerException(DropboxServerException._403_FORBIDDEN, "Cannot write to the root folder.");

		// The upload is read in full first, so a short stream leaves no half-written file.
		ByteArrayOutputStream data = new ByteArrayOutputStream((int) length);
		try {
			copy(is, data, length, listener);
		} catch (IOException e) {
			throw new DropboxIOException(e);
		}
		if (data.size() != length)
			throw new DropboxIOException("Stream ended after " + data.size() + " of " + length + " bytes.");

		synchronized (LOCK) {
			File file = new File(getRootFolder(), rel);
			if (file.isDirectory())
				throw new DropboxServerException(DropboxServerException._403_FORBIDDEN, "A folder exists at " + path);
			File parent = file.getParentFile();
			if (!parent.isDirectory() && !parent.mkdirs())
				throw new DropboxServerException(DropboxServerException._403_FORBIDDEN, "Cannot create the folder of " + path);
			try (OutputStream out = new FileOutputStream(file)) {
				data.writeTo(out);
			} catch (IOException e) {
				throw new DropboxIOException(e);
			}
			return toEntry(file, rel);
		}
	}

	/** Copies the file at path into os and returns its metadata. rev is ignored. */
	public Entry getFile(String path, String rev, OutputStream os, ProgressListener listener)
			throws DropboxException {
		assertLinked();
		String rel = normalize(path);
		synchronized (LOCK) {
			File file = existing(rel, path);
			if (file.isDirectory())
				throw new DropboxServerException(DropboxServerException._404_NOT_FOUND, "Not a file: " + path);
			try (InputStream in = new FileInputStream(file)) {
				copy(in, os, file.length(), listener);
			} catch (IOException e) {
				throw new DropboxIOException(e);
			}
			return toEntry(file, rel);
		}
	}

	/** Metadata of path; for a folder with list set, also its contents. hash and rev are ignored. */
	public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev)
			throws DropboxException {
		assertLinked();
		String rel = normalize(path);
		synchronized (LOCK) {
			File file = rel.length() == 0 ? getRootFolder() : existing(rel, path);
			Entry entry = toEntry(file, rel);
			if (rel.length() == 0)
				entry.isDir = true;	// the root counts as a folder even before its first file
			if (entry.isDir && list) {
				File[] children = file.listFiles();
				if (children == null)
					children = new File[0];
				int limit = fileLimit > 0 ? fileLimit : METADATA_DEFAULT_LIMIT;
				if (children.length > limit)
					throw new DropboxServerException(DropboxServerException._406_NOT_ACCEPTABLE, "Too many files to list.");
				Arrays.sort(children);
				entry.contents = new ArrayList<Entry>();
				for (File child : children)
					entry.contents.add(toEntry(child, rel.length() == 0 ? child.getName() : rel + "/" + child.getName()));
			}
			return entry;
		}
	}

	/** Deletes the file or (with everything in it) the folder at path. */
	public void delete(String path) throws DropboxException {
		assertLinked();
		String rel = normalize(path);
		if (rel.length() == 0)
			throw new DropboxServerException(DropboxServerException._403_FORBIDDEN, "Cannot delete the root folder.");
		synchronized (LOCK) {
			File file = existing(rel, path);
			if (!deleteTree(file))
				throw new DropboxIOException("Could not delete " + path);
		}
	}

	private void assertLinked() throws DropboxUnlinkedException {
		if (!mSession.isLinked())
			throw new DropboxUnlinkedException();
	}

	/** "/a//b/" -> "a/b"; "" is the root. */
	private static String normalize(String path) throws DropboxServerException {
		if (path == null)
			throw new IllegalArgumentException("path must not be null");
		StringBuilder rel = new StringBuilder();
		for (String part : path.replace('\\', '/').split("/")) {
			if (part.length() == 0 || part.equals("."))
				continue;
			if (part.equals(".."))
				throw new DropboxServerException(DropboxServerException._403_FORBIDDEN, "Path leaves the app folder: " + path);
			if (rel.length() > 0)
				rel.append('/');
			rel.append(part);
		}
		return rel.toString();
	}

	private static File existing(String rel, String path) throws DropboxServerException {
		File file = new File(getRootFolder(), rel);
		if (!file.exists())
			throw new DropboxServerException(DropboxServerException._404_NOT_FOUND, "Path not found: " + path);
		return file;
	}

	private static Entry toEntry(File file, String rel) {
		Entry entry = new Entry();
		entry.path = "/" + rel;
		entry.isDir = file.isDirectory();
		entry.isDeleted = false;
		entry.bytes = entry.isDir ? 0 : file.length();
		entry.modified = RESTUtility.newDateFormat().format(new Date(file.lastModified()));
		return entry;
	}

	private static void copy(InputStream in, OutputStream out, long total, ProgressListener listener)
			throws IOException {
		byte[] buffer = new byte[16 * 1024];
		long done = 0;
		while (done < total) {
			int n = in.read(buffer, 0, (int) Math.min(buffer.length, total - done));
			if (n < 0)
				break;
			out.write(buffer, 0, n);
			done += n;
			if (listener != null)
				listener.onProgress(done, total);
		}
	}

	private static boolean deleteTree(File file) {
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				deleteTree(child);
		return file.delete();
	}
}
