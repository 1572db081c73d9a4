/*
 * Drives MainActivity through Robolectric shadows rather than a real page. Each test gets a
 * freshly built activity and pulls out the WebViewClient, WebChromeClient or bridge object that
 * the activity registered on its WebView. It then calls their callbacks directly, as the WebView
 * or the page would. Assertions read what the shadows recorded: loaded URLs, evaluated scripts,
 * started intents, toasts, view visibility and saved preferences. Timed behaviour is checked by
 * advancing the paused main looper's clock instead of waiting in real time.
 */
package com.sylarex.mimbar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.web_view);
        // This is the client the activity installed, so tests call its callbacks directly instead
        // of loading real pages.
        client = shadowOf(webView).getWebViewClient();
    }

    private static SharedPreferences prefs() {
        // Uses the same preferences file in private mode (0) as the activity, so values written
        // here are what a newly built activity reads at start.
        return RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS_NAME, 0);
    }

    private static String startUrl() {
        // Builds a second activity so that the start URL is computed again from whatever the
        // preferences hold at this moment.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        return shadowOf((WebView) next.findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    private static WebResourceRequest request(String url) {
        // The dynamic proxy answers getUrl with the parsed URL and answers every other method with
        // Boolean true. Calling a method with another return type would therefore throw
        // ClassCastException.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : true);
    }

    /**
     * Reports a host-lookup failure for the start page, the error after which the offline screen
     * is expected.
     */
    private void receiveOfflineError() {
        client.onReceivedError(webView, request("https://app.example/?view=login"), new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        });
    }

    private void idleFor(long millis) {
        // Moves the paused looper's clock by the given time and runs every task due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void opensPortalWithSavedSession() {
        // The token is stored with spaces around it, yet the expected URL and cookie hold it
        // trimmed, so it must be trimmed before use.
        prefs().edit().putString(MainActivity.KEY_TOKEN, " tok123 ").putString(MainActivity.KEY_LANG, "ur").commit();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView view = main.findViewById(R.id.web_view);

        // Expected order of the query: view, then the app flag, then token, then lang.
        assertEquals("https://app.example/?view=login&app=android&token=tok123&lang=ur",
                shadowOf(view).getLastLoadedUrl());
        // Only the presence of each cookie is checked, not their order.
        String cookies = CookieManager.getInstance().getCookie("https://app.example/");
        assertTrue(cookies, cookies.contains("mimbar_native=android"));
        assertTrue(cookies, cookies.contains("mimbar_session_token=tok123"));
        assertTrue(cookies, cookies.contains("mimbar_lang=ur"));
        WebSettings settings = view.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        // The user agent must end with this marker; ReceiptTest expects the same suffix on
        // download requests.
        assertTrue(settings.getUserAgentString().endsWith(" MIMBAR_Android/1.0"));
        // Page.bridge later fetches the bridge by this same name.
        assertNotNull(shadowOf(view).getJavascriptInterface("MimbarNative"));
    }

    @Test
    public void showsPageLoadFeedback() {
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        ProgressBar progressBar = activity.findViewById(R.id.progress_bar);
        CustomSwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_refresh);
        // Refreshing is set first so that the 100% step shows a finished load also stops the
        // pull-to-refresh spinner.
        swipe.setRefreshing(true);

        // Below 100 the bar shows with that exact value; at 100 it goes to GONE.
        chrome.onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        assertEquals(40, progressBar.getProgress());
        chrome.onProgressChanged(webView, 100);
        assertEquals(View.GONE, progressBar.getVisibility());
        assertFalse(swipe.isRefreshing());

        // An error followed by a new page start must restore the WebView and hide the offline
        // screen, so a reload can recover without the retry button.
        receiveOfflineError();
        client.onPageStarted(webView, "https://app.example/", null);
        assertEquals(View.GONE, visibility(R.id.layout_offline));
        assertEquals(View.VISIBLE, webView.getVisibility());

        client.onPageFinished(webView, "https://app.example/");
        // The finished page gets a script that calls the bridge's onPageLoaded, the same call that
        // dismisses the splash overlay in a later test.
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("window.MimbarNative.onPageLoaded()"));
    }

    @Test
    public void routesLinksByKind() {
        // Every URL here must leave the WebView: messaging links, phone, mail and SMS schemes, an
        // .apk on the app's own host, and a page on another host.
        String[] outside = {"whatsapp://send?phone=919876543210", "https://wa.me/919876543210",
                "https://api.whatsapp.com/send?phone=1", "tel:+919876543210", "mailto:office@app.example",
                "sms:919876543210", "https://app.example/download/mimbar.apk", "https://maps.example/place"};
        for (String url : outside) {
            // Returning true makes the WebView skip the load; the activity must instead start
            // ACTION_VIEW on the exact same URL.
            assertTrue(url, client.shouldOverrideUrlLoading(webView, request(url)));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(url, intent.getDataString());
        }
        // A subdomain of the app host counts as the app's own, so it stays in the WebView and no
        // intent is started.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://sub.app.example/?view=pay")));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void routesLinksWithNoAppToOpenThem() {
        // With checkActivities on, startActivity throws when nothing resolves the intent, and
        // nothing resolves in this empty package manager.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:+919876543210")));
        // A tel link is still consumed here, and a toast reports that no app can handle it.
        assertEquals("App not installed for this action", ShadowToast.getTextOfLatestToast());
        // An app-hosted .apk no app can open stays in the WebView, an outside page too.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://app.example/mimbar.apk")));
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://maps.example/place")));
    }

    @Test
    public void showsOfflineScreenAndRetries() {
        receiveOfflineError();
        // The offline screen appears only after the clock moves, so it is shown by a posted task;
        // 500 ms is the bound the test allows.
        idleFor(500);
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals(View.VISIBLE, visibility(R.id.layout_offline));
        // The splash overlay must not cover the offline screen.
        assertEquals(View.GONE, visibility(R.id.layout_splash_overlay));

        // Retry must undo the offline state: hide that screen, bring back the overlay and WebView,
        // and reload exactly once.
        activity.findViewById(R.id.btn_retry_connection).performClick();
        assertEquals(View.GONE, visibility(R.id.layout_offline));
        assertEquals(View.VISIBLE, visibility(R.id.layout_splash_overlay));
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void dismissesSplashOverlayWhenPageLoadsOrAfterFallback() throws Exception {
        // Bridge calls arrive off the main thread, as from the page's JavaScript; Page.call then
        // idles the looper so the UI work they post runs.
        Page.call(() -> Page.bridge(activity).onPageLoaded());
        idleFor(500);
        assertEquals(View.GONE, visibility(R.id.layout_splash_overlay));
        // Dismissing the overlay also sets the navigation bar colour.
        assertEquals(Color.parseColor("#FAF6EF"), activity.getWindow().getNavigationBarColor());

        // A fresh activity that never hears onPageLoaded keeps its overlay at 24 s but loses it by
        // 25.5 s, so the fallback timeout lies between those two times.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleFor(24000);
        assertEquals(View.VISIBLE, visibility(R.id.layout_splash_overlay));
        idleFor(1500);
        assertEquals(View.GONE, visibility(R.id.layout_splash_overlay));
    }

    @Test
    public void backClosesSidebarThenGoesToDashboardThenBackThenExits() throws Exception {
        // The page reports Payments with the sidebar open. The two history entries let exactly one
        // goBack happen.
        Page.call(() -> Page.bridge(activity).updateNavigationState("Payments", true));
        shadowOf(webView).pushEntryToHistory("https://app.example/?view=login");
        shadowOf(webView).pushEntryToHistory("https://app.example/?view=pay");

        // First press: the open sidebar is closed by script.
        activity.onBackPressed();
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("mimbarCloseSidebar"));
        // Second press: a page other than the dashboard is sent to Dashboard by script, not by
        // history.
        activity.onBackPressed();
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("mimbarNavigate('Dashboard')"));
        // Third press goes back in history, which leaves one entry, so canGoBack is now false.
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        // With no history left, the first press only shows the exit prompt.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.exit_prompt), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // A second press with no clock advance falls inside the prompt's window and finishes the
        // activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backOnDashboardLoginOrLandingSkipsToHistory() throws Exception {
        shadowOf(webView).pushEntryToHistory("https://app.example/?view=login");
        // Page names appear to match case-insensitively: lowercase dashboard and capitalised Login
        // and Landing all go straight to history, with no Dashboard redirect. An entry is pushed
        // each round so canGoBack stays true.
        for (String page : new String[]{"dashboard", "Login", "Landing"}) {
            Page.call(() -> Page.bridge(activity).updateNavigationState(page, false));
            shadowOf(webView).pushEntryToHistory("https://app.example/?view=" + page);
            activity.onBackPressed();
        }
        // Three presses gave three goBack calls, so none of them became a script or an exit
        // prompt.
        assertEquals(3, shadowOf(webView).getGoBackInvocations());
    }

    @Test
    public void uploadsPickedFilesOrNothing() {
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        List<Uri[]> received = new ArrayList<>();
        Uri first = Uri.parse("content://files/1");
        Uri second = Uri.parse("content://files/2");

        // The chooser returns true once its intent starts; the activity keeps the callback until a
        // result comes back.
        assertTrue(chrome.onShowFileChooser(webView, received::add, chooserParams()));
        // Later results are delivered against this captured intent.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
        Intent many = new Intent();
        // A multi-select result arrives as ClipData, and its items reach the callback as an array
        // in the same order.
        many.setClipData(new ClipData("files", new String[]{"*/*"}, new ClipData.Item(first)));
        many.getClipData().addItem(new ClipData.Item(second));
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, many);
        assertArrayEquals(new Uri[]{first, second}, received.get(0));

        chrome.onShowFileChooser(webView, received::add, chooserParams());
        // A single pick arrives as plain data with no ClipData and still reaches the callback as a
        // one-element array.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(first));
        assertArrayEquals(new Uri[]{first}, received.get(1));

        chrome.onShowFileChooser(webView, received::add, chooserParams());
        // Cancelling still calls the callback, with null instead of an array.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertNull(received.get(2));

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // When no activity can handle the chooser, it returns false and shows a toast.
        assertFalse(chrome.onShowFileChooser(webView, received::add, chooserParams()));
        assertEquals("Cannot open file chooser", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Multi-select parameters for any type; createIntent yields GET_CONTENT, the action the test
     * expects to see started.
     */
    private static WebChromeClient.FileChooserParams chooserParams() {
        return new WebChromeClient.FileChooserParams() {
            @Override
            public int getMode() {
                return MODE_OPEN_MULTIPLE;
            }

            @Override
            public String[] getAcceptTypes() {
                return new String[]{"*/*"};
            }

            @Override
            public boolean isCaptureEnabled() {
                return false;
            }

            @Override
            public CharSequence getTitle() {
                return null;
            }

            @Override
            public String getFilenameHint() {
                return null;
            }

            @Override
            public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
            }
        };
    }

    @Test
    public void keepsSessionAndLanguageForNextStart() throws Exception {
        WebAppInterface bridge = Page.bridge(activity);
        // The token is trimmed on save and also set as a cookie; the language is kept for the next
        // start URL.
        Page.call(() -> bridge.saveSession(" tok9 ", "hi"));
        assertEquals("tok9", prefs().getString(MainActivity.KEY_TOKEN, null));
        assertTrue(CookieManager.getInstance().getCookie("https://app.example/").contains("mimbar_session_token=tok9"));
        Page.call(() -> bridge.saveLanguage("ta"));
        assertTrue(CookieManager.getInstance().getCookie("https://app.example/").contains("mimbar_lang=ta"));
        // A new activity builds its start URL from the values saved through the bridge.
        assertEquals("https://app.example/?view=login&app=android&token=tok9&lang=ta", startUrl());

        // Clearing the session drops the token from preferences and the URL but keeps the
        // language.
        Page.call(bridge::clearSession);
        assertNull(prefs().getString(MainActivity.KEY_TOKEN, null));
        assertEquals("https://app.example/?view=login&app=android&lang=ta", startUrl());
    }

    @Test
    public void toastsTrimmedMessagesAndTapsHaptics() throws Exception {
        WebAppInterface bridge = Page.bridge(activity);
        // The toast text is trimmed before it is shown.
        Page.call(() -> bridge.showToast("  Payment recorded  "));
        assertEquals("Payment recorded", ShadowToast.getTextOfLatestToast());
        Page.call(() -> bridge.showToast("   "));
        // A message that is blank after trimming shows nothing, so the count stays at the one
        // earlier toast.
        assertEquals(1, ShadowToast.shownToastCount());

        // Haptics are performed on the window's decor view with the KEYBOARD_TAP constant.
        Page.call(bridge::hapticFeedback);
        assertEquals(HapticFeedbackConstants.KEYBOARD_TAP,
                shadowOf(activity.getWindow().getDecorView()).lastHapticFeedbackPerformed());
    }
}
