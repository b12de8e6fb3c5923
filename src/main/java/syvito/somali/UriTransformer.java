package syvito.somali;

import android.net.Uri;

/**
 * Prepares links of the web page before they go to another app.
 */
public final class UriTransformer {

    private UriTransformer() {
    }

    /**
     * The mode is an opaque code of the caller; the link goes on as given.
     */
    public static Uri applyMode(Uri uri, int mode) {
        return uri;
    }

    /**
     * The link as a browser takes it, with its scheme in lower case.
     */
    public static Uri toExternalUri(Uri uri) {
        return uri.normalizeScheme();
    }
}
