/*
 * Static helpers that build or start intents for a link. openAppUri turns a URI's host into a
 * class in the app's package and checks it against the launcher list before starting it.
 */
package syvito.somali;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Hands links of the web page to other apps, and app URIs to the app's own screens.
 */
public final class LinkUtils {

    private LinkUtils() {
    }

    /**
     * Throws ActivityNotFoundException when no browser is installed.
     */
    public static void openInBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * An sms or smsto link opens a new message to its number; others are viewed.
     */
    public static Intent createIntent(Uri uri, String scheme) {
        // The scheme is compared exactly, so "SMS" is viewed rather than opened as a new message.
        if ("sms".equals(scheme) || "smsto".equals(scheme)) {
            return new Intent(Intent.ACTION_SENDTO, uri);
        }
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    /**
     * Opens the screen an app URI (UriUtils.APP_SCHEME) names by its host, e.g. Html157385;
     * false when the launcher does not list it.
     */
    public static boolean openAppUri(Activity activity, Uri uri) {
        String className = activity.getPackageName() + "." + uri.getHost();
        // The host check comes first, so getId is never asked about "<package>.null". Only names
        // in the launcher list can be opened, because getId matches the full class name.
        if (uri.getHost() == null || Catalog.getId(activity, className) == -1) {
            return false;
        }
        try {
            activity.startActivity(new Intent().setClassName(activity, className));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
