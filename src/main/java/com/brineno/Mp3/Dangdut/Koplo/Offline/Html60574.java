package com.brineno.Mp3.Dangdut.Koplo.Offline;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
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

    WebView webView;
    MenuItem refreshItem;
    int themeId = -1;
    private int pendingIndex = -1;
    private boolean openLinksExternally = false;
    private boolean pageLoading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    private static AndromoActivity.ParentChecker parentChecker;

    private final class HtmlChromeClient extends WebChromeClient
    {

        public final void onExceededDatabaseQuota(String s, String s1, long l, long l1, long l2, WebStorage.QuotaUpdater quotaupdater)
        {
            // The second long argument is the estimated database size, so the quota is set to
            // twice that estimate. For example, a 5 MB estimate grants 10 MB.
            quotaupdater.updateQuota(l1 * 2L);
        }

        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
        {
            if(geolocationEnabled)
            {
                if(android.support.v4.content.ContextCompat.checkSelfPermission(Html60574.this, "android.permission.ACCESS_FINE_LOCATION") != 0)
                {
                    // The callback and origin are kept so a later permission result or the
                    // rationale dialog can answer this same page prompt.
                    geoCallback = callback;
                    geoOrigin = origin;
                    if(ActivityCompat.shouldShowRequestPermissionRationale(Html60574.this, "android.permission.ACCESS_FINE_LOCATION"))
                    {
                        String s = getString(com.brineno.Mp3.Dangdut.Koplo.Offline.R.string.location_permission_request);
                        DialogInterface.OnClickListener onclicklistener = new LocationRationaleClickListener();
                        DialogInterface.OnCancelListener oncancellistener = new LocationRationaleCancelListener();
                        (new android.support.v7.app.AlertDialog.Builder(Html60574.this)).setMessage(s).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
                    } else
                    {
                        // Request code 1 must match the case in onRequestPermissionsResult, which
                        // answers the stored callback.
                        ActivityCompat.requestPermissions(Html60574.this, new String[] {
                            "android.permission.ACCESS_FINE_LOCATION"
                        }, 1);
                    }
                } else
                {
                    // Passing false for retain means WebView does not remember the grant and will
                    // ask again on the next request.
                    callback.invoke(origin, true, false);
                }
            } else
            {
                // geolocationEnabled starts false and nothing in this class sets it, so with that
                // default every page prompt is denied here.
                callback.invoke(origin, false, false);
            }
        }

        private HtmlChromeClient()
        {
        }

    }


    private GeolocationPermissions.Callback geoCallback;
    private String geoOrigin;

    public Html60574()
    {
        geoCallback = null;
        geoOrigin = null;
    }

    // Calls a no-argument WebView method by name, ignoring any failure.
    private void invokeWebViewMethod(String s)
    {
        if(webView != null)
            try
            {
                // Reflection calls WebView.onPause or onResume by name, and any lookup or
                // invocation failure is silently ignored.
                WebView.class.getMethod(s, new Class[0]).invoke(webView, new Object[0]);
                return;
            }
            catch(NoSuchMethodException nosuchmethodexception) { }
            catch(IllegalAccessException illegalaccessexception) { }
            catch(InvocationTargetException invocationtargetexception) { }
    }

    protected final void showRefreshProgress()
    {
        if(refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, com.brineno.Mp3.Dangdut.Koplo.Offline.R.layout.actionbar_indeterminate_progress);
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
        return getResources().getStringArray(com.brineno.Mp3.Dangdut.Koplo.Offline.R.array.activity_000_classes);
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
        // The theme is looked up only while themeId still holds its -1 default.
        if(themeId == -1)
            themeId = ThemeHelper.resolveThemeId(this);
        setToolbarTitle(com.brineno.Mp3.Dangdut.Koplo.Offline.R.string.Html60574_activity_title);

        // The sync manager must exist before onResume and onPause call getInstance.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(com.brineno.Mp3.Dangdut.Koplo.Offline.R.id.webView1);

        webView.setWebChromeClient(new HtmlChromeClient());

        if(geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new HtmlWebViewClient());

        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name, for example "/data/data/" + package +
        // "/databases/".
        webView.getSettings().setDatabasePath((new StringBuilder()).append("/data/data/").append(getPackageName()).append("/databases/").toString());

        webView.getSettings().setDomStorageEnabled(true);

        // PluginState is applied only on API 8 and above.
        if(Build.VERSION.SDK_INT > 7)
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        // On-screen zoom buttons are always hidden. Pinch zoom follows zoomEnabled.
        webView.getSettings().setDisplayZoomControls(false);

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        webView.setDownloadListener(new DownloadListener() {

            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
            {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimetype);
                try
                {
                    startActivity(intent);
                }
                catch(ActivityNotFoundException e)
                {
                    // When no app handles the URL with this MIME type, the download falls back to
                    // the external link helper.
                    ExternalLinkHelper.openExternalUrl(webView.getContext(), url);
                }
            }

        });

        String s = "";
        Intent intent = getIntent();
        if(intent != null)
            s = intent.getStringExtra("com.brineno.Mp3.Dangdut.Koplo.Offline.NAVIGATION_PAGE");
        if(s != null && !s.equals(""))
        {
            String s1 = (new StringBuilder("file:///android_asset/Html60574")).append(s).toString();
            webView.loadUrl(s1);
        } else
        if(savedInstanceState != null)
        {
            // A navigation extra takes precedence over saved state. Saved state is restored only
            // when no page was requested.
            webView.restoreState(savedInstanceState);
        } else
        {
            webView.loadUrl(getString(com.brineno.Mp3.Dangdut.Koplo.Offline.R.string.Html60574_webview_content));
        }
        AdLoader.loadAd(this, (LinearLayout)findViewById(com.brineno.Mp3.Dangdut.Koplo.Offline.R.id.contentAdLayout), AdConfig.AdPlacement.NONE);
    }

    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(com.brineno.Mp3.Dangdut.Koplo.Offline.R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(com.brineno.Mp3.Dangdut.Koplo.Offline.R.id.refresh);
        // The menu can be created after a page has already started loading, so the progress
        // indicator is restored here.
        if(pageLoading)
            showRefreshProgress();
        return super.onCreateOptionsMenu(menu);
    }

    protected void onDestroy()
    {
        webView.destroy();
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean handled;
        // Key code 4 is KEYCODE_BACK. Back steps through WebView history before leaving the
        // activity.
        if(keyCode == 4 && webView.canGoBack())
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
        boolean flag;
        switch(item.getItemId())
        {
        case com.brineno.Mp3.Dangdut.Koplo.Offline.R.id.refresh:
            if(webView != null)
                webView.reload();
            flag = true;
            break;

        default:
            flag = super.onOptionsItemSelected(item);
            break;
        }
        return flag;
    }

    protected void onPause()
    {
        super.onPause();
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[])
    {
        switch(requestCode)
        {
        case 1:
            if(geoCallback != null && geoOrigin != null)
            {
                boolean flag;
                // An empty result array means the request was interrupted, and it is treated as a
                // denial. A value of 0 is PERMISSION_GRANTED.
                if(grantResults.length > 0 && grantResults[0] == 0)
                    flag = true;
                else
                    flag = false;
                geoCallback.invoke(geoOrigin, flag, false);
                // Clearing the pending prompt ensures a repeated or late result with code 1 cannot
                // invoke the same callback twice.
                geoCallback = null;
                geoOrigin = null;
                // The break sits inside the if. When no prompt is pending, case 1 falls through to
                // the superclass handler.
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
        setContentView(com.brineno.Mp3.Dangdut.Koplo.Offline.R.layout.webview_main);
    }

    static 
    {
        parentChecker = new AndromoActivity.ParentChecker();
    }

    private final class HtmlWebViewClient extends WebViewClient
    {

        public final void onLoadResource(WebView view, String url)
        {
        }

        public final void onPageFinished(WebView view, String url)
        {
            pageLoading = false;
            if(refreshItem != null)
                MenuItemCompat.setActionView(refreshItem, (View) null);
            // Cookies are flushed after every finished page so they persist between sessions.
            CookieSyncManager.getInstance().sync();
        }

        public final void onPageStarted(WebView view, String url, Bitmap bitmap)
        {
            pageLoading = true;
            showRefreshProgress();
        }

        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
        }

        public final WebResourceResponse shouldInterceptRequest(WebView view, String s)
        {
            return super.shouldInterceptRequest(view, s);
        }

        String lastUrl;

        public final boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            if(url != null && !url.equals(""))
            {
                Uri uri = Uri.parse(url);
                String s = null;
                if(uri != null)
                    s = uri.getScheme();
                // If the helper declines an external URL, the scheme checks below still run.
                if(ExternalLinkHelper.isExternalUrl(url) && ExternalLinkHelper.tryOpenExternal(Html60574.this, url))
                {
                    return true;
                }
                if(s != null && s.equals("tel"))
                {
                    try
                    {
                        Intent intent = new Intent("android.intent.action.DIAL", Uri.parse(url));
                        startActivity(intent);
                        lastUrl = url;
                        return true;
                    }
                    catch(Exception e)
                    {
                        // The method still returns true after the toast, so WebView never tries to
                        // load a tel: URL itself.
                        Toast.makeText(getApplicationContext(), com.brineno.Mp3.Dangdut.Koplo.Offline.R.string.dialer_not_available, 0).show();
                    }
                    return true;
                }
                if(s != null && (s.equals("mailto") || s.equals("geo") || s.equals("market")))
                {
                    try
                    {
                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                        startActivity(intent);
                        lastUrl = url;
                        return true;
                    }
                    catch(Exception e)
                    {
                        // When no app accepts the intent, the URL is handed to WebView instead,
                        // and the link still counts as handled.
                        view.loadUrl(url);
                    }
                    lastUrl = url;
                    return true;
                }
                if(s != null && s.equals("vnd.youtube"))
                {
                    try
                    {
                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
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
            boolean flag;
            if(openLinksExternally)
            {
                try
                {
                    // Asset URLs always stay inside the WebView, even when links are set to open
                    // externally.
                    if(!URLUtil.isAssetUrl(url))
                    {
                        try
                        {
                            ExternalLinkHelper.openExternalUrl(view.getContext(), url);
                            lastUrl = url;
                            flag = true;
                        }
                        catch(ActivityNotFoundException e)
                        {
                            view.loadUrl(url);
                            lastUrl = url;
                            flag = true;
                        }
                    } else
                    {
                        view.loadUrl(url);
                        lastUrl = url;
                        flag = true;
                    }
                }
                catch(Exception e)
                {
                    view.loadUrl(url);
                    lastUrl = url;
                    flag = true;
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
                flag = true;
            } else
            {
                flag = false;
            }
            return flag;
        }

        private HtmlWebViewClient()
        {
            lastUrl = "";
        }

    }


    private class LocationRationaleClickListener
        implements DialogInterface.OnClickListener
    {

        public final void onClick(DialogInterface dialoginterface, int which)
        {
            switch(which)
            {
            // -2 is BUTTON_NEGATIVE and denies the prompt at once. -1 is BUTTON_POSITIVE and goes
            // on to the system permission request.
            case -2:
                geoCallback.invoke(geoOrigin, false, false);
                break;

            case -1:
                ActivityCompat.requestPermissions(Html60574.this, new String[] {
                    "android.permission.ACCESS_FINE_LOCATION"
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

        public final void onCancel(DialogInterface dialoginterface)
        {
            geoCallback.invoke(geoOrigin, false, false);
        }

        LocationRationaleCancelListener()
        {
        }
    }

}
