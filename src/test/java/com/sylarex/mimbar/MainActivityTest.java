package com.sylarex.mimbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void opensPortalWithSavedSession() {
        RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS_NAME, 0).edit()
                .putString(MainActivity.KEY_TOKEN, " tok123 ").putString(MainActivity.KEY_LANG, "ur").commit();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.web_view);

        assertEquals("https://app.example/?view=login&app=android&token=tok123&lang=ur",
                shadowOf(webView).getLastLoadedUrl());
        String cookies = CookieManager.getInstance().getCookie("https://app.example/");
        assertTrue(cookies, cookies.contains("mimbar_native=android"));
        assertTrue(cookies, cookies.contains("mimbar_session_token=tok123"));
        assertTrue(cookies, cookies.contains("mimbar_lang=ur"));
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.getUserAgentString().endsWith(" MIMBAR_Android/1.0"));
        assertNotNull(shadowOf(webView).getJavascriptInterface("MimbarNative"));
    }
}
