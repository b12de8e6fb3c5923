/*
 * Hosts a WebView that shows either a bundled asset page chosen by an intent extra or a default
 * URL from resources, and routes link taps, downloads, geolocation prompts and load errors through
 * the activity. onCreate configures the WebView and attaches the two inner clients. The chrome
 * client parks a geolocation callback and origin in fields that onRequestPermissionsResult or a
 * dialog later answers. The view client records reloadUrl as each page starts, which the refresh
 * item and the error dialog reuse, and keeps lastUrl so a navigation to about:blank can reopen the
 * previous target.
 */
package syvito.somali;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

/**
 * Activity whose WebView, menu item, load flags and pending geolocation request live in fields at
 * the end of the class, shared with both inner client classes.
 */
public class Html157385 extends AndromoActivity {
	/**
	 * Delegates unchanged; stepping back through page history is done in onKeyDown instead.
	 */
	public void onBackPressed() {
		super.onBackPressed();
	}

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// -1 marks the colour as unset, so the swatch colour is looked up only when nothing has
		// set it yet.
		if (customWindowColor == -1)
			customWindowColor = Catalog.getSwatchColor(this);

		setToolbarTitle(R.string.Html157385_activity_title);
		// The sync manager must be created here before onResume, onPause and onPageFinished call
		// getInstance on it.
		CookieSyncManager.createInstance(this);
		webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new AppWebChromeClient());
		// Follows geolocationEnabled; with it false the chrome client also denies every prompt.
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new AppWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().setAcceptFileSchemeCookies(true);
		// Mixed-content mode and third-party cookie acceptance exist only from API 21, so they are
		// guarded by version.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > 7) 
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		// Every zoom-related setting follows zoomEnabled, while the on-screen zoom buttons stay
		// hidden even when pinch zoom is on.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// Downloads go to any app that can view the URL with its MIME type; if no such app exists,
		// the URL is passed to LinkUtils.openInBrowser.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
										String contentDisposition, String mimetype,
										long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					LinkUtils.openInBrowser(webView.getContext(), url);
				}
			}
		});
		
		// Retrieve the extra for which page to display, if any.
		String htmlPage = "";
		Intent statsIntent = getIntent();
		if (statsIntent != null)
			htmlPage = statsIntent.getStringExtra("syvito.somali.NAVIGATION_PAGE");
		if ((htmlPage != null) && !htmlPage.equals("")) {
			String url = "file:///android_asset/Html157385" + htmlPage;
			webView.loadUrl(url);
		} else {
			// Without an extra, a recreated activity restores its WebView history from the bundle
			// written in onSaveInstanceState, and a fresh start loads the default content string.
			if (savedInstanceState != null)
				webView.restoreState(savedInstanceState);
			else
				webView.loadUrl(getString(R.string.Html157385_webview_content));
		}

		// The same placement is loaded again from onDelayedAdLoad.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.Placement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		
		// The item is kept so page callbacks can expand or collapse it; if a page is already
		// loading when the menu is built, it is expanded at once.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading)
			updateRefreshItem();		

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.Placement.CONTENT);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history while any exists; webView is null after a
        // render-process crash, and then the key falls through to the base class.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Refresh loads the last non-blank URL seen in onPageStarted, so after an error has
		// blanked the view it returns to the failed page; webView.reload() is used only before any
		// page has started.
		if (item.getItemId() == R.id.refresh) {
			if (webView != null) {
				if (reloadUrl != null)
					webView.loadUrl(reloadUrl);
				else
					webView.reload();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void onPause() {
		super.onPause();
		// WebView.onPause is called by name through reflection; lookup and invocation failures are
		// swallowed in invokeWebViewMethod.
		invokeWebViewMethod("onPause");

		CookieSyncManager.getInstance().stopSync();
		
		// isResumed gates the no-connection dialog in onLoadError.
		isResumed = false;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] requestedPermissions, int[] requestedResults)
	{
		// Code 1 is the code both location requests use; other codes, or a result arriving with no
		// pending callback, go to the base class.
		if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
			boolean success = true;
			// Success needs at least one result and every result granted; an empty array counts as
			// denial. Example: [GRANTED, DENIED] fails at the second entry.
			if (requestedResults.length > 0) {
				for (int result : requestedResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						success = false;
						break;
					}
				}
			}
			else
				success = false;

			// Answered once without retaining the decision, then cleared so a later result is
			// passed to the base class.
			pendingGeoCallback.invoke(pendingGeoOrigin, success, false);
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, requestedPermissions, requestedResults);
		}
	}

	public void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");

		CookieSyncManager.getInstance().startSync();
		
		isResumed = true;
	}
	
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// State is saved only while the WebView still exists.
		if (webView != null) {
			webView.saveState(outState);
		}
	}
	
	public void onStart() {
		super.onStart();
	}
	
	public void onStop() {
		super.onStop();
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Html157385_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "HTML Archive";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}


	/**
	 * Calls a public no-argument WebView method found by name, so a name missing on the running
	 * platform is skipped silently, as is any exception thrown inside the method.
	 */
	private void invokeWebViewMethod(String substring) {
		if (webView != null) {
			try {
				WebView.class.getMethod(substring).invoke(webView);
			} catch (NoSuchMethodException ex) {

			} catch (IllegalAccessException e) {

			} catch (InvocationTargetException e) {

			}
		}
	}

	/**
	 * Shows the refresh action view as expanded while a page loads; does nothing until
	 * onCreateOptionsMenu has stored the item.
	 */
	protected final void updateRefreshItem() {
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
	}

	final class AppWebChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants double the estimate regardless of the current quota, e.g. an estimate of 5 MB
			// yields a quota of 10 MB.
			quotaUpdater.updateQuota(2*estimatedSize);
		}

		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// Both fine and coarse permission must already be held to grant at once; otherwise
				// the answer is deferred.
				if ((ContextCompat.checkSelfPermission(Html157385.this, Manifest.permission.ACCESS_FINE_LOCATION) ==
						PackageManager.PERMISSION_GRANTED) &&
						(ContextCompat.checkSelfPermission(Html157385.this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
								PackageManager.PERMISSION_GRANTED)) {
					callback.invoke(origin, true, false);
				} else {
					// Stored before any dialog or request so the permission result and dialog
					// listeners answer the same origin; a second prompt before an answer
					// overwrites the first.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;

					// A rationale dialog comes first when one is due for either permission; OK
					// sends the request, while Cancel or dismissing denies at once.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html157385.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Html157385.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						final String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html157385.this, locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};

						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html157385.this);
						builder.setMessage(message);
						builder.setPositiveButton(android.R.string.ok, listener);
						builder.setNegativeButton(android.R.string.cancel, listener);
						builder.setOnCancelListener(cancelListener);
						builder.create().show();
					} else {
						// No rationale is due, so the system request goes out directly with code
						// 1.
						ActivityCompat.requestPermissions(Html157385.this, locationPermissions, 1);
					}
				}
			} else {
				// With geolocation disabled every origin is denied, without retaining the
				// decision.
				callback.invoke(origin, false, false);
			}
		}
	}

	final class AppWebViewClient extends WebViewClient {
		/**
		 * Last URL handled or handed off, read back when about:blank is the navigation target.
		 */
		String lastUrl = "";

		private void onLoadError(WebView view, String url) {
			// Only a failure of the page last started shows the dialog; failures of other URLs are
			// ignored. The view is blanked first, and no dialog is built while the activity is
			// paused or finishing.
			String reloadUrl = Html157385.this.reloadUrl;
			if (reloadUrl != null && reloadUrl.equals(url)) {
				final WebView v = view;

				view.loadUrl("about:blank");
				if (isResumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html157385.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");

					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Reads reloadUrl at click time; onPageStarted never stores
							// about:blank there, so it still names the failed page.
							if (Html157385.this.reloadUrl != null)
								v.loadUrl(Html157385.this.reloadUrl);
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			}
		}

		/**
		 * Records the URI in lastUrl before launching; returns false with a toast if the intent
		 * cannot be built or started.
		 */
		private boolean openUriWithScheme(Uri uri, String scheme) {
			lastUrl = uri.toString();

			try {
				Intent intent = LinkUtils.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception x) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
						Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		
		/**
		 * Returns true when the navigation is consumed here and false when the WebView should load
		 * it itself. App URIs are checked first, then the fixed scheme table, then either in-view
		 * loading or browser hand-off depending on externalLinksMode.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String lastUrlStr = uri.toString();

			boolean usesAndroid = UriUtils.isAppUri(uri);

			if (usesAndroid) {
				if (!LinkUtils.openAppUri(Html157385.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
							UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}

			// Each listed scheme is rewritten by UriTransformer.applyMode and sent to another app,
			// never loaded in the view; SMS schemes are taken here only when externalLinksMode is
			// off.
			if ("tel".equals(scheme)) {
				startIntentForUri(Intent.ACTION_DIAL, UriTransformer.applyMode(UriUtils.normalizeTelUri(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if (!externalLinksMode && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				openUriWithScheme(UriTransformer.applyMode(uri, 5432), scheme);
				return true;
			}else if ("mailto".equals(scheme)) {
				startIntentForUri(Intent.ACTION_VIEW, UriTransformer.applyMode(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				startIntentForUri(Intent.ACTION_VIEW, UriTransformer.applyMode(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				startIntentForUri(Intent.ACTION_VIEW, UriTransformer.applyMode(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				startIntentForUri(Intent.ACTION_VIEW, UriTransformer.applyMode(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}

			if (!externalLinksMode) {

				// The asset webkit directory itself loads in the view without updating lastUrl.
				if ("file:///android_asset/webkit/".equals(lastUrlStr)) {
					return false;
				} else if ("about:blank".equalsIgnoreCase(lastUrlStr)) {
					Uri lastUri = Uri.parse(lastUrl);
					boolean reopen = false;
					if (lastUri != null) {
						String lastScheme = lastUri.getScheme();
						if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) ||
								"geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) ||
								"sms".equals(lastScheme) || "smsto".equals(lastScheme))
							reopen = true;
					}
					if (reopen)
						handleUrl(view, lastUri);
					else
						view.loadUrl(lastUrl);
					return true;
				} else {
					// Any other URL loads in the view and becomes lastUrl.
					lastUrl = lastUrlStr;
					return false;
				}
			}

			// External-links mode: local URIs still load in the view, others are converted by
			// toExternalUri and opened in a browser. A missing browser only toasts yet still
			// counts as success; any other exception drops to the failure toast.
			boolean success = false;
			Uri altUri = null;
			try {
				if (UriUtils.isLocalUri(uri)) {
					lastUrl = lastUrlStr;
					return false;
				}

				altUri = UriTransformer.toExternalUri(uri);

				lastUrlStr = altUri.toString();
				try {
					LinkUtils.openInBrowser(view.getContext(), lastUrlStr);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
							Toast.LENGTH_SHORT).show();
				}
				success = true;
			} catch(Exception e) {

			}

			if (success) {
				lastUrl = lastUrlStr;
				return true;
			}

			// The toast names a readable form: a display name for local URIs, else the converted
			// URI if conversion got that far, else the original.
			String failingUrl;
			if (UriUtils.isLocalUri(uri))
				failingUrl = UriUtils.toDisplayName(UriUtils.getDisplayUrl(uri));
			else if (altUri != null)
				failingUrl = UriUtils.getDisplayUrl(altUri);
			else
				failingUrl = UriUtils.getDisplayUrl(uri);
			Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, failingUrl),
					Toast.LENGTH_SHORT).show();
			lastUrl = lastUrlStr;
			// Returning true keeps the view from loading a URL that could not be handed off.
			return true;

		}
		
		/**
		 * Like openUriWithScheme but with a plain action intent; an errorStringId of 0 suppresses
		 * the toast.
		 */
		private boolean startIntentForUri(String action, Uri uri, int errorStringId) {
			lastUrl = uri.toString();
			
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (errorStringId != 0)
					Toast.makeText(getApplicationContext(), errorStringId,
							Toast.LENGTH_SHORT).show();
				return false;
			}

		}

		public void onLoadResource(WebView view, String url) {
		}

		/**
		 * Clears the loading flag and collapses the refresh item; clearing history on about:blank
		 * keeps the error placeholder out of back navigation.
		 */
		public void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if (Html157385.this.refreshItem != null)
				android.support.v4.view.MenuItemCompat.collapseActionView(Html157385.this.refreshItem);

			CookieSyncManager.getInstance().sync();

			if (url.equals("about:blank"))
				view.clearHistory();
		}

		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Skipping about:blank keeps refresh and Retry aimed at the last real page.
			if (!url.equals("about:blank"))
				reloadUrl = url;

			pageLoading = true;

			Html157385.this.updateRefreshItem();
		}

		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			// Both error overloads funnel into onLoadError with the failing URL.
			onLoadError(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			onLoadError(view, request.getUrl().toString());
		}

		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Returning true marks the crash as handled; the WebView is destroyed and the field
			// nulled, which the lifecycle, menu and key handlers check for.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}

			return true;
		}

		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest webRequest) {
			Uri uri = webRequest.getUrl();
			return handleUrl(view, uri);
		}

		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Null or empty URLs are swallowed and recorded as lastUrl.
			if ((url == null) || url.equals("")) {
				lastUrl = url;
				return true;
			}

			return handleUrl(view, Uri.parse(url));
		}
	}

	/**
	 * Requested together with code 1, matching the check in onRequestPermissionsResult.
	 */
	private static String[] locationPermissions = {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};

	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
	
	int customWindowColor = -1;
	private GeolocationPermissions.Callback pendingGeoCallback;
	private int requestCode = -1;
	private String pendingGeoOrigin;
	/**
	 * Last non-blank URL whose load started; null until the first page starts.
	 */
	private String reloadUrl;
	/**
	 * Not reassigned in this class, so links load in the view and SMS links leave through
	 * openUriWithScheme.
	 */
	private boolean externalLinksMode= false;
	private boolean pageLoading= false;
	WebView webView;
	MenuItem refreshItem;
	private boolean geolocationEnabled= false;
	private boolean zoomEnabled= true;

	/**
	 * True between onResume and onPause, false before the first resume.
	 */
	private boolean isResumed;
}
