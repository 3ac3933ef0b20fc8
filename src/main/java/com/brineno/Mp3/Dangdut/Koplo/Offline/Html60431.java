/*
 * Activity that shows bundled HTML pages from the app's assets in a WebView, with a toolbar, a
 * refresh spinner and an ad area. onCreate configures the WebView, attaches the two inner clients
 * and picks what to load: an asset path from the launching intent, else saved state, else a URL
 * from a string resource. HtmlWebViewClient sets the shared loading flag and the refreshMenuItem
 * spinner, and sends each clicked link to the dialer, an outside app or back into the WebView,
 * remembering it in lastUrl. HtmlChromeClient answers location prompts, keeping the WebView
 * callback in pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult or the
 * rationale dialog answers it under request code 1.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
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

public class Html60431 extends AndromoActivity {

    /**
     * Static, so one checker instance serves every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * The activity's theme; -1 until it is resolved.
     */
    int themeId = -1;

    WebView webView;
    MenuItem refreshMenuItem;

    private int navigationState = -1;
    /**
     * When true, shouldOverrideUrlLoading hands each non-asset link to an outside app; at its
     * initial false, links load inside the WebView.
     */
    private boolean externalLinks = false;

    /**
     * Set by onPageStarted and cleared by onPageFinished, so onCreateOptionsMenu can show the
     * spinner if the menu is built after a load has begun.
     */
    private boolean loading = false;
    /**
     * Read in onCreate to enable WebView geolocation, and by the chrome client, which denies every
     * location prompt while it is false.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives all four zoom-related settings in onCreate together; the on-screen zoom buttons stay
     * hidden either way.
     */
    private boolean zoomEnabled = true;

    /**
     * Hold one location prompt while the runtime permission answer is awaited; both are set
     * together and cleared together in onRequestPermissionsResult.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Calls a no-argument method of the WebView safely, handling the reflection
     * exceptions.
     * @param  methodName  the name of the method to call
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                // Looked up by name at run time, so a method this device's WebView lacks is
                // skipped instead of failing; all three reflection exceptions are swallowed and
                // the caller gets no signal.
                Method m = WebView.class.getMethod(methodName);
                m.invoke(webView);
            } catch (NoSuchMethodException ex) {
                // the method does not exist, or is not supported in this version
            } catch (IllegalAccessException ex) {
            } catch (InvocationTargetException ex) {
            }
        }
    }

    /** The activity type reported to analytics. */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /** True when the activity shows an Up button to its parent. */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent activities.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resolved only once per instance; any value other than -1 is kept as it is.
        if (themeId == -1) {
            themeId = ThemeHelper.resolveThemeId(this);
        }
        setToolbarTitle(R.string.Html60431_activity_title);

        // Must run before onResume and onPause call CookieSyncManager.getInstance(), which fails
        // when no instance has been created.
        CookieSyncManager.createInstance(this);

        // The view comes from the layout set in setContentView, so that layout must contain
        // webView1; later methods use webView without a null check.
        webView = (WebView) findViewById(R.id.webView1);

        webView.setWebChromeClient(new HtmlChromeClient());
        // This is the only place WebView geolocation is switched on; HtmlChromeClient checks the
        // same flag again for each prompt.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new HtmlWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        // Builds the app's private databases folder, e.g. for package p the path
        // /data/data/p/databases/, where the WebView keeps web databases.
        String databasePath = "/data/data/" + this.getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(databasePath);
        webView.getSettings().setDomStorageEnabled(true);

        // setPluginState exists only from API 8 (FROYO).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // With zoomEnabled true, pinch zoom works, pages open zoomed out to fit, and the page's
        // viewport meta tag is honoured; false turns all of these off at once.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // A download is handed to any app that can view the URL with the server's MIME
                // type; if none matches, the URL goes to the external-link helper instead.
                Intent downloadIntent = new Intent(Intent.ACTION_VIEW);
                downloadIntent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(downloadIntent);
                } catch (ActivityNotFoundException e) {
                    ExternalLinkHelper.openExternalUrl(webView.getContext(), url);
                }
            }
        });

        // A null from getStringExtra when the extra is absent and this empty default are both
        // treated as no path below.
        String filePath = "";

        Intent callerIntent = getIntent();
        if (callerIntent != null) {
            filePath = callerIntent.getStringExtra("com.brineno.Mp3.Dangdut.Koplo.Offline.NAVIGATION_PAGE");
        }

        if (filePath != null && !filePath.equals("")) {
            String fullPath = "file:///android_asset/" + "Html60431" + filePath;
            webView.loadUrl(fullPath);
        } else if (savedInstanceState != null) {
            // Restore the WebView state.
            webView.restoreState(savedInstanceState);
        } else {
            // Fresh start with no path and no saved state: the start URL comes from a string
            // resource.
            webView.loadUrl(getString(R.string.Html60431_webview_content));
        }

        // Let AdLoader set up the ad display.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.NONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so page-load callbacks can swap the spinner in and out; it is null until the menu
        // is inflated, which showRefreshProgress checks.
        refreshMenuItem = menu.findItem(R.id.refresh);
        // The menu can be built after onPageStarted has already run, so the spinner state is
        // replayed from the loading flag.
        if (loading) {
            // Loading: show the spinner
            showRefreshProgress();
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called before the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        // Assumes onCreate found webView1; the WebView is torn down before the superclass finishes
        // destruction.
        webView.destroy();
        super.onDestroy();
    }

    /**
     * Passes the back key to the WebView when it can go back.
     * @param keyCode  the key code of the key (see {@link android.view.KeyEvent})
     * @param event  the event object that made the event
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // Back walks the WebView history first, e.g. after two link clicks two presses step back
        // page by page; only at the first page does the activity handle the key.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean result;
        switch (id) {
            // The reload fires onPageStarted again, which brings back the spinner.
            case R.id.refresh:
                if (webView != null) {
                    webView.reload();
                }
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Called when the activity is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Calls WebView.onPause by name through invokeWebViewMethod; stopping cookie sync here
        // pairs with startSync in onResume.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Code 1 is the location request made by HtmlChromeClient. When no prompt is pending,
            // the break is skipped and control falls through to default, passing the result to the
            // superclass.
            case 1: { // FINE_LOCATION_REQUEST
                if ((pendingGeoCallback != null) && (pendingGeoOrigin != null)) {
                    // An empty grantResults, as when the request is interrupted, counts as a
                    // denial.
                    boolean allowLocation = grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    // Answer the WebView, without remembering the choice
                    pendingGeoCallback.invoke(pendingGeoOrigin, allowLocation, false);
                    // Cleared so a later code-1 result without a new prompt goes to the superclass
                    // instead of answering an old callback.
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                    break;
                }
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Called when the activity resumes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Mirrors onPause: resumes the WebView through reflection and restarts cookie syncing.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    /**
     * Saves the WebView state.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the WebView's back/forward history in the same bundle that onCreate hands to
        // restoreState when no page path is given.
        webView.saveState(outState);
    }

    /**
     * Called when the activity becomes visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Called when the activity is no longer visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Shows the spinner on the refresh item, if there is one.
     */
    protected final void showRefreshProgress() {
        if (refreshMenuItem != null) {
            // Replaces the refresh icon with the indeterminate progress layout; onPageFinished
            // removes it by setting a null action view.
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    /**
     * WebChromeClient that handles the database quota and the location permission.
     */
    private final class HtmlChromeClient extends WebChromeClient {

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants double the size the page estimates, e.g. an estimate of 5 MB yields a 10 MB
            // quota.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin,
                GeolocationPermissions.Callback callback) {
            // Three outcomes: allowed at once if the app already holds fine location, put through
            // the runtime permission flow, or denied when geolocationEnabled is false; the final
            // false means the WebView does not remember the answer.
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Html60431.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    // Permission already held
                    callback.invoke(origin, true, false);
                } else {
                    // No permission yet: ask for it
                    pendingGeoCallback = callback;
                    // Saved so onRequestPermissionsResult, or the dialog below, can answer this
                    // prompt later.
                    pendingGeoOrigin = origin;
                    // Check whether a rationale should be shown
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html60431.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        // A rationale is needed
                        String rationale = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses request code 1, which onRequestPermissionsResult
                                        // matches to answer the pending prompt.
                                        ActivityCompat.requestPermissions(Html60431.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Declining the rationale denies the prompt here; the
                                        // pending fields stay set until a later code-1 permission
                                        // result clears them.
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog with back or an outside touch counts as a
                                // denial, the same as the negative button.
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };
                        // Both buttons share onClickListener, which tells them apart by
                        // whichButton.
                        new android.support.v7.app.AlertDialog.Builder(Html60431.this)
                                .setMessage(rationale)
                                .setPositiveButton(android.R.string.ok, onClickListener)
                                .setNegativeButton(android.R.string.cancel, onClickListener)
                                .setOnCancelListener(onCancelListener)
                                .create()
                                .show();
                    } else {
                        // The permission can be asked for directly
                        ActivityCompat.requestPermissions(Html60431.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                    }
                }
            } else {
                // Geolocation is not allowed.
                callback.invoke(origin, false, false);
            }

        }
    }

    /**
     * WebViewClient that handles page loading and link navigation.
     */
    private final class HtmlWebViewClient extends WebViewClient {

        // The URL loaded last, loaded again for about:blank.
        String lastUrl = "";

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // Clears the flag read by onCreateOptionsMenu, hides the spinner and flushes cookies
            // to storage once the page is done.
            loading = false;
            if (refreshMenuItem != null) {
                MenuItemCompat.setActionView(refreshMenuItem, (View) null);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Marks loading for a menu built later, and shows the spinner now if the menu already
            // exists.
            loading = true;
            showRefreshProgress();
        }

        /**
         * Load errors are ignored; no message is shown to the user.
         */
        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        /**
         * Adds nothing over the default, which returns null so the WebView fetches the resource
         * itself.
         */
        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView webView, String urlNewString) {
            return super.shouldInterceptRequest(webView, urlNewString);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean handled = false;
            if (url != null && !url.equals("")) {
                Uri uri = Uri.parse(url);
                String scheme = null;
                if (uri != null) {
                    scheme = uri.getScheme();
                }
                // Try an outside app first, if there is one.
                if (ExternalLinkHelper.isExternalUrl(url) && ExternalLinkHelper.tryOpenExternal(Html60431.this, url)) {
                    return true;
                }
                if (scheme != null) {
                    Intent intent;
                    // tel: opens the dialer without placing a call; if no dialer exists a toast is
                    // shown and the link is still consumed, so the WebView never loads it.
                    if (scheme.equals("tel")) {
                        try {
                            intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                            startActivity(intent);
                            lastUrl = url;
                            return true;
                        } catch (Exception e) {
                            int toastTextResourceId = R.string.dialer_not_available;
                            Toast.makeText(getApplicationContext(), toastTextResourceId, Toast.LENGTH_SHORT).show();
                            return true;
                        }
                    } else {
                        // mailto, geo and market links go to a viewing app; if none is installed,
                        // the WebView tries to load the URL itself.
                        if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market")) {
                            try {
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(intent);
                                lastUrl = url;
                                return true;
                            } catch (Exception e) {
                                view.loadUrl(url);
                                lastUrl = url;
                                return true;
                            }
                        } else if (scheme.equals("vnd.youtube")) {
                            // vnd.youtube links follow the same rule: a video app if one is
                            // present, else the WebView.
                            try {
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(intent);
                                lastUrl = url;
                                return true;
                            } catch (Exception e) {
                                view.loadUrl(url);
                                lastUrl = url;
                                return true;
                            }
                        }
                    }
                }
            }

            // Reached for http and any other scheme not handled above, and for URLs without a
            // scheme.
            if (externalLinks) {
                try {
                    // Check whether the URL is for local asset content.
                    if (!URLUtil.isAssetUrl(url)) {
                        // Not asset content: open it in an outside app
                        try {
                            // Non-asset URLs go to an outside app; if no app can open one, the
                            // page loads in the WebView instead.
                            ExternalLinkHelper.openExternalUrl(view.getContext(), url);
                            lastUrl = url;
                            handled = true;
                        } catch (final ActivityNotFoundException e) {
                            view.loadUrl(url);
                            lastUrl = url;
                            handled = true;
                        }
                    } else {
                        // Asset content: load it in the WebView.
                        view.loadUrl(url);
                        lastUrl = url;
                        handled = true;
                    }
                } catch (Exception ex) {
                    // An outside URL failed: load it as usual.
                    view.loadUrl(url);
                    lastUrl = url;
                    handled = true;
                }
            } else {
                // an ordinary link: make sure we handle it
                if (!url.equals("file:///android_asset/webkit/")) {
                    // about:blank is replaced by the last remembered URL, e.g. after loading
                    // a.html a blank navigation reloads a.html; before any load lastUrl is empty,
                    // and about:blank itself is never stored.
                    if (!url.equals("about:blank")) {
                        view.loadUrl(url);
                        lastUrl = url; // remember the URL just loaded
                    } else {
                        view.loadUrl(lastUrl);
                    }
                    handled = true;
                }
            }

            // True tells the WebView the navigation was handled here, often by calling loadUrl
            // directly, so it does not load the URL a second time.
            return handled;
        }

    }
}
