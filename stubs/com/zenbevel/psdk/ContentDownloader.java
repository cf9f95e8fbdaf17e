package com.zenbevel.psdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zenbevel.psdk.infrastructure.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Replacement for the platform SDK's content downloader. Once one of a download's IAPs is
 * purchased, it fetches the zip on a background thread and unpacks it into a folder of the app's
 * files named after the download. The system property "contentdownloader.host" (for example
 * http://127.0.0.1:8080) replaces the scheme and host of every URL.
 */
public class ContentDownloader {
	public enum ClientFacingDownloadStatus {
		NOT_INITIALIZED, DOWNLOADING, FAILED, WIFI_DISABLED, STORAGE_UNAVAILABLE, COMPLETE
	}
	
	public interface ContentDownloaderDelegate {
		void registerDownloadableContent(DownloadedContentRegistrar registrar);
		void onDownloadStateChanged(ClientFacingDownloadStatus newState);
	}
	
	public interface DownloadedContentRegistrar {
		void triggerDownloadUponIAPPurchases(String url, String name, long size, List<String> iapIds);
	}
	
	private static class Download {
		String url;
		String name;
		List<String> iapIds;
	}
	
	static ContentDownloader instance;
	
	private final Context context;
	private final ContentDownloaderDelegate delegate;
	private final List<Download> downloads = new ArrayList<Download>();
	private final Set<String> running = new HashSet<String>();
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private ClientFacingDownloadStatus status = ClientFacingDownloadStatus.NOT_INITIALIZED;
	private boolean failed;
	
	ContentDownloader(Context context, ContentDownloaderDelegate delegate) {
		this.context = context;
		this.delegate = delegate;
		delegate.registerDownloadableContent(new DownloadedContentRegistrar() {
			public void triggerDownloadUponIAPPurchases(String url, String name, long size, List<String> iapIds) {
				Download download = new Download();
				download.url = url;
				download.name = name;
				download.iapIds = iapIds;
				downloads.add(download);
				Logger.write("Registered download " + name + " for IAPs " + iapIds);
			}
		});
		status = ClientFacingDownloadStatus.COMPLETE;
		// The purchases are checked once the delegate has finished initializing.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				downloadPurchased();
			}
		});
	}
	
	public static ContentDownloader getInstance() {
		return instance;
	}
	
	public String getLocalFolderForDownload(String name) {
		File folder = new File(context.getFilesDir(), name);
		return folder.isDirectory() ? folder.getAbsolutePath() : null;
	}
	
	public synchronized ClientFacingDownloadStatus getDownloadStatus() {
		return status;
	}
	
	/** Starts each download that a purchased IAP unlocks and that is neither unpacked nor running. */
	synchronized void downloadPurchased() {
		for (final Download download : downloads) {
			if (getLocalFolderForDownload(download.name) != null || running.contains(download.name) || !isAnyPurchased(download.iapIds)) {
				continue;
			}
			if (running.isEmpty()) {
				failed = false;
			}
			running.add(download.name);
			setStatus(ClientFacingDownloadStatus.DOWNLOADING);
			executor.execute(new Runnable() {
				public void run() {
					boolean succeeded = fetch(download);
					synchronized (ContentDownloader.this) {
						running.remove(download.name);
						failed |= !succeeded;
						if (running.isEmpty()) {
							setStatus(failed ? ClientFacingDownloadStatus.FAILED : ClientFacingDownloadStatus.COMPLETE);
						}
					}
				}
			});
		}
	}
	
	private boolean isAnyPurchased(List<String> iapIds) {
		for (String iapId : iapIds) {
			if (IAPFacade.getInstance().isIAPPurchased(iapId)) {
				return true;
			}
		}
		return false;
	}
	
	private void setStatus(ClientFacingDownloadStatus newStatus) {
		if (status != newStatus) {
			status = newStatus;
			delegate.onDownloadStateChanged(newStatus);
		}
	}
	
	/** Unpacks into a folder that is renamed to the download's name once the whole zip is in. */
	private boolean fetch(Download download) {
		File partial = new File(context.getFilesDir(), download.name + ".part");
		try {
			URI uri = new URI(download.url);
			String host = System.getProperty("contentdownloader.host");
			URL url = host == null ? uri.toURL() : new URL(host + uri.getRawPath());
			Logger.write("Downloading " + url);
			try (ZipInputStream zip = new ZipInputStream(url.openStream())) {
				for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
					File file = new File(partial, entry.getName());
					if (entry.isDirectory()) {
						file.mkdirs();
						continue;
					}
					file.getParentFile().mkdirs();
					try (OutputStream out = new FileOutputStream(file)) {
						zip.transferTo(out);
					}
				}
			}
			partial.mkdirs();
			return partial.renameTo(new File(context.getFilesDir(), download.name));
		} catch (Exception e) {
			Logger.write("Downloading " + download.name + " failed.", e);
			return false;
		}
	}
}
