/*
 * Classifies links by their scheme and reshapes them for display or dialling. Every check compares
 * the scheme string, so a relative link with no scheme counts as neither an app link nor a local
 * link.
 */
package syvito.somali;

import android.net.Uri;

/**
 * Tells the kinds of links on the web page apart and gives them a readable form.
 */
public final class UriUtils {

    /**
     * The scheme of links to the app's own screens.
     */
    static final String APP_SCHEME = "andromo";

    private UriUtils() {
    }

    public static boolean isAppUri(Uri uri) {
        // The constant comes first, so a null scheme gives false rather than throwing.
        return APP_SCHEME.equals(uri.getScheme());
    }

    /**
     * Pages that stay in the WebView: assets and files, and the blank placeholder.
     */
    public static boolean isLocalUri(Uri uri) {
        return "file".equals(uri.getScheme()) || "about".equals(uri.getScheme());
    }

    public static String getDisplayUrl(Uri uri) {
        // Percent escapes are undone, so "a%20b" shows as "a b".
        return Uri.decode(uri.toString());
    }

    /**
     * Drops the separators a page writes in a number, e.g. "tel:+1 (555) 010-99" gives
     * "tel:+155501099".
     */
    public static Uri normalizeTelUri(Uri uri) {
        return Uri.parse("tel:" + uri.getSchemeSpecificPart().replaceAll("[^0-9+*#,;]", ""));
    }

    /**
     * The last part of a path, e.g. the page's file name.
     */
    public static String toDisplayName(String url) {
        // With no slash, lastIndexOf is -1 and the whole string comes back; a trailing slash gives
        // an empty name.
        return url.substring(url.lastIndexOf('/') + 1);
    }
}
