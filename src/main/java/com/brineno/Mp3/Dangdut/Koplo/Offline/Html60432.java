/*
 * Shows a WebView screen that opens a bundled HTML asset page, a state saved earlier, or a URL
 * taken from a string resource, and keeps its page-loading, links, downloads and location prompts
 * inside this activity. PageWebViewClient decides where each link goes and sets the shared loading
 * flag, which the refresh menu item uses to show a spinner. ChromeWebViewClient stores a pending
 * location callback, and onRequestPermissionsResult answers and clears it once the system replies.
 * Lifecycle callbacks pass pause, resume, save and destroy on to the WebView and to cookie
 * syncing.
 */
package com.brineno.Mp3.Dangdut.Koplo.Offline;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html60432 extends AndromoActivity {
	WebView webView;
	MenuItem refreshItem;
	/**
	 * -1 means no theme resolved yet; onCreate fills it in once.
	 */
	int themeId = -1;
	private int savedIndex = -1;
	private boolean externalLinks = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished, so onCreateOptionsMenu can show the
	 * spinner for a page that began loading before the menu existed.
	 */
	private boolean loading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Holds the page's location callback and origin between the prompt and the permission result,
	 * because the system answers asynchronously in onRequestPermissionsResult.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static final AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// Calls a no-argument WebView method by name, ignoring any failure.
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				// getMethod finds only public methods; if the name is absent or the call throws,
				// nothing happens and the lifecycle step goes on.
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}	
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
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
	
	/**
	 * Replaces the refresh icon with an indeterminate progress view; onPageFinished puts the icon
	 * back by clearing the action view.
	 */
	protected final void showLoadingIndicator() {
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
		}
	}

	private final class ChromeWebViewClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the size the page asked for, so an estimated 5 MB gives a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (Html60432.this.geolocationEnabled) {
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Html60432.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					// Stored before asking, so the dialog buttons and the permission result can
					// answer the same page later.
					Html60432.this.pendingGeoCallback = callback;
					Html60432.this.pendingGeoOrigin = origin;
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html60432.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
						String message = Html60432.this.getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									// BUTTON_NEGATIVE answers the page with a denial.
									// BUTTON_POSITIVE asks the system, whose answer arrives in
									// onRequestPermissionsResult.
									case DialogInterface.BUTTON_NEGATIVE:
										Html60432.this.pendingGeoCallback.invoke(Html60432.this.pendingGeoOrigin, false, false);
										break;
									case DialogInterface.BUTTON_POSITIVE:
										// Request code 1 matches the case 1 branch of
										// onRequestPermissionsResult.
										ActivityCompat.requestPermissions(Html60432.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
										break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							public final void onCancel(DialogInterface dialog) {
								Html60432.this.pendingGeoCallback.invoke(Html60432.this.pendingGeoOrigin, false, false);
							}
						};
						new android.support.v7.app.AlertDialog.Builder(Html60432.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
					} else {
						ActivityCompat.requestPermissions(Html60432.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
					}
				} else {
					// The permission is already granted, so the page is allowed; the last false
					// means the choice is not kept for later requests.
					callback.invoke(origin, true, false);
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}

	private final class PageWebViewClient extends WebViewClient {
		/**
		 * The last URL this client loaded or handed off; an about:blank navigation reloads it, and
		 * it is empty until the first link is routed.
		 */
		String lastUrl = "";

		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * Returns true when the URL was loaded here or sent to another app, so the WebView does
		 * not load it again. For example, "tel:123" opens the dialer, and if no dialer exists a
		 * toast is shown and the page stays where it was.
		 */
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean handled = false;
			if (url != null && !url.equals("")) {
				Uri uri = Uri.parse(url);
				String scheme = null;
				if (uri != null) {
					scheme = uri.getScheme();
				}
				// The helper gets the first chance; if it cannot open the URL, the scheme checks
				// below still run.
				if (ExternalLinkHelper.isExternalUrl(url)) {
					if (ExternalLinkHelper.tryOpenExternal(Html60432.this, url)) {
						return true;
					}
				}
				if (scheme != null) {
					if (scheme.equals("tel")) {
						try {
							Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
							Html60432.this.startActivity(intent);
							this.lastUrl = url;
							return true;
						} catch (Exception e) {
							Toast.makeText(Html60432.this.getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
							return true;
						}
					} else if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market")) {
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							Html60432.this.startActivity(intent);
							this.lastUrl = url;
							return true;
						} catch (Exception e) {
							view.loadUrl(url);
							this.lastUrl = url;
							return true;
						}
					} else if (scheme.equals("vnd.youtube")) {
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							Html60432.this.startActivity(intent);
							this.lastUrl = url;
							return true;
						} catch (Exception e) {
							view.loadUrl(url);
							this.lastUrl = url;
							return true;
						}
					}
				}
			}

			if (Html60432.this.externalLinks) {
				try {
					if (!URLUtil.isAssetUrl(url)) {
						try {
							ExternalLinkHelper.openExternalUrl(view.getContext(), url);
							this.lastUrl = url;
							return true;
						} catch (ActivityNotFoundException e) {
							view.loadUrl(url);
							this.lastUrl = url;
							return true;
						}
					} else {
						view.loadUrl(url);
						this.lastUrl = url;
						return true;
					}
				} catch (Exception e) {
					view.loadUrl(url);
					this.lastUrl = url;
					return true;
				}
			} else if (!url.equals("file:///android_asset/webkit/")) {
				if (!url.equals("about:blank")) {
					view.loadUrl(url);
					this.lastUrl = url;
					return true;
				} else {
					view.loadUrl(this.lastUrl);
					return true;
				}
			}

			return handled;
		}

		public final void onLoadResource(WebView view, String url) {
		}

		public final void onPageFinished(WebView view, String url) {
			Html60432.this.loading = false;
			if (Html60432.this.refreshItem != null) {
				android.support.v4.view.MenuItemCompat.setActionView(Html60432.this.refreshItem, (View) null);
			}
			// Writes cookies from the finished page to storage.
			CookieSyncManager.getInstance().sync();
		}

		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			Html60432.this.loading = true;
			Html60432.this.showLoadingIndicator();
		}

		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (this.themeId == -1) {
			this.themeId = ThemeHelper.resolveThemeId(this);
		}
		setToolbarTitle(R.string.Html60432_activity_title);
		// Must come before any CookieSyncManager.getInstance call in onPageFinished, onPause or
		// onResume.
		CookieSyncManager.createInstance(this);

		this.webView = (WebView) findViewById(R.id.webView1);
		// The clients are set before any load, so the first page already passes through them.
		this.webView.setWebChromeClient(new ChromeWebViewClient());
		if (this.geolocationEnabled) {
			this.webView.getSettings().setGeolocationEnabled(true);
		}
		this.webView.setWebViewClient(new PageWebViewClient());
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		this.webView.getSettings().setLightTouchEnabled(true);
		this.webView.getSettings().setDatabaseEnabled(true);
		// Stores page databases under the app's own databases folder.
		this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		this.webView.getSettings().setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// One flag controls all five zoom settings; the on-screen zoom buttons stay hidden even
		// when pinch zoom is on.
		this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
		this.webView.getSettings().setDisplayZoomControls(false);
		this.webView.getSettings().setSupportZoom(this.zoomEnabled);
		this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
		this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
		// Downloads go to whichever app handles the URL's MIME type; if none does, the URL is
		// handed to the external helper.
		this.webView.setDownloadListener(new DownloadListener() {
			public final void onDownloadStart(String url, String userAgent, String disposition, String mimeType, long size) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimeType);
				try {
					Html60432.this.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					ExternalLinkHelper.openExternalUrl(Html60432.this.webView.getContext(), url);
				}
			}
		});

		// The page is chosen in this order: an intent extra, then the saved state, then the
		// default resource URL.
		String page = "";
		Intent intent = getIntent();
		if (intent != null) {
			page = intent.getStringExtra("com.brineno.Mp3.Dangdut.Koplo.Offline.NAVIGATION_PAGE");
		}
		if (page != null && !page.equals("")) {
			String assetUrl = "file:///android_asset/Html60432" + page;
			this.webView.loadUrl(assetUrl);
		} else if (savedInstanceState != null) {
			// Restores history only when no page was requested, so an explicit extra always wins
			// over saved state.
			this.webView.restoreState(savedInstanceState);
		} else {
			this.webView.loadUrl(getString(R.string.Html60432_webview_content));
		}

		// Passes the contentAdLayout container to AdLoader with placement NONE.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.NONE);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// Captured so the page callbacks can swap its action view later.
		this.refreshItem = menu.findItem(R.id.refresh);
		if (this.loading) {
			showLoadingIndicator();
		}
		return super.onCreateOptionsMenu(menu);
	}

	protected void onDestroy() {
		// The WebView is destroyed before the activity's own teardown.
		this.webView.destroy();
		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		// Back walks the WebView history first and only leaves when there is none.
		if (keyCode != KeyEvent.KEYCODE_BACK || !this.webView.canGoBack()) {
			handled = super.onKeyDown(keyCode, event);
		} else {
			this.webView.goBack();
			handled = true;
		}
		return handled;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		switch (item.getItemId()) {
		case R.id.refresh:
		{
			if (this.webView != null) {
				// Reloads the current page, which fires onPageStarted again and so shows the
				// spinner.
				this.webView.reload();
			}
			handled = true;
			break;
		}
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}

	protected void onPause() {
		super.onPause();
		// Pauses the WebView and stops cookie syncing while the screen is hidden; onResume undoes
		// both.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (this.pendingGeoCallback != null && this.pendingGeoOrigin != null) {
					// An empty result, as when the request is cancelled, counts as a denial.
					boolean allow = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
					this.pendingGeoCallback.invoke(this.pendingGeoOrigin, allow, false);
					// Cleared so a later result with code 1 goes to the base class instead of
					// calling a callback that was already used.
					this.pendingGeoCallback = null;
					this.pendingGeoOrigin = null;
					return;
				}
				// falls through when no location prompt is pending
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				return;
		}
	}

	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with restoreState in onCreate, which is used only when no page extra is given.
		this.webView.saveState(outState);
	}

	protected void onStart() {
		super.onStart();
	}

	protected void onStop() {
		super.onStop();
	}

	/**
	 * Supplies the layout whose webView1 and contentAdLayout views onCreate looks up.
	 */
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}
}
