/*
 * Keeps two pieces of state across calls: the temp files written so far and the last Last-Modified
 * header received. A caller fetches with getData or getDataIfModified, reads and closes the
 * returned stream, then calls cleanUpData to delete the files. download and cleanUpData are
 * synchronized on the instance, so one cannot run while the other is writing or deleting files.
 */
package org.zennoren.enterprise.integrations.dataadapters.abusech.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads an abuse.ch feed to a temporary file and streams its lines. Remembers the feed's
 * Last-Modified so a later download can ask only for a changed feed.
 */
public class AbuseChDataDownloader {
    private final OkHttpClient httpClient;
    private final String adapterId;
    /**
     * Every temp file created since the last cleanUpData; a file is added before the body is
     * copied into it, so a failed copy still leaves it here to be deleted.
     */
    private final List<Path> files = new ArrayList<>();
    /**
     * Set by each download that gets past the status checks; null before the first one, or when
     * the server sent no Last-Modified, and a null value makes the next request unconditional.
     */
    private String lastModified;

    AbuseChDataDownloader(OkHttpClient httpClient, String adapterId) {
        this.httpClient = httpClient;
        this.adapterId = adapterId;
    }

    public Stream<String> getData(String url, boolean unzip) throws IOException {
        // No If-Modified-Since is sent, so a 304 is not expected here; if one came, orElseThrow
        // would throw NoSuchElementException.
        return download(url, unzip, null).orElseThrow();
    }

    /**
     * Empty when the server answers that the feed has not changed since the last download.
     */
    public Optional<Stream<String>> getDataIfModified(String url, boolean unzip) throws IOException {
        return download(url, unzip, lastModified);
    }

    public synchronized void cleanUpData() throws IOException {
        for (Path file : files) {
            Files.deleteIfExists(file);
        }
        files.clear();
    }

    private synchronized Optional<Stream<String>> download(String url, boolean unzip, String ifModifiedSince) throws IOException {
        final Request.Builder request = new Request.Builder().url(url);
        if (ifModifiedSince != null) {
            request.header("If-Modified-Since", ifModifiedSince);
        }
        final Path file;
        try (Response response = httpClient.newCall(request.build()).execute()) {
            // Returns before any file is created, so lastModified and files stay as they were.
            if (response.code() == 304) {
                return Optional.empty();
            }
            if (!response.isSuccessful()) {
                throw new IOException("Download of " + url + " failed with HTTP " + response.code());
            }
            file = Files.createTempFile("abusech-" + adapterId + "-", ".download");
            files.add(file);
            // REPLACE_EXISTING is needed because createTempFile has already made the empty file.
            Files.copy(response.body().byteStream(), file, StandardCopyOption.REPLACE_EXISTING);
            lastModified = response.header("Last-Modified");
        }
        if (!unzip) {
            return Optional.of(Files.lines(file));
        }
        // Only the first zip entry is read, decoded as UTF-8; the ZipFile stays open after this
        // method returns and is closed only when the caller closes the stream.
        final ZipFile zip = new ZipFile(file.toFile());
        final BufferedReader reader = new BufferedReader(new InputStreamReader(
                zip.getInputStream(zip.entries().nextElement()), StandardCharsets.UTF_8));
        return Optional.of(reader.lines().onClose(() -> {
            try {
                zip.close();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }));
    }
}
