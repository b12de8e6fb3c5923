/*
 * Drives the Html157385 screen under Robolectric through its WebView's client and shadow. The
 * first test loads a second page, refreshes it, goes back, and recovers from a host-lookup error
 * through the screen's dialog. The other tests check that an intent extra picks the opening page,
 * that back leaves the screen once the renderer is gone, and how links are routed by scheme. Each
 * test builds a fresh, set-up activity. The shadow WebView only records loads and history, so the
 * tests push history entries and fire page callbacks themselves.
 */
package syvito.somali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebPageTest {

    /**
     * The screen's start page and a second page in its asset folder, written as the WebView
     * addresses them.
     */
    private static final String INDEX = "file:///android_asset/Html157385/index.html";
    private static final String CONTACT = "file:///android_asset/Html157385/contact.html";

    @Test
    public void pageLoadsRefreshesWalksBackAndRetriesAfterAFailedLoad() {
        Html157385 page = Robolectric.buildActivity(Html157385.class).setup().get();
        WebView webView = (WebView) page.findViewById(R.id.webView1);
        ShadowWebView web = shadowOf(webView);
        WebViewClient client = web.getWebViewClient();
        assertEquals(INDEX, web.getLastLoadedUrl());

        // The link to the second page loads in place, as the WebView does when the client returns
        // false; from now on every load reports its start and finish, and enters the history.
        web.performSuccessfulPageLoadClientCallbacks();
        // False means the client leaves this asset page to the WebView instead of handling it
        // itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, CONTACT));
        // With two history entries canGoBack holds, so the back key below goes back in the WebView
        // rather than finishing the screen.
        web.pushEntryToHistory(INDEX);
        web.pushEntryToHistory(CONTACT);
        webView.loadUrl(CONTACT);
        // Runs what the load queued on the main looper before the menu is used.
        shadowOf(Looper.getMainLooper()).idle();

        // After refresh, the contact page must still be the last URL loaded.
        shadowOf(page).clickMenuItem(R.id.refresh);
        assertEquals(CONTACT, web.getLastLoadedUrl());

        // Calls onKeyDown directly, so the key goes through the screen's own handling. One goBack
        // and no finish show that it walked the history.
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(page.isFinishing());

        // A host-lookup failure for the current URL makes the screen show the no-connection dialog
        // and load about:blank in place of the page.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", CONTACT);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // alertTitle is the title view inside the support AlertDialog's own layout.
        assertEquals("No Internet connection", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals("about:blank", web.getLastLoadedUrl());
        // The positive button retries: once the main looper runs, the URL that failed is loaded
        // again.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CONTACT, web.getLastLoadedUrl());
    }

    /**
     * The page that the intent names opens from the screen's asset folder.
     */
    @Test
    public void opensThePageTheIntentNames() throws Exception {
        // The extra is a path inside the asset folder, with its leading slash. It is appended to
        // the folder's URL, so "/contact.html" gives CONTACT.
        Intent intent = new Intent(Intent.ACTION_VIEW).putExtra("syvito.somali.NAVIGATION_PAGE", "/contact.html");
        Html157385 page = Robolectric.buildActivity(Html157385.class, intent).setup().get();
        String url = shadowOf((WebView) page.findViewById(R.id.webView1)).getLastLoadedUrl();
        assertEquals(CONTACT, url);
        // Strips the asset prefix, leaving Html157385/contact.html, and opens that from the app's
        // assets to prove the page exists. open throws IOException when it does not.
        page.getAssets().open(url.substring("file:///android_asset/".length())).close();
    }

    @Test
    public void backAfterARendererCrashLeavesThePage() {
        Html157385 page = Robolectric.buildActivity(Html157385.class).setup().get();
        WebView webView = (WebView) page.findViewById(R.id.webView1);
        // Reports the renderer gone, with null detail. From then on, back must finish the screen
        // instead of going back in the WebView.
        shadowOf(webView).getWebViewClient().onRenderProcessGone(webView, null);

        // Down and up both go through dispatchKeyEvent, the path a real key press takes.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(page.isFinishing());
    }

    @Test
    public void linksGoByScheme() {
        Html157385 page = Robolectric.buildActivity(Html157385.class).setup().get();
        WebView webView = (WebView) page.findViewById(R.id.webView1);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // A mailto link starts an ACTION_VIEW intent carrying the URI unchanged.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:info@example.com"));
        Intent mail = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals(Uri.parse("mailto:info@example.com"), mail.getData());

        // Spaces and dashes are dropped from the number before the ACTION_DIAL intent is started.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+252 61 000-0000"));
        Intent dial = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:+252610000000"), dial.getData());

        // A link in the app's own scheme starts the screen its host names, here Html157385 itself.
        assertTrue(client.shouldOverrideUrlLoading(webView, UriUtils.APP_SCHEME + "://Html157385"));
        assertEquals(Html157385.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        // Any other web link stays in the WebView and starts nothing, so the queue of started
        // activities is empty.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/"));
        assertEquals(null, shadowOf(page).getNextStartedActivity());
    }
}
