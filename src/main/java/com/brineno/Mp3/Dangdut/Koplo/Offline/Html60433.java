/*
 * Shows bundled HTML, or a default page named by a string resource, in a WebView configured in
 * onCreate with JavaScript, DOM storage, databases and zoom. Page navigation passes through
 * PageClient.shouldOverrideUrlLoading, which hands telephone, mail, map, market, YouTube and
 * helper-flagged external links to other apps and loads most other URLs in place. ChromeClient
 * answers geolocation prompts, stashing the callback and origin in fields until
 * onRequestPermissionsResult with request code 1 settles them. Page start and finish toggle the
 * loading flag and the refresh item's spinner, while pause and resume forward to the WebView and
 * stop or start cookie syncing.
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

public class Html60433 extends AndromoActivity
{
	/**
	 * Assigned in onCreate; onDestroy, onKeyDown and onSaveInstanceState use it without a null
	 * check, so they assume onCreate has run.
	 */
	WebView webView;
	/**
	 * Stays null until the options menu is built; showRefreshProgress and onPageFinished skip the
	 * spinner while it is null.
	 */
	MenuItem refreshItem;

	/**
	 * -1 means the theme has not been resolved yet.
	 */
	int themeId = -1;
	private int pendingRequestCode = -1;

	private boolean externalLinks = false;
	/**
	 * Set by PageClient on page start and cleared on finish; onCreateOptionsMenu reads it so a
	 * page that began loading before the menu existed still gets its spinner.
	 */
	private boolean loading = false;
	/**
	 * While false, onCreate leaves WebView geolocation off and ChromeClient denies every location
	 * prompt.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;

	/**
	 * Holds the WebView's geolocation callback and origin between the prompt and the permission
	 * result, where both are cleared after answering.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	private static ParentChecker parentHelper = new ParentChecker();

	@Override
	protected boolean getHandleCustomWindowColor() { return false;}

	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	// Invokes a no-argument WebView method by name, ignoring it if unavailable
	private void callWebView(String methodName)
	{
		if(this.webView != null)
		{
			try
			{
				Method method = WebView.class.getMethod(methodName);
				method.invoke(this.webView);
			}
			catch (NoSuchMethodException e) {}
			catch (IllegalAccessException e) {}
			catch (InvocationTargetException e) {}
		}
	}

	protected final void showRefreshProgress()
	{
		if(this.refreshItem != null) {
			// Swaps the item's view for an indeterminate progress layout; onPageFinished restores
			// the plain item by setting the action view to null.
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.actionbar_indeterminate_progress);
		}
	}

	protected String getActivityTypeForAnalytics() { return "HTML Archive"; }

	protected boolean isDetailActivity(){
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
	}

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The theme is read only while themeId still holds the -1 default.
		if (themeId == -1) {
			themeId = ThemeHelper.resolveThemeId(this);
		}
		this.setToolbarTitle(R.string.Html60433_activity_title);
		// The sync manager must exist before onResume and onPause call getInstance.
		CookieSyncManager.createInstance(this);
		this.webView = ((WebView)findViewById(R.id.webView1));
		this.webView.setWebChromeClient(new Html60433.ChromeClient());

		if(this.geolocationEnabled){
			this.webView.getSettings().setGeolocationEnabled(true);
		}

		this.webView.setWebViewClient(new Html60433.PageClient());
		this.webView.getSettings().setJavaScriptEnabled(true);

		this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		this.webView.getSettings().setLightTouchEnabled(true);
		this.webView.getSettings().setDatabaseEnabled(true);
		// Web SQL databases are kept under the app's own data directory.
		this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		this.webView.getSettings().setDomStorageEnabled(true);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// zoomEnabled drives these five settings together; hiding the display controls keeps pinch
		// zoom without on-screen buttons.
		this.webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		this.webView.getSettings().setDisplayZoomControls(false);
		this.webView.getSettings().setSupportZoom(zoomEnabled);
		this.webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		this.webView.getSettings().setUseWideViewPort(zoomEnabled);

		this.webView.setDownloadListener(new DownloadListener() {
			@Override
			public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// Downloads are offered to any app that views this URL and MIME type; if none
				// exists the URL goes to the external link helper instead.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try
				{
					Html60433.this.startActivity(intent);
				}
				catch (ActivityNotFoundException anf)
				{
					ExternalLinkHelper.openExternalUrl(Html60433.this.webView.getContext(), url);
				}
			}
		});
		String targetUrl = "";
		Intent intent = getIntent();
		if(intent != null){
			targetUrl = intent.getStringExtra("com.brineno.Mp3.Dangdut.Koplo.Offline.NAVIGATION_PAGE"); // relative to the Html60433 assets folder
		}
		if(targetUrl == null || targetUrl.equals("")){
			if(savedInstanceState != null){
				this.webView.restoreState(savedInstanceState);
			}else{
				this.webView.loadUrl(getString(R.string.Html60433_webview_content));
			}
		}else{
			targetUrl = "file:///android_asset/Html60433" + targetUrl;
			this.webView.loadUrl(targetUrl);
		}
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.NONE);
	}

	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		this.refreshItem = menu.findItem(R.id.refresh);
		if(this.loading) this.showRefreshProgress();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy()
	{
		// The WebView is destroyed before the activity's own teardown.
		this.webView.destroy();
		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Check if the key event was the Back button and if there's history
		if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView.canGoBack())
		{
			this.webView.goBack();
			return true;
		}

		// If it wasn't the Back key or there's no web page history, bubble up to the default
		// system behavior (probably exit the activity)
		return super.onKeyDown(keyCode, event);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				// Returns true even when there is no WebView to reload.
				if(this.webView != null) this.webView.reload();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		callWebView("onPause");
		// Cookie syncing is stopped while paused and restarted in onResume.
		CookieSyncManager.getInstance().stopSync();
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
		switch (requestCode) {
			// Matches the request code ChromeClient uses; when no callback is pending, control
			// falls through to the default case and the superclass.
			case 1: {
				if(this.pendingGeoCallback != null && this.pendingGeoOrigin != null){
					// Location is allowed only if a result exists and the first is granted; an
					// empty result array, as from an interrupted request, denies it. The final
					// false asks WebView not to remember the answer.
					boolean allow =  (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
					this.pendingGeoCallback.invoke(this.pendingGeoOrigin, allow, false);
					this.pendingGeoCallback = null;
					this.pendingGeoOrigin = null;
					break;
				}
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		callWebView("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		// Stores the WebView history in the bundle that onCreate restores when no navigation extra
		// is given.
		this.webView.saveState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	protected void setContentView(){
		setContentView(R.layout.webview_main);
	}

	private final class ChromeClient extends WebChromeClient {

		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater){
			 // Grants twice the estimated size, so a 5 MB estimate allows 10 MB.
			 quotaUpdater.updateQuota(estimatedSize * 2);
		}

		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback){

			if(geolocationEnabled){

				// Without the fine location permission the callback is stashed, then either a
				// rationale dialog or a direct request follows.
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Html60433.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;

					// In the dialog, OK requests the permission with code 1, while Cancel or
					// dismissing denies at once through the stashed callback.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html60433.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
						String prompt = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

							@Override
							public final void onClick(DialogInterface dialog, int which){
								switch (which){
									case DialogInterface.BUTTON_POSITIVE : //request permission
										ActivityCompat.requestPermissions(Html60433.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE : //cancel
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener(){
							@Override
							public final void onCancel(DialogInterface dialog){
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						new android.support.v7.app.AlertDialog.Builder(Html60433.this)
								.setMessage(prompt)
								.setPositiveButton(android.R.string.ok, listener)
								.setNegativeButton(android.R.string.cancel, listener)
								.setOnCancelListener(cancelListener)
								.create()
								.show();
					}
					else{
						ActivityCompat.requestPermissions(Html60433.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
					}
				}
				else{
					// Permission already held, so location is allowed without being retained.
					callback.invoke(origin, true, false);
				}

			}else{
				callback.invoke(origin, false, false);
			}
		}
	}

	private final class PageClient extends WebViewClient {
		/**
		 * Last URL this client loaded or handed to an app; starts empty and replaces about:blank
		 * navigations.
		 */
		String lastUrl = "";
		
		public final void onLoadResource(WebView view, String url){
		}

		public final void onPageFinished(WebView view, String url)
		{
			loading = false;
			if(Html60433.this.refreshItem != null){
				android.support.v4.view.MenuItemCompat.setActionView(Html60433.this.refreshItem, (View) null);
			}
			// Flushes cookies to storage once each page finishes.
			CookieSyncManager.getInstance().sync();
		}

		public final void onPageStarted(WebView view, String url, Bitmap favicon){
			loading = true;
			showRefreshProgress();
		}

		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
		}

		public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}

		public final boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Order matters: the external link helper is tried first, then scheme-specific
			// intents, then the externalLinks policy; returning true tells WebView the client
			// handled the URL.
			if ((url != null) && (!url.equals(""))){
				Uri uri = Uri.parse(url);
				String scheme = null;
				if(uri != null){
					scheme = uri.getScheme();
				}
				if(ExternalLinkHelper.isExternalUrl(url)) {
					boolean handled = ExternalLinkHelper.tryOpenExternal(Html60433.this, url);
					if (handled) {
						return handled;
					}
				}
				// A tel link whose dialer fails still returns true after a toast, so WebView never
				// tries to load it.
				if (scheme != null) {
					// if intent type is a phone number, launch dialer
					if (scheme.equals("tel")){
						try
						{
							Intent intent= new Intent(Intent.ACTION_DIAL, Uri.parse(url));
							Html60433.this.startActivity(intent);
							this.lastUrl = url;
							return true;
						}
						catch (Exception e)
						{
							Toast.makeText(Html60433.this.getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
							return true;
						}
					}
					// if intent type is an e-mail, or location or app market link launch app
					else if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market"))
					{
						try
						{
							Intent intent= new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							Html60433.this.startActivity(intent);
							this.lastUrl = url;
							return true;
						}
						catch (Exception e)
						{
							// If no app handles the link, the WebView tries it itself.
							view.loadUrl(url);
							this.lastUrl = url;
							return true;
						}
					}else if(scheme.equals("vnd.youtube")){
						try
						{
							Intent intent= new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							Html60433.this.startActivity(intent);
							this.lastUrl = url;
							return true;
						}
						catch (Exception e)
						{
							view.loadUrl(url);
							this.lastUrl = url;
							return true;
						}
					}
				}
			}
			// With externalLinks on, non-asset URLs go to the external helper, falling back to
			// in-place loading when no activity handles them, and asset URLs load in place; any
			// other exception also loads in place.
			if (Html60433.this.externalLinks){
				try
				{
					if (!URLUtil.isAssetUrl(url))
					{
						try {
							ExternalLinkHelper.openExternalUrl(view.getContext(), url);
							this.lastUrl = url;
						} catch (ActivityNotFoundException anf) { // load webpage if no intent can handle it
							view.loadUrl(url);
							this.lastUrl = url;
						}

						return true;
					} else{
						view.loadUrl(url);
						this.lastUrl = url;
						return true;
					}
				}
				catch (Exception e)
				{
					view.loadUrl(url);
					this.lastUrl = url;
					return true;
				}
			}
			else if (!url.equals("file:///android_asset/webkit/")){
				if (!url.equals("about:blank")){
					view.loadUrl(url);
					this.lastUrl = url;
				}else{
					view.loadUrl(lastUrl);
				}
				return true;
			}
			// Only the webkit asset folder URL reaches here, leaving WebView to load it on its
			// own.
			return false;
		}
	}
}
