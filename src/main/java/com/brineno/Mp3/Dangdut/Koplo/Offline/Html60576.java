/*
 * Shows HTML in a WebView, either a page under the app's asset folder named by an intent extra, or
 * the URL from a string resource, with history restored after the activity is recreated.
 * PageWebViewClient decides for each link whether to load it in the view or hand it to another app
 * through intents or ExternalLinkHelper. It also swaps the refresh menu item for a spinner through
 * the shared pageLoading flag and refreshItem. ChromeWebClient answers page location requests,
 * parking the callback and origin in fields until onRequestPermissionsResult settles them.
 * Lifecycle methods pause, resume, save and destroy the WebView and start or stop cookie syncing.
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
import android.support.v4.view.MenuItemCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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

public class Html60576 extends AndromoActivity {
    WebView webView;
    MenuItem refreshItem;
    /**
     * -1 means no theme has been chosen yet, so onCreate resolves one through ThemeHelper.
     */
    int themeId = -1;
    private int pendingIndex = -1;
    /**
     * When true, links that are not asset URLs are passed to ExternalLinkHelper.openExternalUrl
     * instead of being loaded in the WebView.
     */
    private boolean openExternally = false;
    /**
     * Kept by PageWebViewClient so that a menu built while a page is already loading can show the
     * spinner at once.
     */
    private boolean pageLoading = false;
    /**
     * Controls both the geolocation WebSettings flag in onCreate and how ChromeWebClient answers
     * location prompts; with false, every prompt is denied.
     */
    private boolean locationEnabled = false;
    private boolean zoomEnabled = true;

    /**
     * Set together with geoOrigin only while a runtime permission request is pending;
     * onRequestPermissionsResult invokes it and clears both.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    //region Class PageWebViewClient (extended from webviewclient)
    private final class PageWebViewClient extends WebViewClient {
        /**
         * Last URL this client loaded or handed to another app; an about:blank navigation reloads
         * it instead.
         */
        String lastUrl = "";

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Html60576.this.pageLoading = false;
            if (Html60576.this.refreshItem != null) {
                // Passing null removes the spinner view and restores the normal refresh icon that
                // showProgress replaced.
                MenuItemCompat.setActionView(Html60576.this.refreshItem, null);
            }
            // Flushes cookies from the finished load; CookieSyncManager.getInstance only works
            // because onCreate called createInstance first.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onPageStarted(WebView view, String url,
                                  Bitmap favicon) {
            Html60576.this.pageLoading = true;
            // Does nothing to the menu if onCreateOptionsMenu has not yet set refreshItem; that
            // method then checks pageLoading itself.
            Html60576.this.showProgress();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Checks run in order: external links, then tel, then mailto/geo/market, then vnd.youtube, then
         * everything else. Each handled path loads the URL itself and returns true, so the WebView
         * does not also follow the link. Only the asset webkit URL in internal mode returns false.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            String scheme = null;
            if (url != null && !url.equals("")) {
                Uri uri = Uri.parse(url);
                if (uri != null) {
                    scheme = uri.getScheme();
                }

                // Both calls must succeed for the link to be taken here; otherwise the scheme
                // checks below still run.
                if (ExternalLinkHelper.isExternalUrl(url) && ExternalLinkHelper.tryOpenExternal(Html60576.this, url)) {
                    return true;
                }

                if (scheme != null) {
                    if (scheme.equals("tel")) {
                        try {
                            // ACTION_DIAL opens the dialer with the number filled in and needs no
                            // call permission.
                            Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                            Html60576.this.startActivity(dial);
                            lastUrl = url;
                            return true;
                        } catch (Exception err) {
                            Toast.makeText(Html60576.this.getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
                            // Returns true even on failure so the WebView does not try to load the
                            // tel: URL as a page.
                            return true;
                        }
                    } else {
                        if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market")) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                Html60576.this.startActivity(intent);
                                lastUrl = url;
                                return true;
                            } catch (Exception err) {
                                // With no app to take the link, it is loaded in the WebView
                                // instead, and true stops a second load.
                                view.loadUrl(url);
                                lastUrl = url;
                                return true;
                            }
                        } else if (scheme.equals("vnd.youtube")) {
                            try {
                                Intent youtube = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                Html60576.this.startActivity(youtube);
                                lastUrl = url;
                                return true;
                            } catch (Exception err) {
                                view.loadUrl(url);
                                lastUrl = url;
                                return true;
                            }
                        }
                    }
                }
            }

            // Reached for null or empty URLs and for schemes the checks above did not handle.
            boolean handled = false;
            if (!Html60576.this.openExternally) {
                // This exact URL leaves handled false, so the WebView loads it itself.
                if (!url.equals("file:///android_asset/webkit/")) {
                    if (url.equals("about:blank")) {
                        // about:blank is swapped for the last URL, and lastUrl is left as it was.
                        view.loadUrl(lastUrl);
                    } else {
                        view.loadUrl(url);
                        lastUrl = url;
                    }
                    handled = true;
                }
            } else {
                try {
                    // Asset URLs always stay in the WebView; only other URLs go to another app.
                    if (!URLUtil.isAssetUrl(url)) {
                        try {
                            ExternalLinkHelper.openExternalUrl(view.getContext(), url);
                            lastUrl = url;
                            handled = true;
                        } catch (ActivityNotFoundException missingApp) {
                            view.loadUrl(url);
                            lastUrl = url;
                            handled = true;
                        }
                    } else {
                        view.loadUrl(url);
                        lastUrl = url;
                        handled = true;
                    }
                } catch (Exception err) {
                    view.loadUrl(url);
                    lastUrl = url;
                    handled = true;
                }
            }
            return handled;
        }
    }
    //endregion

    private final class ChromeWebClient extends WebChromeClient {
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                                            long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the size the page asked for, e.g. an estimated 5 MB gets a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (Html60576.this.locationEnabled) {
                // The location permission is already held, so the page is allowed at once in the
                // else branch.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html60576.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    Html60576.this.geoCallback = callback;
                    Html60576.this.geoOrigin = origin;

                    // When the system advises a rationale, a dialog explains the request before
                    // the runtime prompt appears.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html60576.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        String question = Html60576.this.getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener callbackListener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Denies the page; the last argument false means WebView
                                        // does not remember the answer for this origin.
                                        Html60576.this.geoCallback.invoke(Html60576.this.geoOrigin, false, false);
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request code 1 is the one onRequestPermissionsResult
                                        // matches to finish this prompt.
                                        ActivityCompat.requestPermissions(Html60576.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Html60576.this.geoCallback.invoke(Html60576.this.geoOrigin, false, false);
                            }
                        };
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html60576.this).setMessage(question).setPositiveButton(android.R.string.ok, callbackListener).setNegativeButton(android.R.string.cancel, callbackListener).setOnCancelListener(cancelListener);

                        final android.support.v7.app.AlertDialog alertDialog = builder.create();
                        alertDialog.show();

                    } else {
                        ActivityCompat.requestPermissions(Html60576.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                    }
                } else {
                    // Allows without retaining the choice, so the page will prompt again on a
                    // later request.
                    callback.invoke(origin, true, false);
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    private void invokeWebViewMethod(String methodName) {
        if (this.webView != null) {
            // Looked up by reflection so the call is skipped where the method is missing
            try {
                // getMethod finds only public methods with no parameters; errors thrown inside the
                // method are also swallowed through InvocationTargetException.
                Method m = WebView.class.getMethod(methodName);
                m.invoke(this.webView);
            } catch (NoSuchMethodException ignored) {
            } catch (IllegalAccessException ignored) {
            } catch (InvocationTargetException ignored) {
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean returnVal = false;
        // Back steps through the WebView history first, and only closes the activity once there is
        // none.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            returnVal = true;
        } else {
            returnVal = super.onKeyDown(keyCode, event);
        }
        return returnVal;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A theme set before onCreate runs is kept.
        if (this.themeId == -1) {
            this.themeId = ThemeHelper.resolveThemeId(this);
        }

        this.setToolbarTitle(R.string.Html60576_activity_title);

        // Must come before any CookieSyncManager.getInstance call in onPageFinished, onResume or
        // onPause.
        CookieSyncManager.createInstance(this);

        this.webView = (WebView) findViewById(R.id.webView1);

        this.webView.setWebChromeClient(new ChromeWebClient());

        // Geolocation in WebSettings is turned on only when location is enabled, matching the
        // prompt handling in ChromeWebClient.
        if (this.locationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new PageWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);

        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Databases are stored under the app's private data folder, built from the package name.
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // API 8 (FROYO) and later, where setPluginState exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        // Pinch zoom follows zoomEnabled, while the on-screen zoom buttons stay hidden.
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);

        // A download is offered to an app that handles its MIME type. If there is none, the URL
        // goes to ExternalLinkHelper.openExternalUrl.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Html60576.this.startActivity(i);
                } catch (ActivityNotFoundException err) {
                    ExternalLinkHelper.openExternalUrl(webView.getContext(), url);
                }
            }
        });

        String internalPage = "";
        Intent intent = this.getIntent();
        if (intent != null) {
            internalPage = intent.getStringExtra("com.brineno.Mp3.Dangdut.Koplo.Offline.NAVIGATION_PAGE");
        }
        // A null, empty or rejected page falls back to the saved history or, on a fresh start, to
        // the URL from the string resource.
        if (internalPage == null || internalPage.equals("") || !isAssetPagePath(internalPage)) {
            if (savedInstanceState != null) {
                this.webView.restoreState(savedInstanceState);
            } else {
                this.webView.loadUrl(getString(R.string.Html60576_webview_content));
            }
        } else {
            this.webView.loadUrl("file:///android_asset/Html60576" + internalPage);
        }

        AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.NONE);
    }

    private static boolean isAssetPagePath(String page) {
        // Percent escapes are decoded and backslashes turned into slashes before splitting, so
        // "%2E%2E/x" and "..\x" both yield a ".." segment and are rejected, while "/a/b.html"
        // passes.
        String decoded = Uri.decode(page).replace('\\', '/');
        for (String segment : decoded.split("/")) {
            if (segment.equals("..")) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean returnValue;
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Stored for showProgress and onPageFinished, which do nothing while it is null.
        this.refreshItem = menu.findItem(R.id.refresh);

        // Covers a load that started before the menu existed, when onPageStarted could not show
        // the spinner.
        if (this.pageLoading == true) {
            this.showProgress();
        }
        returnValue = super.onCreateOptionsMenu(menu);

        return returnValue;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    private static ParentChecker parentChecker = new ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before the superclass teardown runs.
        this.webView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = true;

        switch (item.getItemId()) {
            case R.id.refresh:
                if (this.webView != null) {
                    // Reloads the current page, which triggers onPageStarted and so the spinner.
                    this.webView.reload();
                }
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
        }

        return returnValue;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Called by name through invokeWebViewMethod, so a WebView without a public onPause is
        // skipped.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
        switch (requestCode) {
            // If no location prompt is pending, this case falls through to the superclass handler.
            case 1: {
                if (this.geoCallback != null && this.geoOrigin != null) {
                    // An empty result array, such as one from an interrupted request, counts as a
                    // denial.
                    boolean allow = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);

                    this.geoCallback.invoke(this.geoOrigin, allow, false);
                    // Cleared so that a later result with code 1 does not reuse an answered
                    // callback.
                    this.geoCallback = null;
                    this.geoOrigin = null;
                    break;
                }
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView history, which onCreate restores when no valid navigation page is
        // given.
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

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.webview_main);
    }

    /**
     * Replaces the refresh icon with an indeterminate progress view until onPageFinished removes
     * it.
     */
    protected final void showProgress() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.actionbar_indeterminate_progress);
        }
    }
}
