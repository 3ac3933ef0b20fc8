/*
 * Parameterized Robolectric tests that run one set of checks against seven WebView page
 * activities, each found by class name in this package. Each activity loads index.html from an
 * asset folder named after its class, or another page of that folder named by the NAVIGATION_PAGE
 * extra. Links go through the activity's WebViewClient: tel opens the dialer or shows a toast, and
 * mailto, YouTube and links marked external=true open another app. Plain links load in the page,
 * and about:blank reloads the last one. The tests also cover the refresh menu, the back key
 * walking history, restoring saved state, and downloads.
 */
package com.brineno.Mp3.Dangdut.Koplo.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collection;

/**
 * Each page class has its own copy of the page logic, so every rule is tried on all seven.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class HtmlPagesTest {
    /**
     * The extra's value is a path joined to the page's asset folder, such as "/page2.html" into
     * the folder's page2.html.
     */
    private static final String NAVIGATION_PAGE = "com.brineno.Mp3.Dangdut.Koplo.Offline.NAVIGATION_PAGE";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> pages() {
        // Each simple class name becomes one run of every test and, through {0}, that run's name.
        return Arrays.asList(new Object[][]{{"Html60431"}, {"Html60432"}, {"Html60433"}, {"Html60572"},
                {"Html60573"}, {"Html60574"}, {"Html60576"}});
    }

    private final String page;

    public HtmlPagesTest(String page) {
        this.page = page;
    }

    private ActivityController<? extends Activity> controller(Intent intent) throws Exception {
        // Resolves the page class in this test's package; asSubclass throws if the class is not an
        // Activity.
        Class<? extends Activity> type = Class.forName(getClass().getPackage().getName() + "." + page).asSubclass(Activity.class);
        // setClassName aims the intent at the resolved class, so the activity receives it as its
        // own launch intent with any extras.
        return Robolectric.buildActivity(type, intent.setClassName(RuntimeEnvironment.getApplication(), type.getName()));
    }

    private static WebView webView(Activity activity) {
        return (WebView) activity.findViewById(R.id.webView1);
    }

    private static String loaded(Activity activity) {
        // The shadow records the last URL passed to loadUrl, so this shows what the page asked
        // for, not what was rendered.
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    @Test
    public void loadsItsAssetPageAndRefreshReloadsIt() throws Exception {
        Activity activity = controller(new Intent()).setup().get();
        assertEquals("file:///android_asset/" + page + "/index.html", loaded(activity));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        // The refresh item must call reload exactly once rather than load the URL again.
        assertEquals(1, shadowOf(webView(activity)).getReloadInvocations());
    }

    @Test
    public void navigationPageExtraOpensAnotherPageOfTheFolder() throws Exception {
        Activity activity = controller(new Intent().putExtra(NAVIGATION_PAGE, "/page2.html")).setup().get();
        assertEquals("file:///android_asset/" + page + "/page2.html", loaded(activity));
        // Only these two are checked against a path that climbs out with ".."; they fall back to
        // their own index.html.
        if (page.equals("Html60572") || page.equals("Html60576")) {
            // these two refuse a page outside their folder
            Activity outside = controller(new Intent().putExtra(NAVIGATION_PAGE, "/../Html60431/index.html")).setup().get();
            assertEquals("file:///android_asset/" + page + "/index.html", loaded(outside));
        }
    }

    @Test
    public void linksAreRoutedBySchemeAndMarker() throws Exception {
        Activity activity = controller(new Intent()).setup().get();
        WebView view = webView(activity);
        WebViewClient client = shadowOf(view).getWebViewClient();

        // Returning true means the client handled the link itself, here by starting a dial intent.
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:0800123"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
        // Each of these leaves the page: ACTION_VIEW with the unchanged URL as its data.
        for (String url : new String[]{"mailto:a@b.c", "vnd.youtube:abc",
                "http://example.com/x?external=true"}) {
            assertTrue(url, client.shouldOverrideUrlLoading(view, url));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(url, Intent.ACTION_VIEW, intent.getAction());
            assertEquals(url, intent.getDataString());
        }

        // plain links load in the page; about:blank brings back the last one
        assertTrue(client.shouldOverrideUrlLoading(view, "http://example.com/a"));
        assertEquals("http://example.com/a", loaded(activity));
        // about:blank reloads the last recorded link, so the loaded URL is unchanged.
        assertTrue(client.shouldOverrideUrlLoading(view, "about:blank"));
        assertEquals("http://example.com/a", loaded(activity));
        // Returning false lets the WebView load this asset URL itself, and no activity is started.
        assertFalse(client.shouldOverrideUrlLoading(view, "file:///android_asset/webkit/"));
        assertTrue(shadowOf(activity).getNextStartedActivity() == null);
    }

    @Test
    public void telWithoutDialerShowsToast() throws Exception {
        Activity activity = controller(new Intent()).setup().get();
        // With activity checks on, startActivity throws when nothing can handle the intent, so the
        // tel path must catch that and show a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        WebView view = webView(activity);
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "tel:0800123"));
        // The toast is posted to the main looper, so the looper must run before it can be read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backWalksHistoryAndStateIsRestored() throws Exception {
        ActivityController<? extends Activity> controller = controller(new Intent()).setup();
        Activity activity = controller.get();
        WebView view = webView(activity);
        // History holds index then page2, so there is a page to go back to; loadUrl makes page2
        // the last loaded URL.
        shadowOf(view).pushEntryToHistory("file:///android_asset/" + page + "/index.html");
        view.loadUrl("file:///android_asset/" + page + "/page2.html");
        shadowOf(view).pushEntryToHistory("file:///android_asset/" + page + "/page2.html");
        Bundle state = new Bundle();
        // The first activity's state is restored into a new one, which must reopen page2 rather
        // than index.html.
        controller.saveInstanceState(state);
        Activity restored = controller(new Intent()).setup(state).get();
        assertEquals("file:///android_asset/" + page + "/page2.html", loaded(restored));

        // Back is consumed and calls goBack once, because the history has an earlier entry.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(view).getGoBackInvocations());
    }

    @Test
    public void downloadsOpenInAnotherApp() throws Exception {
        Activity activity = controller(new Intent()).setup().get();
        // Arguments are URL, user agent, content disposition, MIME type and length; the resulting
        // view intent keeps the MIME type.
        shadowOf(webView(activity)).getDownloadListener().onDownloadStart("http://example.com/a.mp3", "ua", "", "audio/mpeg", 10);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("audio/mpeg", intent.getType());
    }
}
