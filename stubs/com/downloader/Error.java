/*
 * Part of the PRDownloader replacement (see PRDownloader.java): the failure that
 * OnDownloadListener.onError receives, a failed connection or a status that isn't 2xx.
 */
package com.downloader;

/**
 * Empty here; the library's Error tells server from connection failures.
 */
public final class Error {
}
