/*
 * Runs the whole app start as one Robolectric scenario. The package manager resolves the launcher
 * intent, and the activity it names is built. The splash screen is then checked. Next, the paused
 * main looper's clock is moved forward until the splash hands over. Finally, the activity the
 * splash asked for is built and the visibility of its three views is printed.
 */
package com.sylarex.mimbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The app's start (see README): launches the manifest's launcher activity as a phone would, lets the
 * main looper run, starts the activity that it asked for and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherShowsSplashThenOpensPortal() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The returned intent carries a component, which start reads to pick the activity class to
        // build.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity splash = start(launch);
        System.out.println("Splash: " + text(splash, R.id.tv_splash_title) + " - " + text(splash, R.id.tv_splash_tagline));
        assertEquals(context.getString(R.string.app_name), text(splash, R.id.tv_splash_title));
        assertNotNull(splash.findViewById(R.id.iv_splash_logo).getAnimation());
        // Setup alone must start nothing, which shows the handoff is waiting on the main looper
        // rather than happening during creation.
        assertNull(shadowOf(splash).getNextStartedActivity());

        // The looper is paused, so posted tasks run only as its clock moves. Advancing 1200 ms
        // runs every task due by then, so the splash must start MainActivity and finish itself
        // within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        Activity main = start(next);
        WebView webView = main.findViewById(R.id.web_view);
        System.out.println("MainActivity loaded: " + shadowOf(webView).getLastLoadedUrl());
        for (int id : new int[]{R.id.web_view, R.id.layout_offline, R.id.layout_splash_overlay}) {
            View view = main.findViewById(id);
            System.out.println("  " + main.getResources().getResourceEntryName(id) + ": "
                    + (view.getVisibility() == View.VISIBLE ? "visible" : "hidden"));
        }
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws ClassNotFoundException {
        // The class is loaded by the name in the intent's component, so a null component throws
        // here before any activity is built.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() drives create, start, post-create, resume and visible in turn, so the returned
        // activity has its views inflated and attached.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static CharSequence text(Activity activity, int id) {
        // A view id missing from the layout, or one that is not a TextView, throws instead of
        // returning text.
        return ((TextView) activity.findViewById(id)).getText();
    }
}
