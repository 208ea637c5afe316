package com.core.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Files of the SDK; its folders all sit under the app's files folder. */
public final class FileUtils {

	public static File getDataDir(Context context, String name) {
		return new File(context.getFilesDir(), name);
	}

	public static File getDirectory(Context context, String name) {
		File dir = getDataDir(context, name);
		dir.mkdirs();
		return dir;
	}

	public static File getCacheFile(Context context, String dirName, String fileName) {
		return new File(getDirectory(context, dirName), fileName);
	}

	public static String readFile(File file) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = new FileInputStream(file);
		try {
			copy(in, out);
		} finally {
			in.close();
		}
		return out.toString("UTF-8");
	}

	/** The file's text, or null when it can't be read. */
	public static String readText(File file) {
		try {
			return file.exists() ? readFile(file) : null;
		} catch (IOException e) {
			ErrorLogger.logError(e);
			return null;
		}
	}

	public static void copyFile(File src, File dest) throws IOException {
		copyStream(new FileInputStream(src), dest);
	}

	/** Writes the stream to the file and closes it. */
	public static void copyStream(InputStream in, File dest) throws IOException {
		try {
			OutputStream out = new FileOutputStream(dest);
			try {
				copy(in, out);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	public static void deleteFile(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		file.delete();
	}

	public static void unzip(InputStream in, File dir) throws IOException {
		ZipInputStream zis = new ZipInputStream(in);
		try {
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				File file = new File(dir, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					file.getParentFile().mkdirs();
					OutputStream out = new FileOutputStream(file);
					try {
						copy(zis, out);
					} finally {
						out.close();
					}
				}
			}
		} finally {
			zis.close();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}
}
