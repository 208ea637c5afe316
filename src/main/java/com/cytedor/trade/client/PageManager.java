/*
 * Keeps a set of web pages in a per-page data directory and refreshes them from a server. Callers
 * build a PageInfo with createPageInfo and then call checkUpdate. On a worker thread, checkUpdate
 * first seeds the directory from a bundled zip resource if no meta.js exists yet. It then compares
 * the local meta.js version with the one at baseUrl, and on any difference downloads the archive,
 * checks its entry paths with checkEntries and unzips it over the directory. getPageFile and
 * getMetaFile resolve files inside that same directory, and the updating flag on PageInfo stops
 * two update threads from running for one page.
 */
package com.cytedor.trade.client;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

import com.core.net.NetworkClient;
import com.core.util.ErrorLogger;
import com.core.util.FileUtils;
import com.common.http.HttpRequest;

public class PageManager {
	Context context;
	NetworkClient httpClient;
	public final class PageInfo {
		public String baseUrl;
		public String name;
		public String assetPath;
		
		/** The file name of the archive */
		public String zipName;
		/** The name of the archive to be temporarily cached locally */
		public String archiveName;
		public String pageFile;
		
		/**
		 * Set while a background update for this page runs; checkUpdate returns at once while it
		 * is true, and the worker thread clears it when it finishes.
		 */
		public boolean updating;
	}
	
	public PageManager(Context context, NetworkClient httpClient) {
		this.context = context;
		this.httpClient = httpClient;
	}

	public File getDir(PageInfo page) {
		if (page == null) return null;
		
		return FileUtils.getDataDir(context, page.name);
	}
	
	public PageInfo createPageInfo(String baseUrl, String name, 
			String assetPath, String zipName, String pageFile, String archiveName) {
		PageInfo page = new PageInfo();
		page.baseUrl = baseUrl;
		page.name = name;
		page.assetPath = assetPath;
		page.zipName = zipName;
		page.pageFile = pageFile;
		page.archiveName = archiveName;
		page.updating = false;
		return page;
	}

	public File getPageFile(PageInfo page) {
		if (page == null) 
			return null;
		return new File(getDir(page), page.pageFile);
	}
	
	public File getMetaFile(PageInfo page, String metaKey) {
		File file = null;
		try {
			File dir = getDir(page);
			if (dir != null) {
				// meta.js is parsed as JSON, and the value under metaKey names a file relative to
				// the page directory; a missing file, a missing key or a parse error leaves the
				// result null.
				String metaJson = FileUtils.readText(new File(dir, "meta.js"));
				if (metaJson != null) {
					JSONObject json = JsonUtils.parse(metaJson);
					if (json != null && !json.isNull(metaKey)) {
						String metaFile = json.getString(metaKey);
						if (page != null) {
							file = new File(getDir(page), metaFile);
						}
					}
				}
			}
		}
		catch (Exception e) {
			ErrorLogger.error(e);
		}
		return file;
	}
	
	
	/**
	 * Rejects the archive before anything is unzipped if any entry would land outside dir. For
	 * example, with dir /data/p an entry ../x canonicalises to /data/x, which neither equals the
	 * base nor starts with /data/p/, so an IOException is thrown. Appending the separator also
	 * keeps /data/pq from passing as a prefix match.
	 */
	private static void checkEntries(File zipFile, File dir) throws IOException {
		String base = dir.getCanonicalPath();
		ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
		try {
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				String path = new File(dir, entry.getName()).getCanonicalPath();
				if (!path.equals(base) && !path.startsWith(base + File.separator)) {
					throw new IOException("Invalid zip entry: " + entry.getName());
				}
			}
		}
		finally {
			zis.close();
		}
	}
	
	public void deleteArchive(PageInfo page) {
		if (page == null) return;
		
		try {
			// Removes the data-directory entry named archiveName; any failure is only logged, so
			// callers go on regardless.
			FileUtils.deleteFile(FileUtils.getDataDir(context, page.archiveName));
		}
		catch (Exception e) {
			ErrorLogger.error(e);
		}
	}
	
	public void checkUpdate(final PageInfo page) {
		if (page == null || page.updating)
			return;
		
		// The flag is set before the thread starts, so a second call made before the thread runs
		// still sees it and returns.
		page.updating = true;
		try {
		(new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					File dir = getDir(page);
					if (dir == null)
						return;
					String curVer = null;
					String metaJson = null;
					// On first run there is no local meta.js, so the bundled zip at assetPath
					// seeds the directory and a version can be read even without a network.
					if (!dir.exists() || !(new File(dir, "meta.js").exists())) {
						dir.mkdir();
						if (page.assetPath != null) {
							InputStream is = PageManager.class.getResourceAsStream(page.assetPath);
							FileUtils.unzip(is, dir);
						}
					}
					
					metaJson = FileUtils.readText(new File(dir, "meta.js"));
					if (metaJson != null) {
						JSONObject json = JsonUtils.parse(metaJson);
						if (json != null && !json.isNull("version")) {
							curVer = json.getString("version");
						}
					}
					if (curVer == null) {
						ErrorLogger.warn("Unable to read local version [" + metaJson + "]");
					}
					// With no base URL the page stays on its local copy and no request is made.
					if (page.baseUrl == null || page.baseUrl.equals("")) {
						page.updating = false;
						return;
					}
					
					HttpRequest req = 
							httpClient.request(page.baseUrl + "meta.js");
					req.execute(true);
					int status = req.getStatusCode();
					if (status == 200) {
						JSONObject json = req.getJson();
						if (json != null && !json.isNull("version")) {
							String newVer = json.getString("version");
							// Any difference in the version strings, including a null local
							// version, triggers a full download; versions are compared for
							// equality, not ordered.
							if (newVer.equals(curVer)) {
								ErrorLogger.debug("Web pages need not update! (version = " + newVer + ")");
							}
							else {
								File zipFile = FileUtils.getCacheFile(context, page.archiveName, page.zipName);
								req = httpClient.download(page.baseUrl + page.zipName, zipFile);
								req.execute(true);
								// Entry paths are checked before unzipping, so a bad archive
								// throws into the catch below before any of its files are written
								// into dir.
								checkEntries(zipFile, dir);
								InputStream is = new FileInputStream(zipFile);
								FileUtils.unzip(is, dir);
								ErrorLogger.debug("Web pages have been updated! ( " + curVer + "==>" + newVer + ")");
								is.close();
								FileUtils.deleteFile(zipFile);
								deleteArchive(page);
							}
						}
					}
				}
				catch (Exception e) {
					ErrorLogger.error(e);
				}
				// Reached after normal completion or a caught exception, so a failed update can be
				// retried by the next checkUpdate call.
				page.updating = false;
			}
		})).start();
		}
		catch (Exception e) {
			ErrorLogger.error(e);
		}
	}
}
