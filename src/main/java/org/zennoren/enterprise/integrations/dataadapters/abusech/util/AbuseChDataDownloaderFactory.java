/*
 * Builds a separate downloader for each adapter id, all sharing the injected HTTP client, so each
 * adapter keeps its own temp files and Last-Modified value.
 */
package org.zennoren.enterprise.integrations.dataadapters.abusech.util;

import javax.inject.Inject;

import okhttp3.OkHttpClient;

public class AbuseChDataDownloaderFactory {
    private final OkHttpClient httpClient;

    @Inject
    public AbuseChDataDownloaderFactory(OkHttpClient httpClient) {
        this.httpClient = httpClient;
    }

    public AbuseChDataDownloader getDataDownloader(String adapterId) {
        return new AbuseChDataDownloader(httpClient, adapterId);
    }
}
