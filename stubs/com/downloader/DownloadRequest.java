/* Part of the PRDownloader replacement (see PRDownloader.java): one transfer and its listeners. */
package com.downloader;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DownloadRequest {

    public interface OnStartOrResumeListener {
        void onStartOrResume();
    }

    public interface OnPauseListener {
        void onPause();
    }

    public interface OnCancelListener {
        void onCancel();
    }

    public interface OnProgressListener {
        void onProgress(Progress progress);
    }

    public static final class Progress {

        public final long currentBytes;

        /** The response's length, or -1 when the server doesn't give it. */
        public final long totalBytes;

        Progress(long currentBytes, long totalBytes) {
            this.currentBytes = currentBytes;
            this.totalBytes = totalBytes;
        }
    }

    public static final class Builder {

        private final String url;

        private final String dirPath;

        private final String fileName;

        Builder(String url, String dirPath, String fileName) {
            this.url = url;
            this.dirPath = dirPath;
            this.fileName = fileName;
        }

        public DownloadRequest build() {
            return new DownloadRequest(this);
        }
    }

    private final Builder target;

    private final Handler mainThread = new Handler(Looper.getMainLooper());

    private OnStartOrResumeListener onStartOrResumeListener;

    private OnPauseListener onPauseListener;

    private OnCancelListener onCancelListener;

    private OnProgressListener onProgressListener;

    private OnDownloadListener onDownloadListener;

    private int downloadId;

    private boolean paused;

    private volatile boolean cancelled;

    private DownloadRequest(Builder target) {
        this.target = target;
    }

    public DownloadRequest setOnStartOrResumeListener(OnStartOrResumeListener listener) {
        onStartOrResumeListener = listener;
        return this;
    }

    public DownloadRequest setOnPauseListener(OnPauseListener listener) {
        onPauseListener = listener;
        return this;
    }

    public DownloadRequest setOnCancelListener(OnCancelListener listener) {
        onCancelListener = listener;
        return this;
    }

    public DownloadRequest setOnProgressListener(OnProgressListener listener) {
        onProgressListener = listener;
        return this;
    }

    /** Starts the transfer on a worker thread and answers its id. */
    public int start(OnDownloadListener listener) {
        onDownloadListener = listener;
        downloadId = PRDownloader.add(this);
        if (onStartOrResumeListener != null) {
            onStartOrResumeListener.onStartOrResume();
        }
        // Each request gets a new thread in this stub, while the library runs requests through its
        // own queue and executor.
        new Thread(this::transfer, "PRDownloader-" + downloadId).start();
        return downloadId;
    }

    private void transfer() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(target.url).openConnection();
            connection.setConnectTimeout(PRDownloader.config.connectTimeout);
            connection.setReadTimeout(PRDownloader.config.readTimeout);
            if (connection.getResponseCode() / 100 != 2) {
                toMainThread(() -> onDownloadListener.onError(new Error()));
                return;
            }
            long totalBytes = connection.getContentLengthLong();
            long currentBytes = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(new File(target.dirPath, target.fileName))) {
                for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
                    // Pausing blocks this worker with the connection still open. The library
                    // instead ends the task on pause and, on resume, reconnects asking for the
                    // remaining bytes with a Range header.
                    if (!waitWhilePaused()) {
                        return;
                    }
                    out.write(buffer, 0, read);
                    currentBytes += read;
                    if (onProgressListener != null) {
                        Progress progress = new Progress(currentBytes, totalBytes);
                        toMainThread(() -> onProgressListener.onProgress(progress));
                    }
                }
            }
            toMainThread(() -> onDownloadListener.onDownloadComplete());
        } catch (IOException e) {
            toMainThread(() -> onDownloadListener.onError(new Error()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            PRDownloader.remove(downloadId);
        }
    }

    /** Holds the worker while paused; answers false once the transfer is cancelled. */
    private synchronized boolean waitWhilePaused() {
        while (paused && !cancelled) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return !cancelled;
    }

    /** A cancelled transfer reports nothing more. */
    private void toMainThread(Runnable callback) {
        mainThread.post(() -> {
            if (!cancelled) {
                callback.run();
            }
        });
    }

    synchronized void pause() {
        paused = true;
        if (onPauseListener != null) {
            onPauseListener.onPause();
        }
    }

    synchronized void resume() {
        paused = false;
        notifyAll();
        if (onStartOrResumeListener != null) {
            onStartOrResumeListener.onStartOrResume();
        }
    }

    synchronized void cancel() {
        cancelled = true;
        notifyAll();
        if (onCancelListener != null) {
            onCancelListener.onCancel();
        }
    }
}
