/*
 * download runs attempts of fetch in a loop. Each fetch gets its connection from open, which
 * follows up to five redirects itself and turns HTTP error statuses into HttpStatusException, so
 * the loop can tell 4xx from 5xx. A single deadline, set when download starts, bounds all attempts
 * together: it becomes each GET's read timeout and is checked between chunks. suggestFileName is a
 * separate HEAD request for choosing a name before downloading. No state is shared between calls.
 */
package com.selladex.dlc_manager.client.download;

import com.selladex.dlc_manager.core.DlcPathConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Downloads one file over HTTP(S) in a single stream, with the retry count and timeouts of the
 * downloads section of the settings.
 */
public final class DlcDownloadService {
    private static final int MAX_REDIRECTS = 5;
    /**
     * Matches filename*=charset'language'value and captures only the value; the charset part is
     * ignored, since decoding is always UTF-8.
     */
    private static final Pattern EXTENDED_NAME = Pattern.compile("filename\\*\\s*=\\s*[^']*'[^']*'([^;\\s]+)", Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is a quoted name, which may hold spaces and semicolons; group 2 is an unquoted name,
     * which ends at a semicolon or whitespace.
     */
    private static final Pattern PLAIN_NAME = Pattern.compile("filename\\s*=\\s*(?:\"([^\"]*)\"|([^;\\s]+))", Pattern.CASE_INSENSITIVE);

    private DlcDownloadService() {
    }

    /** Told the bytes written so far and the full size; a total of 0 or less means unknown. */
    public interface ProgressListener {
        void onProgress(long done, long total);
    }

    /**
     * Asks the server (HEAD) which file name it gives the URL in its Content-Disposition header.
     * Returns a safe name, or null when there is none or the request fails.
     */
    public static String suggestFileName(String url) {
        HttpURLConnection connection = null;
        try {
            // A HEAD reads no body, so the connect timeout also serves as its read timeout.
            connection = open(url, "HEAD", DlcPathConfig.getConnectTimeoutMs());
            String disposition = connection.getHeaderField("Content-Disposition");
            if (disposition == null) {
                return null;
            }
            Matcher extended = EXTENDED_NAME.matcher(disposition);
            Matcher plain = PLAIN_NAME.matcher(disposition);
            String name = "";
            // The extended form wins when a header carries both.
            if (extended.find()) {
                // Plus signs are escaped first so URLDecoder keeps them instead of turning them
                // into spaces; a bad % escape throws IllegalArgumentException and ends in null.
                name = URLDecoder.decode(extended.group(1).replace("+", "%2B"), StandardCharsets.UTF_8);
            } else if (plain.find()) {
                name = plain.group(1) != null ? plain.group(1) : plain.group(2);
            }
            // Sanitizing can empty a name such as "..", which also gives null.
            name = DlcDownloadUtil.sanitizeFileName(name);
            return name.isEmpty() ? null : name;
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Downloads url into dir/fileName and returns that path. The bytes go to "fileName.part" first
     * and are moved into place only when complete, so a failure or cancel leaves no partial file.
     * IO errors and HTTP 5xx are tried again up to the configured retry count; HTTP 4xx, a cancel
     * (message "canceled") and the whole-task timeout end at once.
     */
    public static Path download(String url, Path dir, String fileName, ProgressListener progress, BooleanSupplier cancel) throws IOException {
        // One deadline covers every attempt, not each attempt separately.
        long deadline = System.currentTimeMillis() + DlcPathConfig.getTaskTimeoutMs();
        // A negative setting means one attempt; a setting of 2 allows up to three, because the
        // loop throws once attempt reaches 2.
        int retries = Math.max(0, DlcPathConfig.getMaxRetryCount());
        Files.createDirectories(dir);
        Path target = dir.resolve(fileName);
        Path part = dir.resolve(fileName + ".part");
        for (int attempt = 0; ; attempt++) {
            try {
                fetch(url, part, progress, cancel, deadline);
                // REPLACE_EXISTING lets a new download overwrite an older file of the same name.
                return Files.move(part, target, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                // Every attempt restarts the .part file from byte 0; nothing is resumed.
                Files.deleteIfExists(part);
                boolean final4xx = e instanceof HttpStatusException status && status.code < 500;
                // Another attempt starts at once with no pause. If a cancel is seen here, the last
                // error is rethrown, not "canceled".
                if (attempt >= retries || final4xx || e instanceof MalformedURLException
                        || isCanceled(cancel) || System.currentTimeMillis() >= deadline) {
                    throw e;
                }
            }
        }
    }

    private static void fetch(String url, Path part, ProgressListener progress, BooleanSupplier cancel, long deadline) throws IOException {
        if (isCanceled(cancel)) {
            throw new IOException("canceled");
        }
        // The read timeout is the time left, so it shrinks with each attempt.
        HttpURLConnection connection = open(url, "GET", remainingMs(deadline));
        try (InputStream in = connection.getInputStream(); OutputStream out = Files.newOutputStream(part)) {
            // -1 when no length is sent; listeners then get a total they treat as unknown, and the
            // short-read check below is skipped.
            long total = connection.getContentLengthLong();
            long done = 0L;
            byte[] buffer = new byte[64 * 1024];
            for (int read; (read = in.read(buffer)) >= 0; ) {
                // Cancel and the task deadline are checked between chunks; a stalled read is
                // bounded by the read timeout, which is the time left for the task.
                if (isCanceled(cancel)) {
                    throw new IOException("canceled");
                }
                remainingMs(deadline);
                out.write(buffer, 0, read);
                done += read;
                if (progress != null) {
                    progress.onProgress(done, total);
                }
            }
            // A total of 1000 with a stream ending at 600 throws a plain IOException, which the
            // loop may try again.
            if (total > 0L && done < total) {
                throw new IOException("connection closed after " + done + " of " + total + " bytes");
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Sends the request and follows redirects by hand (HttpURLConnection alone does not follow one
     * from http to https). An HTTP error status is thrown as "HTTP nnn".
     */
    private static HttpURLConnection open(String url, String method, int readTimeoutMs) throws IOException {
        // Surrounding whitespace is trimmed; a null URL becomes "", which fails as malformed and
        // is therefore never retried.
        URL current = new URL(url == null ? "" : url.trim());
        for (int hop = 0; ; hop++) {
            // Checked on every hop, so a redirect to a scheme other than http or https is refused
            // too.
            if (!"http".equals(current.getProtocol()) && !"https".equals(current.getProtocol())) {
                throw new MalformedURLException("not an http(s) URL: " + current);
            }
            HttpURLConnection connection = (HttpURLConnection) current.openConnection();
            // Redirects are turned off here so the loop below can follow them across schemes and
            // count them.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod(method);
            connection.setConnectTimeout(DlcPathConfig.getConnectTimeoutMs());
            connection.setReadTimeout(readTimeoutMs);
            int status;
            try {
                status = connection.getResponseCode();
            } catch (UnknownHostException e) {
                throw new IOException("unknown host " + e.getMessage(), e);
            }
            String location = connection.getHeaderField("Location");
            // Location is resolved against the current URL, so relative redirects work; a 3xx with
            // no Location, or after five hops, is not followed.
            if (status / 100 == 3 && location != null && hop < MAX_REDIRECTS) {
                connection.disconnect();
                current = new URL(current, location);
            } else if (status >= 400) {
                connection.disconnect();
                throw new HttpStatusException(status);
            } else {
                return connection;
            }
        }
    }

    /** The time left before the task deadline, at least 1 ms; past the deadline it throws. */
    private static int remainingMs(long deadline) throws IOException {
        // 2500 ms left gives 2500; the cap keeps very long timeouts inside int.
        long left = deadline - System.currentTimeMillis();
        if (left <= 0L) {
            throw new IOException("timed out");
        }
        return (int) Math.min(Integer.MAX_VALUE, left);
    }

    private static boolean isCanceled(BooleanSupplier cancel) {
        return cancel != null && cancel.getAsBoolean();
    }

    /** An HTTP error answer; the code decides whether another try makes sense. */
    private static final class HttpStatusException extends IOException {
        final int code;

        HttpStatusException(int code) {
            super("HTTP " + code);
            this.code = code;
        }
    }
}
