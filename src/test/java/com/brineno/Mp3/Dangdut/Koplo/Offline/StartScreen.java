/*
 * Drives the app inside Robolectric the way a person would. It launches the package's launch
 * intent, then for each comma-separated entry in the start.entries property it taps the matching
 * dashboard row, opens whatever activity that starts, and works through the remaining
 * "/"-separated steps on that screen. Each screen is laid out at 1080x1920 by show, which prints
 * its visible texts and newest toast and writes a numbered PNG. runServices acts as the system for
 * started services and shares the static running map with prepareServices, which must run first so
 * the bound cache service exists. VideoListTest also uses runServices and waitFor.
 */
package com.brineno.Mp3.Dangdut.Koplo.Offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Run by StartMain, not by Surefire: launches the manifest's launcher activity, prints the texts
 * on screen, writes a PNG of each screen, and taps the dashboard entries named in start.entries.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartScreen {

    @Test
    public void start() throws IOException, ClassNotFoundException {
        android.app.Application app = RuntimeEnvironment.getApplication();
        prepareServices();
        // The intent names the manifest's launcher activity; launch needs its component set, since
        // it loads that class by name.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity dashboard = launch(launch).get();
        show("dashboard", dashboard, "");

        // the device plays whatever it is given, for half a minute
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 100));
        // With the default "" the split below yields one empty string, which the empty check
        // skips, so only the dashboard is shown.
        String entries = System.getProperty("start.entries", "");
        int n = 0;
        for (String entry : entries.split(",")) {
            if (entry.trim().isEmpty()) {
                continue;
            }
            // "Screen/Track" taps a track of the screen (or what shows that word); "Screen/Track?Action"
            // long-taps it and picks the action
            String[] steps = entry.trim().split("/");
            ListView list = (ListView) dashboard.findViewById(R.id.dashboard_list);
            // Matching trims the wanted title and ignores case, but compares against each row's
            // toString untrimmed.
            int position = find(list, steps[0]);
            if (position < 0) {
                System.out.println("no entry \"" + steps[0] + "\"");
                continue;
            }
            // The row's position is also passed as its id.
            list.performItemClick(list.getChildAt(position), position, position);
            ShadowLooper.idleMainLooper();
            // getNextStartedActivity removes the intent it returns, so a later check sees only
            // activities started after this tap.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next == null) {
                System.out.println("tapped \"" + steps[0] + "\": nothing started");
            } else if (next.getComponent() == null) {
                System.out.println("tapped \"" + steps[0] + "\": asks another app to " + next.getAction() + " " + next.getData());
            } else {
                org.robolectric.android.controller.ActivityController<? extends Activity> shown = launch(next);
                Activity screen = shown.get();
                // n is incremented before use, so the first screen after the dashboard gets suffix
                // "-1" and its PNG becomes start-1.png by default.
                show(steps[0], screen, "-" + ++n);
                for (int step = 1; step < steps.length; step++) {
                    // "Song A?Delete" splits into ["Song A", "Delete"] for a long tap and an
                    // action; "Song A" alone gives length 1 and a plain tap.
                    String[] track = steps[step].split("\\?");
                    ListView tracks = (ListView) screen.findViewById(R.id.list);
                    position = tracks != null ? find(tracks, track[0]) : -1;
                    // If no list row matches, any shown text anywhere in the window is tried, such
                    // as a button label; a matching row takes precedence over such text.
                    View button = position < 0 ? findTappable(screen.getWindow().getDecorView(), track[0]) : null;
                    if (position < 0 && button == null) {
                        System.out.println("no entry \"" + track[0] + "\"");
                        continue;
                    }
                    if (button != null) {
                        button.performClick();
                    } else if (track.length == 1) {
                        // A null view is passed, so this only works with item listeners that do
                        // not touch the clicked view.
                        tracks.performItemClick(null, position, position);
                    } else {
                        // This calls the list's long-click listener directly and then takes the
                        // newest AlertDialog as the one it opened.
                        tracks.getOnItemLongClickListener().onItemLongClick(tracks, null, position, position);
                        android.app.AlertDialog actions = ShadowAlertDialog.getLatestAlertDialog();
                        // Unlike row matching, the action must equal a dialog item exactly, case
                        // included.
                        int action = java.util.Arrays.asList(shadowOf(actions).getItems()).indexOf(track[1]);
                        if (action < 0) {
                            System.out.println("no action \"" + track[1] + "\" for \"" + track[0] + "\"");
                            // The dialog is dismissed so it is not left open on the screen for the
                            // following steps.
                            actions.dismiss();
                            continue;
                        }
                        shadowOf(actions).clickOnItem(action);
                    }
                    // Each runServices call lasts at least 300 ms, so ten rounds give at least
                    // three seconds for playback and services to react to the step.
                    for (int i = 0; i < 10; i++) {
                        runServices();
                    }
                    show(steps[0] + "/" + steps[step], screen, "-" + ++n);
                    // An action can hand work to another app, such as sharing; that intent is only
                    // printed.
                    Intent asked = shadowOf(app).getNextStartedActivity();
                    if (asked != null) {
                        System.out.println("  asks another app to " + asked.getAction() + " " + asked.getData());
                    }
                    android.app.Dialog dialog = ShadowDialog.getLatestDialog();
                    if (dialog != null && dialog.isShowing()) {
                        System.out.println("  [dialog]");
                        printTexts(dialog.getWindow().getDecorView());
                        dialog.dismiss();
                    }
                }
                // back to the dashboard: the screen goes away
                shown.pause().stop().destroy();
                // Lets services react to the screen having been destroyed before the next entry is
                // tapped.
                runServices();
            }
        }
    }

    /** The row of the list whose text is the title, or -1. */
    private static int find(ListView list, String title) {
        // Scans every adapter item, not only rows on screen; with duplicate titles the first match
        // wins.
        for (int i = 0; i < list.getCount(); i++) {
            if (title.trim().equalsIgnoreCase(list.getItemAtPosition(i).toString())) {
                return i;
            }
        }
        return -1;
    }

    /** What a tap on the text on screen reaches: the text, or the row that holds it; or null. */
    private static View findTappable(View view, String text) {
        // isShown also requires every ancestor to be visible, so text inside hidden containers
        // never matches.
        if (view.isShown() && view instanceof TextView && text.trim().equalsIgnoreCase(((TextView) view).getText().toString())) {
            // Climbs to the nearest clickable ancestor; if there is none, it stops at the view
            // whose parent is not a View, which is then returned.
            while (!view.isClickable() && view.getParent() instanceof View) {
                view = (View) view.getParent();
            }
            return view;
        }
        // Searches depth-first in child order and returns the first match.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findTappable(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static org.robolectric.android.controller.ActivityController<? extends Activity> launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the activity through create, start, resume and becoming visible before
        // services are run.
        org.robolectric.android.controller.ActivityController<? extends Activity> activity = Robolectric.buildActivity(screen, intent).setup();
        runServices();
        return activity;
    }

    /**
     * Keyed by service class name, so each service is created once and then receives every later
     * intent for it. Shared by prepareServices and runServices.
     */
    private static final java.util.Map<String, android.app.Service> running = new java.util.HashMap<>();
    /**
     * Records which Application the running map belongs to. Robolectric gives each test a new
     * Application, so services from an earlier test must not be reused.
     */
    private static android.app.Application runningIn;

    /**
     * Android's side of bindService: the app binds the cache service, which is created once and
     * also gets the intents started for it.
     */
    static AudioCacheService prepareServices() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Clearing first discards any instances created for a previous Application.
        running.clear();
        runningIn = app;
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        running.put(AudioCacheService.class.getName(), cache);
        // Registering the binder makes the app's bindService to this component connect to this
        // same instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new android.content.ComponentName(app, AudioCacheService.class),
                cache.onBind(new Intent(app, AudioCacheService.class)));
        return cache;
    }

    /**
     * Does what Android does with the app's startService calls: creates each service once and
     * hands it the intents, until no service has work and the main thread is idle.
     */
    static void runServices() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Catches a new Application when prepareServices was not called for it, as in
        // VideoListTest.
        if (app != runningIn) {
            running.clear();
            runningIn = app;
        }
        long quietSince = System.currentTimeMillis();
        int startId = 0;
        // The loop ends only after 300 ms with no new start intent, an idle main looper and no
        // busy IntentService worker; each pass waits about 20 ms.
        while (System.currentTimeMillis() - quietSince < 300) {
            Intent next = shadowOf(app).getNextStartedService();
            // Robolectric lists binds with the starts; the bound service is already there
            if (next != null && !next.filterEquals(new Intent(app, AudioCacheService.class))) {
                String name = next.getComponent().getClassName();
                if (!running.containsKey(name)) {
                    try {
                        // The service is built with the first intent sent to it and created only
                        // on that first start.
                        running.put(name, Robolectric.buildService(Class.forName(name).asSubclass(android.app.Service.class), next).create().get());
                    } catch (ClassNotFoundException e) {
                        throw new IllegalStateException(e);
                    }
                }
                // startId counts from 1 within each runServices call, not across calls.
                running.get(name).onStartCommand(next, 0, ++startId);
            }
            if (next != null || !shadowOf(android.os.Looper.getMainLooper()).isIdle() || serviceBusy()) {
                quietSince = System.currentTimeMillis();
            }
            // the device's clock goes on with the wall clock
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // On interruption it returns at once, even if work is still pending.
                return;
            }
        }
    }

    /**
     * Runs the services until the check passes; after a minute its failure stands.
     */
    static void waitFor(Runnable check) {
        // Each attempt runs services for at least 300 ms first. Only an AssertionError is retried;
        // any other exception from the check propagates immediately.
        long deadline = System.currentTimeMillis() + 60000;
        while (true) {
            runServices();
            try {
                check.run();
                return;
            } catch (AssertionError e) {
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
            }
        }
    }

    /** True while an IntentService's worker thread is running (not waiting for work). */
    private static boolean serviceBusy() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // IntentService names its worker thread "IntentService[" plus the service name.
            // RUNNABLE means it is handling work, while a worker waiting on its queue is in
            // another state.
            if (thread.getName().startsWith("IntentService[") && thread.getState() == Thread.State.RUNNABLE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts the toasts already reported, so each show prints a toast only if new ones appeared
     * since the previous show.
     */
    private static int toastsShown;

    private static void show(String name, Activity activity, String suffix) throws IOException {
        System.out.println("=== " + name + " (" + activity.getClass().getSimpleName() + ")");
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        // images load on other threads: let them arrive, then lay out again
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                break;
            }
        }
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        printTexts(root);
        if (ShadowToast.shownToastCount() > toastsShown) {
            toastsShown = ShadowToast.shownToastCount();
            // Only the newest toast's text is printed, even if several were shown since the last
            // screen.
            System.out.println("  [toast] " + ShadowToast.getTextOfLatestToast());
        }
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The suffix goes before ".png": "start.png" with "-2" becomes "start-2.png", and the
        // dashboard's empty suffix keeps "start.png". replace changes every ".png" in the name.
        String png = System.getProperty("start.png", "start.png").replace(".png", suffix + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(picture: " + png + ")");
    }

    private static void printTexts(View view) {
        // An invisible or gone view hides its whole subtree from the printout.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof WebView) {
            // A WebView is reported by the URL it last loaded instead of its contents.
            System.out.println("  [page " + shadowOf((WebView) view).getLastLoadedUrl() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
