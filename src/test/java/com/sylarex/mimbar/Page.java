package com.sylarex.mimbar;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

/** The page's side of the app: the "MimbarNative" bridge, called as the WebView calls it. */
final class Page {

    private Page() {
    }

    static WebAppInterface bridge(MainActivity activity) {
        WebView webView = activity.findViewById(R.id.web_view);
        return (WebAppInterface) shadowOf(webView).getJavascriptInterface("MimbarNative");
    }

    /** Runs the call on a thread other than the main one, then idles the main looper. */
    static void call(Runnable call) throws InterruptedException {
        Thread thread = new Thread(call);
        thread.start();
        thread.join();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
