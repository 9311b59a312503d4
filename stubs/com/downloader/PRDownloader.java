/*
 * A small working replacement for the PRDownloader library (com.downloader), which no registry
 * here serves: it downloads over HTTP on a worker thread and reports to the main thread. It has
 * only the members that the app calls.
 */
package com.downloader;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class PRDownloader {

    static PRDownloaderConfig config;

    private static final Map<Integer, DownloadRequest> running = new ConcurrentHashMap<>();

    private static final AtomicInteger lastId = new AtomicInteger();

    private PRDownloader() {
    }

    /**
     * The context goes unused here, unlike the library, which passes it to its own setup.
     */
    public static void initialize(Context context, PRDownloaderConfig downloaderConfig) {
        config = downloaderConfig;
    }

    public static DownloadRequest.Builder download(String url, String dirPath, String fileName) {
        return new DownloadRequest.Builder(url, dirPath, fileName);
    }

    public static void pause(int downloadId) {
        DownloadRequest request = running.get(downloadId);
        if (request != null) {
            request.pause();
        }
    }

    public static void resume(int downloadId) {
        DownloadRequest request = running.get(downloadId);
        if (request != null) {
            request.resume();
        }
    }

    public static void cancelAll() {
        for (DownloadRequest request : running.values()) {
            request.cancel();
        }
        running.clear();
    }

    /** Ids start at 1, so an id that was never handed out (such as 0) matches nothing. */
    static int add(DownloadRequest request) {
        // Ids count up here, while the library derives them from the URL, folder and file name.
        int downloadId = lastId.incrementAndGet();
        running.put(downloadId, request);
        return downloadId;
    }

    static void remove(int downloadId) {
        running.remove(downloadId);
    }
}
