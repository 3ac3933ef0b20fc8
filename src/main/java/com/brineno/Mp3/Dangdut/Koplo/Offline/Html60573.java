/*
 * Shows bundled HTML pages in a WebView, sends special link schemes and downloads to other apps,
 * and answers in-page geolocation prompts through Android runtime permissions. onCreate configures
 * the WebView, attaches the two inner clients and picks the start page: an intent extra appended
 * to the asset base path, then saved state, then a URL from a string resource. The WebView client
 * flips the pageLoading flag and swaps the refresh item's progress view, and onCreateOptionsMenu
 * rereads that flag because the menu can be built mid-load. A geolocation prompt that needs a
 * runtime permission parks its callback and origin in fields until onRequestPermissionsResult,
 * with request code 1, answers it. Pause and resume are forwarded to the WebView by reflection,
 * alongside stopping and starting cookie syncing.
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

public class Html60573 extends AndromoActivity
{   
    /*************************************************************************
     *  Constants
     */
    private final static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    
    /**
     * Assigned in onCreate; onDestroy, onKeyDown and onSaveInstanceState use it without a null
     * check, so they rely on onCreate having run first.
     */
    WebView webView;
    /**
     * Stays null until the options menu is inflated, which is why showLoadingIndicator and
     * onPageFinished check it before swapping its action view.
     */
    MenuItem refreshMenuItem;
    
    /**
     * -1 marks the theme as not yet resolved, so onCreate resolves it at most once per instance.
     */
    int themeId = -1;   

    
    /*************************************************************************
     *  Class variables
     */
    private int pendingIndex = -1;
    /**
     * When true, shouldOverrideUrlLoading hands every non-asset URL to an external browser instead
     * of loading it in the WebView.
     */
    private boolean openExternally = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so a menu created during a load still
     * shows the progress indicator.
     */
    private boolean pageLoading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the whole permission flow in
     * ArchiveChromeClient; when false, every site prompt is denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives the zoom controls, zoom support, overview mode and wide viewport together.
     */
    private boolean zoomEnabled = true;
    
    /**
     * Hold the WebView callback and origin between a runtime permission request and its result,
     * since the system answers on a different method.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    

    /*************************************************************************
     *  Superclass method overrides and interfaces implementation
     */
    private void callWebViewMethod(final String methodName)
    {
        // getMethod() and invoke() throw a lot so shortcut here
        if(webView != null)
        {
            // Looks up a public no-argument WebView method by name, so "onPause" calls
            // webView.onPause(); any reflection failure is swallowed, which makes this forwarding
            // best-effort.
            try
            {
                WebView.class.getMethod(methodName).invoke(webView);
            }
            catch(final NoSuchMethodException e)
            {
            }
            catch(final IllegalAccessException e)
            {
            }
            catch(final InvocationTargetException e)
            {
            }
        }
    }

    @Override
	public void onBackPressed() 
    {
    	// Only the activity default runs here; WebView history navigation for the back key is
    	// handled in onKeyDown.
    	super.onBackPressed();
    }
    /**
     *  OnCreate
     */
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Call the superclass to start
        super.onCreate(savedInstanceState);

        // Resolve the theme, if not done yet
        if (themeId == -1)
            themeId = ThemeHelper.resolveThemeId(this);

        // Set toolbar text
        setToolbarTitle(R.string.Html60573_activity_title);

        // sync cookies with web view service
        CookieSyncManager.createInstance(this);
        
        // Get the WebView
        webView = (WebView) findViewById(R.id.webView1);
      
        // The chrome client must be attached before any page loads so that quota and geolocation
        // prompts reach it.
        webView.setWebChromeClient(new ArchiveChromeClient());
        
        // Configure permissions
        if (geolocationEnabled) {
            // Only turns on the WebView capability; each site's request is still decided in
            // ArchiveChromeClient.onGeolocationPermissionsShowPrompt.
            webView.getSettings().setGeolocationEnabled(true);
        }
      
        // Set up WebView to not use external browser
        webView.setWebViewClient(new ArchiveWebViewClient());

        // Enable JavaScript
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        
        // enable light touch
        webView.getSettings().setLightTouchEnabled(true);
        
        // setup web storage
        webView.getSettings().setDatabaseEnabled(true);
        // Builds an app-private path, for example "/data/data/" plus the package name plus
        // "/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

        // enable DOM storage
        webView.getSettings().setDomStorageEnabled(true);		
        
        // enable plugins
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
        {
            // Plugin state is set only from API level 8 on.
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // The on-screen zoom buttons stay hidden even when zoom is on, so pinch zoom works without
        // overlay controls.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        
        // hand downloads to an external viewer, falling back to the browser
        webView.setDownloadListener(new DownloadListener() 
        {
            @Override
            public void onDownloadStart(final String url, final String userAgent,
                    final String contentDisposition, final String mimetype,
                    final long contentLength) 
            {
                // A download is offered as a view intent carrying the URL and its MIME type; when
                // no activity can handle it, the URL goes to the external helper instead.
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try 
                {
                    startActivity(intent);
                } 
                catch (final ActivityNotFoundException e) 
                {
                    ExternalLinkHelper.openExternalUrl(webView.getContext(), url);
                }
            }
        });   
       
        // see if additional data was passed
        String pageParam = "";
        // The extra may be absent, which leaves pageParam null; the check below treats null and
        // empty the same way.
        final Intent intent = getIntent();
        if(intent != null)
        {
            pageParam = intent.getStringExtra("com.brineno.Mp3.Dangdut.Koplo.Offline.NAVIGATION_PAGE");
        }

        if(pageParam != null && !pageParam.equals(""))
        {
            // Open the page passed in the intent
            String pageContent = "file:///android_asset/Html60573";
            pageContent += pageParam;
            webView.loadUrl(pageContent);
        }
        else
        {
            // An intent page takes priority, so saved WebView state is restored only when no page
            // parameter was passed.
            if(savedInstanceState != null)
            {
                // restore the view
                webView.restoreState(savedInstanceState); 
            }
            else
            {
                // Default start page on a fresh launch with no intent page.
                webView.loadUrl(this.getString(R.string.Html60573_webview_content));
            }
        }     
        // Placement NONE is passed for the ad container in this screen's layout.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.NONE);     
    }
    
    /*
     *  OnCreateOptionsMenu
     * (non-Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // Kept so that the loading indicator can later replace this item's icon with a progress
        // view.
        refreshMenuItem = menu.findItem(R.id.refresh);
        
        // if page is loading when the menu is created, animate icon
        if (pageLoading)
            showLoadingIndicator();

        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    protected void onDestroy()
    {   
        // The WebView is destroyed before the superclass teardown, releasing its resources while
        // the activity is still intact.
        webView.destroy();
        // Call the super
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {    	          
    	// The back key first walks the WebView history; only when there is no earlier page does it
    	// fall through to the default, which leaves the activity.
    	if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) 
    	{
        	webView.goBack();
        	return true;
        } 
    	
        return super.onKeyDown(keyCode, event);
    }

    /*
     *  OnOptionsItemSelected
     * (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        // Handle item selection
        switch (item.getItemId()) {
        case R.id.refresh:
        	// Reload triggers onPageStarted again, so the refresh icon turns into the progress
        	// indicator.
        	if (webView != null) webView.reload();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause()
    {
		super.onPause();
		// Superclass first, then the WebView pause, then cookie sync stops; onResume mirrors this
		// order.
		this.callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
    }
    
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
		switch (requestCode) 
    	{
    		// Code 1 is the request code both ArchiveChromeClient paths pass to
    		// requestPermissions; with nothing pending, control falls through to the superclass.
    		case 1:
    			if (pendingGeoCallback != null && pendingGeoOrigin != null) 
    			{
    				// An empty grantResults array, as from an interrupted request, counts as
    				// denied; the last argument false means the WebView does not remember the
    				// answer.
    				final boolean granted = grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
    				pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
    				// Clearing both fields means a later code-1 result with no pending prompt goes
    				// to the superclass.
    				pendingGeoCallback = null;
    				pendingGeoOrigin = null;
    				break;
    			}
    			// no pending geolocation request: let the superclass handle it
    		default:
    			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    			break;
    	} 		
    }
    
    @Override
    protected void onResume()
    {
		super.onResume();      
		this.callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
    }
    
    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
    	// restoreState in onCreate reads this same bundle when the activity is recreated without
    	// an intent page.
    	super.onSaveInstanceState(outState);
    	// Save the state of the web view
		webView.saveState(outState);
    }   
    
    @Override
    protected void onStart()
    {
        // Call the superclass       
        super.onStart(); 
        
    }

    @Override
    protected void onStop()
    {           
        // Call the super
        super.onStop();
    }

    @Override
    public String[] getParentClassNamesArray() 
    {
        // Parent class names come from an array resource rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }  
    
    @Override
    protected boolean getHandleCustomWindowColor() 
    {
        return false;
    }
    
    @Override
    protected void setContentView() 
    {
        setContentView(R.layout.webview_main);
    }
    
    @Override
    protected boolean isDetailActivity() 
    {
        return false;
    }
    
    @Override
    protected boolean isToolbarEnabled() 
    {
        return true;
    }
    
    @Override
    protected String getActivityTypeForAnalytics() 
    {
        return "HTML Archive";
    }
    
    @Override
    protected boolean isParentReachable() 
    {
        // Uses the single static checker shared by all instances of this activity.
        return parentChecker.isReachable(this, "material");
    } 
    
    /*************************************************************************
     *  WebViewClient class definition
     */
    private final class ArchiveWebViewClient extends WebViewClient
    {
    	/**
    	 * Last URL loaded or handed off; a navigation to about:blank reloads this instead.
    	 */
    	String lastUrl = "";
    	
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String url)
        {
            // Stays false only for the webkit asset URL, letting the WebView load it itself; other
            // paths set it or return true directly.
            boolean result = false;

            // Null or empty URLs skip the scheme handling and go straight to the general loading
            // rules below.
            if(url != null && !url.equals("")) {

                Uri uri = Uri.parse(url);

                String scheme = null;
                if (uri != null) {
                    scheme = uri.getScheme();
                }

                // check if URI is explicitly marked to open externally, and if so, send it out there
                if (ExternalLinkHelper.isExternalUrl(url) && ExternalLinkHelper.tryOpenExternal(Html60573.this, url)) {
                    // A URL is consumed here only when the helper both marks it external and
                    // manages to open it; otherwise checking continues with its scheme.
                    return true;
                }

                // Detect if this is a "tel" type of link and ask to make phone call, if so
                if(scheme != null) {
                    // tel links open the dialer with the number filled in; if no dialer exists a
                    // toast is shown, and true is returned either way so the WebView never tries
                    // to load the tel URL.
                    if(scheme.equals("tel"))
                    {
                        try {
                            final Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                            startActivity(intent);
                            lastUrl = url;
                            result = true;
                        } catch(final Exception e) {
                            Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    }
                    else if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market")) {
                        // mailto, geo and market links go to a matching app; when none exists, the
                        // WebView tries the URL itself.
                        try {
                            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                            lastUrl = url;
                            result = true;
                        } catch(final Exception e) {
                            view.loadUrl(url);
                            lastUrl = url;
                            result = true;
                        }
                        return true;
                    }
                    else if (scheme.equals("vnd.youtube")) {
                        // YouTube app links get the same app-first, WebView-fallback handling.
                        try {
                            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                            lastUrl = url;
                            result = true;
                        } catch(final Exception e) {
                            view.loadUrl(url);
                            lastUrl = url;
                            result = true;
                        }
                        return true;
                    }                
                }
            }

            // load internal URLs in web view if not explicitly requested otherwise
            if (openExternally) {
                try {
                    if (URLUtil.isAssetUrl(url) == false) {
                        try {
                            // If this is an external URL, send it to the default external browser and mark it as handled.
                            ExternalLinkHelper.openExternalUrl(view.getContext(), url);
                        }
                        catch (final ActivityNotFoundException e) {
                            view.loadUrl(url);
                        }
                        lastUrl = url;
                        result = true;
                    }
                    else {
                        view.loadUrl(url);
                        lastUrl = url;
                        result = true;
                    }
                }
                catch(final Exception e) {
                    // Any other failure while deciding or opening externally falls back to loading
                    // in the WebView.
                    view.loadUrl(url);
                    lastUrl = url;
                    result = true;
                }
            }
            else {            
	            // Process the URL
	            if(!url.equals("file:///android_asset/webkit/"))
	            {
	            	if (!url.equals("about:blank")) {
		            	view.loadUrl(url);
		            	lastUrl = url;
	            	} else {
	            		view.loadUrl(lastUrl);
	            	}
	                // Returning true after calling loadUrl makes this client own the navigation
	                // rather than the WebView's default handling.
	                result = true;
	            }
            }
            
            return result;
        }
        
        @Override
        public WebResourceResponse shouldInterceptRequest(final WebView view, final String url)
        {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onLoadResource(final WebView view, final String url)
        {
        	// Resource loads are not observed; returning does nothing.
        	return;
        }

        @Override
        public void onPageStarted(final WebView view, final String url, Bitmap favicon)
        {        	
            // Set page loading indicator (and animate)
            pageLoading = true;
        	// Swaps the refresh icon for progress if the menu exists; otherwise
        	// onCreateOptionsMenu does it using pageLoading.
        	showLoadingIndicator();
        }

        @Override
        public void onPageFinished(final WebView view, final String url)
        {
        	pageLoading = false;
            if(refreshMenuItem != null)
            {
                // A null action view restores the plain refresh icon.
                MenuItemCompat.setActionView(refreshMenuItem, null);
            }
            // flush cookies to storage
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl)
        {
        	// Load errors are ignored, so the WebView shows its own error page with no extra UI.
        	return;
        }
    }
    
    /*************************************************************************
     *  WebChromeClient class definition
     */
    private final class ArchiveChromeClient extends WebChromeClient
    {		
        @Override 
        public void onExceededDatabaseQuota(final String url, final String databaseIdentifier, final long currentQuota, 
        	final long estimatedSize, final long totalUsedQuota, final WebStorage.QuotaUpdater quotaUpdater)
        { 
            // Grants twice the estimated size, so an estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2); 
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
        {
            if (geolocationEnabled) 
            {
                // Check Android permissions
                if (ContextCompat.checkSelfPermission(Html60573.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) 
                {
                    // Stored before either branch so that the dialog listeners or
                    // onRequestPermissionsResult can answer the site later.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    // The rationale dialog appears when the system reports the user should see
                    // one; OK sends the request with code 1, while Cancel or dismissing the dialog
                    // denies the site straight away.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html60573.this, Manifest.permission.ACCESS_FINE_LOCATION)) 
                    {
                        final String permissionPrompt = Html60573.this.getString(R.string.location_permission_request);
                        final DialogInterface.OnClickListener callbackClickListener = new DialogInterface.OnClickListener() 
                        {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which)
                            {
                                switch (which) 
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Make request only if user agrees
                                        ActivityCompat.requestPermissions(
                                                Html60573.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // User did not agree, completely fail request right now
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        };
                        final android.support.v7.app.AlertDialog.Builder permissionDialogBuilder = 
                        	new android.support.v7.app.AlertDialog.Builder(Html60573.this).setMessage(permissionPrompt)
                        	.setPositiveButton(android.R.string.ok, callbackClickListener).setNegativeButton(android.R.string.cancel, callbackClickListener)
                        		.setOnCancelListener(new DialogInterface.OnCancelListener() 
                        		{
                        			@Override
                        			public void onCancel(final DialogInterface dialog)
                        			{
                        				// Back or a touch outside the dialog is treated the same
                        				// as Cancel.
                        				pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                        			}
                        		});
                        permissionDialogBuilder.create().show();
                    } 
                    else 
                    {
                        // No rationale is needed, so the system permission dialog is requested at
                        // once and answered in onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(
                                Html60573.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                    }    
                }
                else
                {
                	// The app already holds the permission, so the site is allowed without asking.
                	callback.invoke(origin, true, false);
                }
            }
            else 
            {
                // With geolocation off, every site request is refused and not remembered.
                callback.invoke(origin, false, false);
            }
        }
    }
    
    /*************************************************************************
     *  Custom progress drawable
     */
    protected final void showLoadingIndicator()
    {
        if(refreshMenuItem != null)
        {
            // The indeterminate progress layout replaces the refresh icon until onPageFinished
            // clears it; the null check covers loads that start before the menu is inflated.
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
        }
    }

 
}
