/* Part of the PRDownloader replacement (see PRDownloader.java): how a download ends. */
package com.downloader;

public interface OnDownloadListener {

    void onDownloadComplete();

    void onError(Error error);
}
