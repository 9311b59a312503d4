/* Part of the PRDownloader replacement (see PRDownloader.java): the connection timeouts. */
package com.downloader;

public final class PRDownloaderConfig {

    final int readTimeout;

    final int connectTimeout;

    private PRDownloaderConfig(int readTimeout, int connectTimeout) {
        this.readTimeout = readTimeout;
        this.connectTimeout = connectTimeout;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {

        /**
         * A timeout left unset stays 0 in this stub, while the library's builder starts both at
         * nonzero defaults.
         */
        private int readTimeout;

        private int connectTimeout;

        public Builder setReadTimeout(int readTimeoutMillis) {
            readTimeout = readTimeoutMillis;
            return this;
        }

        public Builder setConnectTimeout(int connectTimeoutMillis) {
            connectTimeout = connectTimeoutMillis;
            return this;
        }

        public PRDownloaderConfig build() {
            return new PRDownloaderConfig(readTimeout, connectTimeout);
        }
    }
}
