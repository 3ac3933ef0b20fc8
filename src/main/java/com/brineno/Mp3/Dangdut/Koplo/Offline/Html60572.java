/*
 * Shows bundled HTML pages in a WebView and routes every link, download and geolocation prompt the
 * pages raise. onCreate configures the WebView and picks the first page: a checked page path from
 * the launching intent, then saved state, then a default URL from resources. HtmlPageClient
 * decides per URL whether to hand it to another app or load it in place, and records the last
 * loaded URL in lastUrl. Its page start and finish callbacks share the pageLoading flag and
 * refreshItem with the options menu to show or hide a progress spinner. HtmlChromeClient parks a
 * geolocation callback in pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult
 * answers it under request code 1. Pause and resume are forwarded to the WebView by reflection,
 * along with cookie sync.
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

/**
 * 
 * Activity used to show an HTML archive from the assets folder.
 * 
 * 
 */
public class Html60572 extends AndromoActivity {

    public String[] getParentClassNamesArray() {
        // Reads the resource array again on every call; nothing is cached.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static final ParentChecker parentHelper = new ParentChecker();

    protected boolean isParentReachable() {
        // Delegates to the shared checker, passing this activity and the fixed key "material".
        return parentHelper.isReachable(this, "material");
    }

    /**
     * Decides for each navigation whether another app handles the URL or the WebView loads it, and
     * remembers what was loaded.
     */
    private class HtmlPageClient extends WebViewClient {
        String lastUrl = "";

        public boolean shouldOverrideUrlLoading(WebView wv, String url) {
            // A null or empty URL skips the scheme checks and goes straight to the openExternally
            // branch below.
            if ((url != null) && !url.equals("")) {
                Uri uri = Uri.parse(url);
                String scheme = null;
                if (uri != null) {
                    scheme = uri.getScheme();
                }
                // The helper gets the first chance; only if it reports the URL as external and
                // opened does navigation stop here, otherwise scheme checks continue.
                if (ExternalLinkHelper.isExternalUrl(url) && ExternalLinkHelper.tryOpenExternal(Html60572.this, url)) {
                    return true;
                }
                if (scheme != null) {
                    // tel links are always consumed; when no dialer can start, a toast is shown
                    // and lastUrl keeps its previous value.
                    if (scheme.equals("tel")) {
                        try {
                            Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                            startActivity(dialIntent);
                            lastUrl = url;
                            return true;
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), R.string.dialer_not_available,
                                                   Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    }
                    // These schemes go to a view intent; if starting it throws, the URL is loaded
                    // in the WebView instead, and both paths return true.
                    if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                            lastUrl = url;
                            return true;
                        } catch (Exception e) {
                            wv.loadUrl(url);
                            lastUrl = url;
                            return true;
                        }
                    } else

                    if (scheme.equals("vnd.youtube")) {
                        // Same pattern as above: try another app first, fall back to loading in
                        // place.
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                            lastUrl = url;
                            return true;
                        } catch (Exception e) {
                            wv.loadUrl(url);
                            lastUrl = url;
                            return true;
                        }
                    }
                }
            }
            // Stays false only for the exact webkit asset URL in the in-place branch, which leaves
            // that load to the WebView itself.
            boolean handled = false;
            if (openExternally) {
                // Any exception other than ActivityNotFoundException thrown while handing off
                // still falls back to loading in place.
                try {
                    // Asset pages stay inside the webview; other links are opened externally.
                    if (!URLUtil.isAssetUrl(url)) {
                        try {
                            ExternalLinkHelper.openExternalUrl(wv.getContext(), url);
                            lastUrl = url;
                            handled = true;
                        } catch (ActivityNotFoundException e) {
                            wv.loadUrl(url);
                            lastUrl = url;
                            handled = true;
                        }
                    } else {
                        wv.loadUrl(url);
                        lastUrl = url;
                        handled = true;
                    }
                } catch (Exception e) {
                    wv.loadUrl(url);
                    lastUrl = url;
                    handled = true;
                }
            } else {
                // Exact string match; a URL with a different suffix takes the final else.
                if (url.equals("file:///android_asset/webkit/")) {
                    handled = false;
                } else if (url.equals("about:blank")) {
                    wv.loadUrl(lastUrl);
                    handled = true;
                } else {
                    // Every other URL is loaded explicitly and recorded, so the next about:blank
                    // returns to it.
                    wv.loadUrl(url);
                    lastUrl = url;
                    handled = true;
                }
            }
            return handled;
        }

        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Passes every request through unchanged.
            return super.shouldInterceptRequest(view, url);
        }

        public void onPageFinished(WebView view, String url) {
            // Clearing the flag stops a menu built afterwards from showing the spinner; the cookie
            // sync flushes cookies from this page.
            pageLoading = false;
            if (refreshItem != null) {
                MenuItemCompat.setActionView(refreshItem, (View) null);
            }
            CookieSyncManager.getInstance().sync();
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Set before the spinner so onCreateOptionsMenu, if it runs mid-load, can restore it.
            pageLoading = true;
            showRefreshProgress();
        }

        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

        }

        public void onLoadResource(WebView view, String url) {

        }
    }

    /**
     * Grows web database quotas and turns page geolocation prompts into runtime permission
     * requests.
     */
    private class HtmlChromeClient extends WebChromeClient {
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the page's estimate, so an estimated 5 MB gets a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // When geolocation is off, the else below denies at once; the last invoke argument
            // false means the answer is not remembered for the origin.
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Html60572.this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED) {
                    // Stored so onRequestPermissionsResult can answer later; a second prompt
                    // before that overwrites the first callback.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    // When the system says a rationale is due, the request is made only after the
                    // user confirms the dialog.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html60572.this,
                            Manifest.permission.ACCESS_FINE_LOCATION)) {
                        String msg = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request code 1 is the case onRequestPermissionsResult
                                        // checks for.
                                        ActivityCompat.requestPermissions(Html60572.this,
                                                new String[] {
                                                    Manifest.permission.ACCESS_FINE_LOCATION
                                                }, 1);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel denies the page but leaves the pending fields
                                        // set.
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                }
                            }
                        };

                        // Dismissing the dialog without a button, such as with back, also denies
                        // the page.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html60572.this);
                        builder.setMessage(msg).setPositiveButton(android.R.string.ok, dialogClickListener).setNegativeButton(android.R.string.cancel, dialogClickListener).setOnCancelListener(cancelListener).create().show();
                    } else {
                        // No rationale needed, so the system prompt is requested directly with the
                        // same code 1.
                        ActivityCompat.requestPermissions(Html60572.this,
                                new String[] {
                                    Manifest.permission.ACCESS_FINE_LOCATION
                                }, 1);
                    }
                } else {
                    // Permission already held, so the page is allowed without prompting.
                    callback.invoke(origin, true, false);
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    WebView webView;
    MenuItem refreshItem;
    /**
     * -1 marks an unresolved theme; onCreate resolves it once.
     */
    int themeId = -1;
    private int lastRequestCode = -1;
    /**
     * Selects which of the two branches at the end of shouldOverrideUrlLoading handles ordinary
     * links.
     */
    private boolean openExternally = false;
    private boolean pageLoading = false;
    private boolean geolocationEnabled = false;
    /**
     * Drives all four zoom and viewport settings in onCreate together.
     */
    private boolean zoomEnabled = true;
    /**
     * Set by HtmlChromeClient and cleared by onRequestPermissionsResult once answered.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (themeId == -1) {
            themeId = ThemeHelper.resolveThemeId(this);
        }
        setToolbarTitle(R.string.Html60572_activity_title);
        // Must run before the CookieSyncManager.getInstance calls in onPageFinished, onPause and
        // onResume, which throw IllegalStateException without it.
        CookieSyncManager.createInstance(this);
        webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new HtmlChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new HtmlPageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web databases are stored under the app's private databases folder, built from the
        // package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Plugin state is set only from SDK level 8 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // Pinch zoom follows zoomEnabled while the on-screen zoom buttons stay hidden.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads open in an app that accepts the URL and MIME type; if none exists, the helper
        // opens the URL instead.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                    String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    ExternalLinkHelper.openExternalUrl(webView.getContext(), url);
                }
            }
        });

        String page = "";
        Intent intent = getIntent();
        if (intent != null) {
            // getStringExtra can return null, which the check below treats like an empty value.
            page = intent.getStringExtra("com.brineno.Mp3.Dangdut.Koplo.Offline.NAVIGATION_PAGE");
        }
        if ((page != null) && !page.equals("") && isAssetPagePath(page)) {
            String url = "file:///android_asset/Html60572" + page;
            webView.loadUrl(url);
        } else {
            if (savedInstanceState != null) {
                // Saved history is restored only when no usable page was requested, so an explicit
                // page wins after recreation.
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Html60572_webview_content));
            }
        }
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.NONE);
    }

    /**
     * Accepts a page path only if, once appended to the asset base and parsed, no segment is "..".
     * "/sub/a.html" passes; "/../x.html" gives segments including ".." and fails; a null path
     * fails.
     */
    private static boolean isAssetPagePath(String page) {
        String path = Uri.parse("file:///android_asset/Html60572" + page).getPath();
        if (path == null) {
            return false;
        }
        // Splitting on both slash and backslash catches ".." written with either separator.
        for (String segment : path.split("[/\\\\]")) {
            if (segment.equals("..")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Calls a public no-argument WebView method by name; a missing method or a failing call is
     * ignored, and a null webView makes this a no-op.
     */
    private final void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean value;
        // Back first walks the WebView history; only with no page to return to does the activity
        // handle it.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            value = true;
        } else {
            value = super.onKeyDown(keyCode, event);
        }
        return value;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The WebView is paused after the superclass, and cookie syncing stops until onResume
        // starts it again.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes history into the same bundle that onCreate hands to restoreState.
        webView.saveState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    /**
     * Has no effect until onCreateOptionsMenu has captured the refresh item.
     */
    protected final void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Captured for the page client; a page that began loading before the menu existed gets its
        // spinner here.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            showRefreshProgress();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // Reloads the current page; the item counts as handled even without a WebView.
                    webView.reload();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before the superclass finishes tearing down the activity.
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((pendingGeoCallback != null) && (pendingGeoOrigin != null)) {
                    // An empty result array, as when the request is interrupted, counts as denied.
                    boolean granted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                    pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
                    // Clearing both fields keeps a later result with code 1 from answering the
                    // same callback twice.
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                    return;
                }
                // No pending geolocation request: falls through to the default handling.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
