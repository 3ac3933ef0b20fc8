/*
 * Robolectric tests that start the app from its launcher intent and follow the dashboard. Every
 * row is tapped, the intent it starts is checked, and each screen is built from that intent to
 * verify its action-bar title and Up behaviour. Other tests cover the About screen's texts, the
 * store links Market135278 builds for each value of the static ExternalLinkHelper.store, the web
 * fallback and the toast. The tinting of dashboard icons by pressed state is tested too. Tests
 * that change store rely on resetStore to put it back.
 */
package com.brineno.Mp3.Dangdut.Koplo.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void resetStore() {
        // store is static, so without this reset a value set by one test would carry into the
        // next.
        ExternalLinkHelper.store = "google";
    }

    private AndromoDashboardActivity launch() {
        // Asserts the launcher intent targets the dashboard before building it; setup drives the
        // activity through create, start and resume so its list is populated.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(AndromoDashboardActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(AndromoDashboardActivity.class, launch).setup().get();
    }

    private Intent tap(AndromoDashboardActivity dashboard, String title) {
        // Rows are matched by comparing the adapter item at each position with the title string.
        ListView list = (ListView) dashboard.findViewById(R.id.dashboard_list);
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
                // Idles the main looper so the click's posted work runs before the started intent
                // is read.
                shadowOf(Looper.getMainLooper()).idle();
                return shadowOf(app).getNextStartedActivity();
            }
        }
        // Reached only when no row's item equals the title.
        throw new AssertionError("no row " + title);
    }

    @Test
    public void applicationStartsAndEveryDashboardRowOpensItsScreen() throws Exception {
        assertTrue(app instanceof AndromoApplication);
        StartScreen.prepareServices();
        AndromoDashboardActivity dashboard = launch();
        String[] titles = app.getResources().getStringArray(R.array.dashboard_titles);
        String[] classes = app.getResources().getStringArray(R.array.dashboard_classes);
        // The two arrays are paired by index, so their lengths must match.
        assertEquals(titles.length, classes.length);
        for (int i = 0; i < titles.length; i++) {
            Intent started = tap(dashboard, titles[i]);
            // The market row opens a market: URI view rather than a screen of the app, so it is
            // checked by its data and no activity is built for it.
            if (classes[i].equals(Market135278.class.getName())) {
                assertEquals("market://details?id=com.brineno.Mp3.Dangdut.Koplo.Offline", started.getDataString());
                continue;
            }
            assertEquals(classes[i], started.getComponent().getClassName());
            // Built with the very intent the dashboard started, so any extras it carries reach the
            // screen.
            android.support.v7.app.AppCompatActivity screen = (android.support.v7.app.AppCompatActivity) Robolectric.buildActivity(Class.forName(classes[i]).asSubclass(Activity.class), started).setup().get();
            // its title shows, with Up, which goes back to the dashboard (About just closes)
            assertTrue(classes[i], screen.getSupportActionBar().getTitle().toString().contains(titles[i]));
            assertTrue(classes[i], (screen.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
            // Simulates pressing Up through the home menu item.
            screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
            assertTrue(classes[i], screen.isFinishing());
            if (!(screen instanceof AndromoAboutActivity)) {
                assertEquals(classes[i], AndromoDashboardActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
            }
        }
    }

    @Test
    public void aboutShowsAppNameVersionAndUpFinishes() {
        AndromoAboutActivity about = Robolectric.buildActivity(AndromoAboutActivity.class).setup().get();
        // Title, version and build are compared with literal strings, so these assertions must be
        // edited whenever those resources change.
        assertEquals("About Mp3 Dangdut Koplo Offline", about.getSupportActionBar().getTitle());
        assertEquals("Version 5.0.8", ((TextView) about.findViewById(R.id.app_version)).getText().toString());
        assertEquals("Build 5.0.8/428", ((TextView) about.findViewById(R.id.build_version)).getText().toString());
        about.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(about.isFinishing());
    }

    @Test
    public void googlePlayFallsBackToTheWebWithoutAStoreApp() {
        // With activity checking on, startActivity fails for an intent no registered activity
        // resolves. Only the fake browser handles http views, so the market: intent fails and the
        // http Play URL is the one started.
        shadowOf(app).checkActivities(true);
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        // Registers a fake browser activity with a default-category http view filter.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("http");
        web.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);

        new Market135278().runIntent(app);
        assertEquals("http://play.google.com/store/apps/details?id=com.brineno.Mp3.Dangdut.Koplo.Offline",
                shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void amazonAndSamsungBuildsOpenTheirStores() {
        // The two stores are checked in turn; each call starts one intent, read back with
        // getNextStartedActivity.
        ExternalLinkHelper.store = "amazon";
        new Market135278().runIntent(app);
        assertEquals("amzn://apps/com.brineno.Mp3.Dangdut.Koplo.Offline", shadowOf(app).getNextStartedActivity().getDataString());

        ExternalLinkHelper.store = "samsung";
        new Market135278().runIntent(app);
        assertEquals("samsungapps://ProductDetail/com.brineno.Mp3.Dangdut.Koplo.Offline", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void amazonWithoutAppIdShowsToast() {
        ExternalLinkHelper.store = "amazon";
        final android.content.res.Resources appRes = app.getResources();
        // A Resources copy that returns a developer sublink for Market135278_sublink and defers to
        // the app's strings otherwise.
        final android.content.res.Resources developerLink = new android.content.res.Resources(appRes.getAssets(),
                appRes.getDisplayMetrics(), appRes.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.Market135278_sublink ? "developer?name=Someone" : appRes.getString(id);
            }
        };
        final android.content.ContextWrapper appContext = new android.content.ContextWrapper(app) {
            @Override
            public android.content.res.Resources getResources() {
                return developerLink;
            }
        };
        // Only getApplicationContext is overridden, so the developer sublink reaches runIntent
        // solely through the application context's resources. With store set to amazon, no
        // activity starts and the unable_to_open_market_link toast is shown instead.
        new Market135278().runIntent(new android.content.ContextWrapper(app) {
            @Override
            public android.content.Context getApplicationContext() {
                return appContext;
            }
        });
        // Runs posted main-thread work so the toast exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Native graphics mode makes drawing into a bitmap yield the real tinted colours compared
     * below.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void dashboardIconsAreTintedByState() {
        AndromoDashboardActivity dashboard = launch();
        ListView list = (ListView) dashboard.findViewById(R.id.dashboard_list);
        View row = list.getChildAt(0);
        // The icon is taken as the first child of the first row.
        TintableImageView icon = (TintableImageView) ((android.view.ViewGroup) row).getChildAt(0);
        assertEquals(ContextCompat.getColor(dashboard, R.color.colorPrimary), centre(icon));
        // Pressing the row is expected to switch the icon from the primary colour to the accent
        // colour.
        row.setPressed(true);
        assertEquals(ContextCompat.getColor(dashboard, R.color.colorAccent), centre(icon));
    }

    /**
     * Draws the view into an ARGB bitmap of its own size and returns the pixel at its centre; a 48
     * by 32 view is sampled at (24, 16). A view not yet laid out has zero size, and createBitmap
     * throws for that.
     */
    private static int centre(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }
}
