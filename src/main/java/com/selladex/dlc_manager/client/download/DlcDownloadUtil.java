/*
 * Helpers that turn a URL or a header value into a name usable as one file in a folder.
 */
package com.selladex.dlc_manager.client.download;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * File name helpers for downloads whose server gives no name of its own.
 */
public final class DlcDownloadUtil {
    private DlcDownloadUtil() {
    }

    /**
     * The last path segment of a URL, decoded, without query or fragment.
     * "http://h/a/My%20Pack.zip?x=1" gives "My Pack.zip"; a URL without a path gives "".
     */
    public static String extractFileNameFromUrl(String url) {
        if (url == null) {
            return "";
        }
        String path = url.trim().split("[?#]", 2)[0];
        int scheme = path.indexOf("://");
        if (scheme >= 0) {
            int slash = path.indexOf('/', scheme + 3);
            path = slash < 0 ? "" : path.substring(slash);
        }
        // Without any slash the whole remaining string is the name.
        String name = path.substring(path.lastIndexOf('/') + 1);
        try {
            // A plus sign is a plain character in a path, so it is kept as it is.
            return URLDecoder.decode(name.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException badEscape) {
            // A bad escape such as "%zz" leaves the name undecoded.
            return name;
        }
    }

    /**
     * Makes a name safe to use as a single file in a folder: separators, characters that
     * Windows refuses and control characters become "_", and a name of dots only becomes "".
     */
    public static String sanitizeFileName(String name) {
        if (name == null) {
            return "";
        }
        String safe = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        // A name of only dots would point at the folder itself or its parent.
        return safe.matches("\\.*") ? "" : safe;
    }
}
