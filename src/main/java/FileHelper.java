import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

class FileHelper {
	/**
	 * Shared by openFile, readByte and closeFile, so only one file can be open for reading at a
	 * time.
	 */
	private static FileConnection fileConnection = null;
	private static DataInputStream input = null;
	private static DataOutputStream output = null;

	/**
	 * The path argument is not used; this closes whatever openFile last opened, streams first,
	 * then the connection.
	 */
	public static int closeFile(String path) {
		try {
			if (input != null) {
				input.close();
				input = null;
			}
			if (output != null) {
				output.flush();
				output.close();
				output = null;
			}
			fileConnection.close();
			return 1;
		} catch (IOException ex) {
			return -1;
		}
	}

	public static int fileSize(String path) {
		try {
			FileConnection connection = (FileConnection) Connector
					.open(new StringBuffer().append("file://").append(path).toString());
			try {
				// The long size is cast to int, so only sizes below 2^31 bytes come back
				// correctly.
				int size = (int) connection.fileSize();
				return size;
			} finally {
				connection.close();
			}
		} catch (Exception ex) {
			return -1;
		}
	}

	public static String listDirs(String path) {
		StringBuffer result = new StringBuffer();
		try {
			FileConnection connection = (FileConnection) Connector
					.open(new StringBuffer().append("file://").append(path).toString());
			Enumeration entries;
			try {
				// The entry list is taken before the connection closes and is walked afterwards.
				entries = connection.list();
			} finally {
				connection.close();
			}
			while (entries.hasMoreElements()) {
				String entry = (String) entries.nextElement();
				// Only entries ending in '/' are directories, so two subfolders give "a/|b/|".
				if (entry.endsWith("/")) {
					result.append(entry).append('|');
				}
			}
		} catch (Exception ex) {
			return "";
		}
		return result.toString();
	}

	public static String listFiles(String path) {
		StringBuffer result = new StringBuffer();
		try {
			FileConnection connection = (FileConnection) Connector
					.open(new StringBuffer().append("file://").append(path).toString());
			Enumeration entries;
			try {
				entries = connection.list();
			} finally {
				connection.close();
			}
			while (entries.hasMoreElements()) {
				String entry = (String) entries.nextElement();
				// Entries without a trailing '/' are files, e.g. "x.txt|y.png|".
				if (!entry.endsWith("/")) {
					result.append(entry).append('|');
				}
			}
		} catch (Exception ex) {
			return "";
		}
		return result.toString();
	}

	public static String getFileName(String path) {
		String name = "";
		try {
			FileConnection connection = (FileConnection) Connector
					.open(new StringBuffer().append("file://").append(path).toString());
			name = connection.getName();
			connection.close();
		} catch (Exception ex) {
			name = "";
		}
		return name;
	}

	public static String listRoots() {
		StringBuffer result = new StringBuffer();
		try {
			// Each root name is appended with '|', e.g. "root1/|".
			Enumeration roots = FileSystemRegistry.listRoots();
			while (roots.hasMoreElements()) {
				result.append((String) roots.nextElement()).append('|');
			}
		} catch (Exception ex) {
			return "";
		}
		return result.toString();
	}

	public static int openFile(String path) {
		try {
			fileConnection = (FileConnection) Connector
					.open(new StringBuffer().append("file://").append(path).toString());
			return 1;
		} catch (IOException ex) {
			return -1;
		}
	}

	/**
	 * Unlike the other methods it throws IOException; it returns 0 to 255 and opens the input
	 * stream on the first call only.
	 */
	public static int readByte() throws IOException {
		if (input == null) {
			input = fileConnection.openDataInputStream();
		}
		return input.readUnsignedByte();
	}
}
