/*
 * Shows bundled HTML asset pages or a configured start URL in a WebView, with JavaScript, DOM
 * storage, databases and zoom set up in onCreate. A chrome client grows database quotas and
 * answers page geolocation prompts; while a runtime location permission is asked, it parks the
 * callback and origin in fields, and the rationale dialog listeners or onRequestPermissionsResult
 * later answer with them. A web view client keeps the refresh item's progress spinner in step with
 * page loads, sends tel, mailto, geo, market and YouTube links to other apps, and loads other
 * links in place. Lifecycle methods pause, resume, save and destroy the WebView and start and stop
 * cookie syncing.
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

public class Html60574 extends AndromoActivity
{

    /**
     * Assigned in onCreate from the layout; most methods dereference it without a null check, so
     * they rely on onCreate having run first.
     */
    WebView webView;
    /**
     * Stays null until onCreateOptionsMenu builds the menu, which is why the page-load callbacks
     * check it before changing its action view.
     */
    MenuItem refreshItem;
    /**
     * -1 marks the theme as unresolved; onCreate resolves it only in that case.
     */
    int themeId = -1;
    private int pendingIndex = -1;
    /**
     * When true, shouldOverrideUrlLoading hands non-asset links to other apps; nothing shown here
     * sets it to true.
     */
    private boolean openLinksExternally = false;
    /**
     * True between onPageStarted and onPageFinished, so a menu built in the middle of a load still
     * shows the spinner.
     */
    private boolean pageLoading = false;
    /**
     * Gates both the WebView geolocation setting and the prompt handler, which denies every origin
     * while this stays false.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives four zoom and viewport settings together in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Created once in the static block and shared by all instances; isParentReachable depends on
     * it.
     */
    private static AndromoActivity.ParentChecker parentChecker;

    private final class HtmlChromeClient extends WebChromeClient
    {

        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // The quota is set to twice the estimated database size. For example, a 5 MB estimate
            // grants 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2L);
        }

        /**
         * Three outcomes: geolocation off denies at once, an already granted permission allows at
         * once, and otherwise the answer is deferred to a permission request, preceded by a
         * rationale dialog when Android says one should be shown. The last argument false tells
         * the WebView not to retain the answer.
         */
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
        {
            if(geolocationEnabled)
            {
                if(android.support.v4.content.ContextCompat.checkSelfPermission(Html60574.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                {
                    // Kept so the dialog listeners or onRequestPermissionsResult can answer later;
                    // a second prompt arriving before the first is answered replaces both values.
                    geoCallback = callback;
                    geoOrigin = origin;
                    if(ActivityCompat.shouldShowRequestPermissionRationale(Html60574.this, Manifest.permission.ACCESS_FINE_LOCATION))
                    {
                        String rationale = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener clickListener = new LocationRationaleClickListener();
                        DialogInterface.OnCancelListener cancelListener = new LocationRationaleCancelListener();
                        (new android.support.v7.app.AlertDialog.Builder(Html60574.this)).setMessage(rationale).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
                    } else
                    {
                        // Request code 1 must match the case handled in
                        // onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(Html60574.this, new String[] {
                            Manifest.permission.ACCESS_FINE_LOCATION
                        }, 1);
                    }
                } else
                {
                    callback.invoke(origin, true, false);
                }
            } else
            {
                callback.invoke(origin, false, false);
            }
        }

        private HtmlChromeClient()
        {
        }

    }


    /**
     * Non-null only while a location answer is pending; onRequestPermissionsResult clears it,
     * together with geoOrigin, after answering.
     */
    private GeolocationPermissions.Callback geoCallback;
    private String geoOrigin;

    public Html60574()
    {
        geoCallback = null;
        geoOrigin = null;
    }

    // Calls a no-argument WebView method by name, ignoring any failure.
    private void invokeWebViewMethod(String methodName)
    {
        if(webView != null)
            try
            {
                // getMethod finds only a public method taking no parameters; when the running
                // WebView lacks it, the NoSuchMethodException below swallows the failure and the
                // call does nothing.
                WebView.class.getMethod(methodName).invoke(webView);
                return;
            }
            catch(NoSuchMethodException e) { }
            catch(IllegalAccessException e) { }
            catch(InvocationTargetException e) { }
    }

    /**
     * Swaps the refresh icon for an indeterminate progress layout; onPageFinished restores it by
     * setting a null action view.
     */
    protected final void showRefreshProgress()
    {
        if(refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
    }

    protected String getActivityTypeForAnalytics()
    {
        return "HTML Archive";
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity()
    {
        return false;
    }

    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    public void onBackPressed()
    {
        super.onBackPressed();
    }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if(themeId == -1)
            themeId = ThemeHelper.resolveThemeId(this);
        setToolbarTitle(R.string.Html60574_activity_title);

        // Creates the CookieSyncManager instance that onResume, onPause and onPageFinished later
        // fetch with getInstance.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);

        webView.setWebChromeClient(new HtmlChromeClient());

        // Matches the flag checked by the chrome client, so the setting and the prompt handling
        // agree.
        if(geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new HtmlWebViewClient());

        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name, giving /data/data/ followed by the package name
        // and /databases/.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

        webView.getSettings().setDomStorageEnabled(true);

        // The plugin state is set only on Froyo and later.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        // The on-screen zoom buttons are always hidden; pinch zoom and the overview layout follow
        // zoomEnabled.
        webView.getSettings().setDisplayZoomControls(false);

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // A download is offered to another app as ACTION_VIEW with its URL and MIME type; if no
        // app handles that type, the URL is passed to ExternalLinkHelper.openExternalUrl instead.
        webView.setDownloadListener(new DownloadListener() {

            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try
                {
                    startActivity(intent);
                }
                catch(ActivityNotFoundException e)
                {
                    ExternalLinkHelper.openExternalUrl(webView.getContext(), url);
                }
            }

        });

        String page = "";
        Intent intent = getIntent();
        if(intent != null)
            page = intent.getStringExtra("com.brineno.Mp3.Dangdut.Koplo.Offline.NAVIGATION_PAGE");
        // getStringExtra returns null when the extra is absent, hence the null check before the
        // empty-string test.
        if(page != null && !page.equals(""))
        {
            String assetUrl = "file:///android_asset/Html60574" + page;
            webView.loadUrl(assetUrl);
        } else
        if(savedInstanceState != null)
        {
            // Saved state is restored only when no navigation extra is present, so an extra wins
            // even when the activity is recreated.
            webView.restoreState(savedInstanceState);
        } else
        {
            webView.loadUrl(getString(R.string.Html60574_webview_content));
        }
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.NONE);
    }

    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Captured each time the menu is inflated, so the page-load callbacks always act on the
        // current item.
        refreshItem = menu.findItem(R.id.refresh);
        // Covers a page that started loading before the menu existed, so its spinner appears once
        // the menu is built.
        if(pageLoading)
            showRefreshProgress();
        return super.onCreateOptionsMenu(menu);
    }

    protected void onDestroy()
    {
        // Destroyed before super.onDestroy; the WebView must not be used after this call.
        webView.destroy();
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean handled;
        // Back steps through WebView history before leaving the activity.
        if(keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack())
        {
            webView.goBack();
            handled = true;
        } else
        {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch(item.getItemId())
        {
        case R.id.refresh:
            // The item reports handled even when there is no WebView to reload.
            if(webView != null)
                webView.reload();
            handled = true;
            break;

        default:
            handled = super.onOptionsItemSelected(item);
            break;
        }
        return handled;
    }

    protected void onPause()
    {
        super.onPause();
        // Pausing the WebView and stopping cookie sync while in the background; onResume reverses
        // both steps in the same order.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[])
    {
        switch(requestCode)
        {
        // With a pending callback, the result answers it and breaks; without one, control falls
        // through to default and the superclass receives the result.
        case 1:
            if(geoCallback != null && geoOrigin != null)
            {
                // An empty result array means the request was interrupted, and it is treated as a
                // denial.
                boolean allow = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                geoCallback.invoke(geoOrigin, allow, false);
                // Clearing both fields means a later code 1 result with nothing pending falls
                // through to the superclass.
                geoCallback = null;
                geoOrigin = null;
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    protected void onResume()
    {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        // The WebView state is written to the bundle after the superclass state.
        webView.saveState(bundle);
    }

    protected void onStart()
    {
        super.onStart();
    }

    protected void onStop()
    {
        super.onStop();
    }

    protected void setContentView()
    {
        setContentView(R.layout.webview_main);
    }

    static 
    {
        parentChecker = new AndromoActivity.ParentChecker();
    }

    /**
     * Tracks page-load state for the refresh spinner and decides, per clicked URL, whether another
     * app or this WebView handles it.
     */
    private final class HtmlWebViewClient extends WebViewClient
    {

        public final void onLoadResource(WebView view, String url)
        {
        }

        public final void onPageFinished(WebView view, String url)
        {
            // The spinner is removed and cookies are flushed after every finished page.
            pageLoading = false;
            if(refreshItem != null)
                MenuItemCompat.setActionView(refreshItem, (View) null);
            CookieSyncManager.getInstance().sync();
        }

        public final void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            pageLoading = true;
            showRefreshProgress();
        }

        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
        }

        public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * The last URL loaded or handed off by shouldOverrideUrlLoading; an about:blank request
         * reloads it.
         */
        String lastUrl;

        /**
         * Checks run in order: the external-link helper, tel, mailto, geo and market, vnd.youtube,
         * then the general rule. Returning true means this method dealt with the URL; false lets
         * the WebView load it normally.
         */
        public final boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            if(url != null && !url.equals(""))
            {
                Uri uri = Uri.parse(url);
                String scheme = null;
                if(uri != null)
                    scheme = uri.getScheme();
                // The helper is consulted before the scheme checks, so it wins for any URL it
                // claims; if it claims the URL but fails to open it, the scheme checks still run.
                if(ExternalLinkHelper.isExternalUrl(url) && ExternalLinkHelper.tryOpenExternal(Html60574.this, url))
                {
                    return true;
                }
                // ACTION_DIAL only fills in the dialer, it places no call. True is returned even
                // on failure, so the WebView never tries to load a tel URL.
                if(scheme != null && scheme.equals("tel"))
                {
                    try
                    {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                        startActivity(intent);
                        lastUrl = url;
                        return true;
                    }
                    catch(Exception e)
                    {
                        Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
                // When no app handles these schemes, the WebView is asked to load the URL itself.
                if(scheme != null && (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market")))
                {
                    try
                    {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        lastUrl = url;
                        return true;
                    }
                    catch(Exception e)
                    {
                        view.loadUrl(url);
                    }
                    lastUrl = url;
                    return true;
                }
                // YouTube links follow the same rule: open in another app, else load in the
                // WebView.
                if(scheme != null && scheme.equals("vnd.youtube"))
                {
                    try
                    {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        lastUrl = url;
                        return true;
                    }
                    catch(Exception e)
                    {
                        view.loadUrl(url);
                    }
                    lastUrl = url;
                    return true;
                }
            }
            boolean handled;
            // Asset URLs stay in the WebView and other URLs go to another app; any failure falls
            // back to loading inside the WebView.
            if(openLinksExternally)
            {
                try
                {
                    if(!URLUtil.isAssetUrl(url))
                    {
                        try
                        {
                            ExternalLinkHelper.openExternalUrl(view.getContext(), url);
                            lastUrl = url;
                            handled = true;
                        }
                        catch(ActivityNotFoundException e)
                        {
                            view.loadUrl(url);
                            lastUrl = url;
                            handled = true;
                        }
                    } else
                    {
                        view.loadUrl(url);
                        lastUrl = url;
                        handled = true;
                    }
                }
                catch(Exception e)
                {
                    view.loadUrl(url);
                    lastUrl = url;
                    handled = true;
                }
            } else
            if(!url.equals("file:///android_asset/webkit/"))
            {
                if(!url.equals("about:blank"))
                {
                    view.loadUrl(url);
                    lastUrl = url;
                } else
                {
                    // Navigating to a blank page reloads the last followed link instead.
                    view.loadUrl(lastUrl);
                }
                handled = true;
            } else
            {
                handled = false;
            }
            return handled;
        }

        private HtmlWebViewClient()
        {
            // lastUrl starts empty until a link is followed.
            lastUrl = "";
        }

    }


    /**
     * Shared by both buttons of the rationale dialog; it answers through the pending geoCallback
     * and geoOrigin fields.
     */
    private class LocationRationaleClickListener
        implements DialogInterface.OnClickListener
    {

        public final void onClick(DialogInterface dialog, int which)
        {
            switch(which)
            {
            // BUTTON_NEGATIVE denies the prompt at once. BUTTON_POSITIVE goes on to the system
            // permission request.
            case DialogInterface.BUTTON_NEGATIVE:
                geoCallback.invoke(geoOrigin, false, false);
                break;

            case DialogInterface.BUTTON_POSITIVE:
                // Code 1 routes the result to the matching case in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(Html60574.this, new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION
                }, 1);
                break;

            default:
                break;
            }
        }

        LocationRationaleClickListener()
        {
        }
    }


    private class LocationRationaleCancelListener
        implements DialogInterface.OnCancelListener
    {

        /**
         * Dismissing the rationale dialog without a button, for example with back, denies the
         * origin just like the negative button.
         */
        public final void onCancel(DialogInterface dialog)
        {
            geoCallback.invoke(geoOrigin, false, false);
        }

        LocationRationaleCancelListener()
        {
        }
    }

}
