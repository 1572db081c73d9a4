/*
 * Hosts the app's web front end in a WebView and links it to Android for session and language
 * persistence, file uploads, downloads, sharing, pull-to-refresh and back navigation. onCreate
 * finds the views and runs the setup methods. It then rebuilds the start URL and seeds cookies
 * from SharedPreferences before the first load. The token and language live in two places at once,
 * the preferences file and the CookieManager store, and the save and clear methods update both and
 * flush the cookies. After every finished page a script is injected that hooks clicks, downloads,
 * navigation and scroll tracking, and it calls back through the MimbarNative interface. Downloads
 * run on a short-lived background thread and hand the saved file back to the UI thread, which
 * opens an installer or a share intent.
 */
package com.sylarex.mimbar;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends AppCompatActivity {

    /**
     * Start page. onCreate keeps its existing view parameter and appends app, then token and lang
     * when they are saved, so a saved token abc and language en give the query
     * view=login&app=android&token=abc&lang=en.
     */
    private static final String TARGET_URL = "https://app.example/?view=login";
    /**
     * Origin used as the scope of every cookie this class sets. It is also the prefix for download
     * URLs that have neither a scheme nor a leading slash.
     */
    private static final String BASE_URL = "https://app.example/";
    /**
     * Preference file and keys that hold the trimmed token and language. onCreate reads both back
     * to rebuild the start URL and the cookies on the next launch.
     */
    public static final String PREFS_NAME = "mimbar_prefs";
    public static final String KEY_TOKEN = "session_token";
    public static final String KEY_LANG = "user_lang";

    /**
     * Handles token and language independently. A null or blank value leaves that preference and
     * its cookie untouched, so passing an empty language updates only the token. Values are
     * trimmed before use, and both preference writes share one editor committed by a single apply.
     */
    public void saveSessionPrefs(String token, String lang) {
        SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
        if (token != null && !token.trim().isEmpty()) {
            token = token.trim();
            editor.putString(KEY_TOKEN, token);
            // Save cookie specifically for this domain
            CookieManager cm = CookieManager.getInstance();
            // max-age 2592000 seconds is 30 days (30 × 86400), and the language cookie below uses
            // 31536000, which is 365 days. Scoping to the base URL with path=/ makes the cookie go
            // with every request to the site.
            cm.setCookie(BASE_URL, "mimbar_session_token=" + token + "; path=/; max-age=2592000; SameSite=Lax");
        }
        if (lang != null && !lang.trim().isEmpty()) {
            lang = lang.trim();
            editor.putString(KEY_LANG, lang);
            // Save cookie specifically for this domain
            CookieManager cm = CookieManager.getInstance();
            cm.setCookie(BASE_URL, "mimbar_lang=" + lang + "; path=/; max-age=31536000; SameSite=Lax");
        }
        // apply writes the preferences asynchronously. flush pushes the cookie changes to
        // persistent storage right away instead of waiting for the WebView's own periodic sync.
        editor.apply();
        CookieManager.getInstance().flush();
    }

    /**
     * Same language handling as in saveSessionPrefs, but on its own: a null or blank value does
     * nothing at all, not even a flush. The injected script's sync loop runs at install and every
     * 1500 ms. It takes token and lang from the URL query or else from localStorage. It calls
     * MimbarNative.saveSession when a token exists, or MimbarNative.saveLanguage when only a
     * language does.
     */
    public void saveLanguagePref(String lang) {
        if (lang != null && !lang.trim().isEmpty()) {
            lang = lang.trim();
            getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                    .edit()
                    .putString(KEY_LANG, lang)
                    .apply();
            CookieManager cm = CookieManager.getInstance();
            cm.setCookie(BASE_URL, "mimbar_lang=" + lang + "; path=/; max-age=31536000; SameSite=Lax");
            CookieManager.getInstance().flush();
        }
    }

    /**
     * Drops only the token; the language preference and cookie stay. The cookie is overwritten
     * with an empty value and max-age=0, which expires it at once. The injected script's logout
     * hook likewise removes the token from localStorage, expires the same cookie on the page side
     * and calls MimbarNative.clearSession.
     */
    public void clearSessionPrefs() {
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .edit()
                .remove(KEY_TOKEN)
                .apply();
        CookieManager cm = CookieManager.getInstance();
        cm.setCookie(BASE_URL, "mimbar_session_token=; path=/; max-age=0; SameSite=Lax");
        CookieManager.getInstance().flush();
    }

    /**
     * Bound by findViewById in onCreate. The setup methods and WebView callbacks use these without
     * null checks, except layoutSplashOverlay, so they must be assigned before any setup method
     * runs.
     */
    private WebView webView;
    private ProgressBar progressBar;
    private CustomSwipeRefreshLayout swipeRefresh;
    private View layoutOffline;
    private View layoutSplashOverlay;

    /**
     * Set on the first dismissSplashLoader call so the fade runs once per showing. The retry
     * button sets it back to false when it shows the overlay again. It is read and written only
     * inside UI-thread code.
     */
    private boolean splashDismissed = false;

    /**
     * Callback the WebView handed to onShowFileChooser, held until the chooser result arrives. At
     * most one is pending at a time. It is set to null after it receives a value or when the
     * chooser cannot be launched.
     */
    private ValueCallback<Uri[]> fileUploadCallback;
    /**
     * Registered in setupFileChooser during onCreate and launched by onShowFileChooser.
     */
    private ActivityResultLauncher<Intent> fileChooserLauncher;

    /**
     * Time of the last back press that showed the exit prompt. Starting at 0 means the first press
     * on a root page always prompts, since the elapsed time then far exceeds 2000 ms.
     */
    private long lastBackPressTime = 0;

    /**
     * Scroll flag read by the pull-to-refresh check. volatile so that a value written through
     * setWebCanScrollUp from a non-UI thread is seen when the callback reads it on the UI thread.
     * onPageStarted resets it to false for each new page.
     */
    private volatile boolean webCanScrollUp = false;

    // Navigation state from WebView
    private String currentActivePage = "Dashboard";
    /**
     * Page name and drawer state as last known to the back handler. setNavigationState updates
     * them. The back handler also overwrites them right after it asks the page to change, without
     * waiting for confirmation.
     */
    private boolean isSidebarDrawerOpen = false;

    /**
     * A null or blank page name is ignored so the last known page stays, but the drawer flag is
     * always taken as given: ("  ", true) keeps "Dashboard" and marks the drawer open. The
     * injected script's MutationObserver sends MimbarNative.updateNavigationState the data-page of
     * the mimbarCurrentPageMarker element (or Dashboard). It also sends whether the sidebar has
     * aria-expanded true or is wider than 50 px.
     */
    public void setNavigationState(String page, boolean isSidebarOpen) {
        if (page != null && !page.trim().isEmpty()) {
            this.currentActivePage = page.trim();
        }
        this.isSidebarDrawerOpen = isSidebarOpen;
    }

    /**
     * Callable from any thread, since the work is posted to the UI thread. The splashDismissed
     * check there turns every call after the first into a no-op until the retry button resets it.
     * Callers here are the 25-second fallback timer from onCreate and the main-frame error
     * handler.
     */
    public void dismissSplashLoader() {
        runOnUiThread(() -> {
            if (splashDismissed) return;
            // The injected script polls every 100 ms, and on body mutations, for a visible login
            // form, dashboard or landing element. 200 ms after finding one it calls
            // MimbarNative.onPageLoaded, once per document.
            splashDismissed = true;

            // Restore the navigation bar color and visibility flags
            try {
                // Restores a light navigation bar. Any exception is swallowed so the overlay still
                // fades when the window rejects these calls.
                getWindow().setNavigationBarColor(Color.parseColor("#FAF6EF"));
                View decorView = getWindow().getDecorView();
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            } catch (Exception e) {}

            // Fades over 450 ms and only then sets GONE, so the overlay leaves the layout and
            // stops taking touches; alpha 0 alone would leave it in place. Nothing runs if it is
            // already hidden. The retry button restores alpha to 1 because this fade leaves it at
            // 0.
            if (layoutSplashOverlay != null && layoutSplashOverlay.getVisibility() == View.VISIBLE) {
                layoutSplashOverlay.animate()
                        .alpha(0f)
                        .setDuration(450)
                        .withEndAction(() -> layoutSplashOverlay.setVisibility(View.GONE));
            }
        });
    }

    /**
     * Order matters here. The splash-exit listener is set before super.onCreate, the layout before
     * findViewById, and the views before the setup methods that use them. The cookies are written
     * and flushed before loadUrl so the very first request carries them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Remove the system splash screen as soon as it exits
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From API 31 the system splash view is removed as soon as its exit is signalled. This
            // hands over to the layout's own splash overlay, which stays until dismissSplashLoader
            // fades it.
            getSplashScreen().setOnExitAnimationListener(splashScreenView -> {
                splashScreenView.remove();
            });
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Find views
        webView = findViewById(R.id.web_view);
        progressBar = findViewById(R.id.progress_bar);
        swipeRefresh = findViewById(R.id.swipe_refresh);
        layoutOffline = findViewById(R.id.layout_offline);
        layoutSplashOverlay = findViewById(R.id.layout_splash_overlay);
        // setupFileChooser calls registerForActivityResult, which has to happen before the
        // activity is started, so it runs here in onCreate. The 25-second postDelayed below forces
        // dismissSplashLoader even when no load signals readiness. It does nothing if the overlay
        // was already dismissed.
        Button btnRetry = findViewById(R.id.btn_retry_connection);

        // Initialize file chooser launcher
        setupFileChooser();

        // Configure WebView settings
        setupWebView();

        // Configure SwipeRefreshLayout
        setupSwipeRefresh();

        // Handle back navigation (WebView history)
        setupBackNavigation();

        // Fallback: force-dismiss the splash loader after 25 seconds
        new Handler(Looper.getMainLooper()).postDelayed(this::dismissSplashLoader, 25000);

        // Offline retry button action
        if (btnRetry != null) {
            // Retry puts the UI back into its loading state. It hides the offline view, shows the
            // splash overlay at full opacity, clears splashDismissed so a later
            // dismissSplashLoader fades it again, and reloads. A second main-frame failure lands
            // in onReceivedError, which dismisses the overlay and shows the offline view again.
            btnRetry.setOnClickListener(v -> {
                layoutOffline.setVisibility(View.GONE);
                if (layoutSplashOverlay != null) {
                    layoutSplashOverlay.setAlpha(1.0f);
                    layoutSplashOverlay.setVisibility(View.VISIBLE);
                }
                splashDismissed = false;
                webView.setVisibility(View.VISIBLE);
                webView.reload();
            });
        }

        // Load URL with state preservation
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Null when never saved, and for the token after clearSessionPrefs. Null or blank values
        // are skipped both in the URL and in the cookies.
        String savedToken = prefs.getString(KEY_TOKEN, null);
        String savedLang = prefs.getString(KEY_LANG, null);

        // buildUpon keeps the view=login query from TARGET_URL, and appendQueryParameter adds
        // encoded pairs after it, in the order app, token, lang.
        Uri.Builder uriBuilder = Uri.parse(TARGET_URL).buildUpon();
        uriBuilder.appendQueryParameter("app", "android");
        if (savedToken != null && !savedToken.trim().isEmpty()) {
            uriBuilder.appendQueryParameter("token", savedToken.trim());
        }
        if (savedLang != null && !savedLang.trim().isEmpty()) {
            uriBuilder.appendQueryParameter("lang", savedLang.trim());
        }
        
        String finalUrl = uriBuilder.build().toString();

        // Inject the saved session state into the cookie store
        CookieManager cm = CookieManager.getInstance();
        // Cookie acceptance is enabled again here before writing. mimbar_native=android is set on
        // every launch for 365 days. The token and language cookies repeat what saveSessionPrefs
        // writes, with the same lifetimes, so they are restored even when only the preferences
        // survived.
        cm.setAcceptCookie(true);
        cm.setAcceptThirdPartyCookies(webView, true);
        cm.setCookie(BASE_URL, "mimbar_native=android; path=/; max-age=31536000; SameSite=Lax");
        if (savedToken != null && !savedToken.trim().isEmpty()) {
            cm.setCookie(BASE_URL, "mimbar_session_token=" + savedToken.trim() + "; path=/; max-age=2592000; SameSite=Lax");
        }
        if (savedLang != null && !savedLang.trim().isEmpty()) {
            cm.setCookie(BASE_URL, "mimbar_lang=" + savedLang.trim() + "; path=/; max-age=31536000; SameSite=Lax");
        }
        // Flushed before loadUrl so the cookies written above are committed first.
        cm.flush();

        // Load main URL
        webView.loadUrl(finalUrl);
    }

    /**
     * Flushing on pause and again on stop writes the cookies the page set during the session to
     * storage before the process can be killed in the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        CookieManager.getInstance().flush();
    }

    @Override
    protected void onStop() {
        super.onStop();
        CookieManager.getInstance().flush();
    }

    /**
     * Configures the WebView once: its settings, user agent and cookies, the MimbarNative bridge
     * object, the download listener, the chrome client for progress, console and file picking, and
     * the client that routes URLs and handles page start, finish and errors.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        webView.setBackgroundColor(Color.parseColor("#FAF6EF"));
        WebSettings settings = webView.getSettings();
        // JavaScript and DOM storage are enabled because the injected script runs inside the page
        // and reads the token and language from localStorage.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);

        // Append an app identifier to the User-Agent
        String defaultUA = settings.getUserAgentString();
        // The suffix is appended to the platform's default agent. triggerDirectDownload reads this
        // same string back and sends it as the User-Agent for its downloads.
        settings.setUserAgentString(defaultUA + " MIMBAR_Android/1.0");

        // Set up CookieManager for cookies sync
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies are accepted for this WebView too. The bridge object registered next
        // is exposed to page scripts as window.MimbarNative, and the injected script checks that
        // it exists before each call.
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        // Set up Javascript interface
        webView.addJavascriptInterface(new WebAppInterface(this), "MimbarNative");

        // Handle direct download events
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            // Downloads the WebView starts itself are handed to handleDownload with no custom
            // greeting. The reported content length is not used.
            handleDownload(url, userAgent, contentDisposition, mimetype, null);
        });

        // Setup WebChromeClient for progress, console logging and the file chooser
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Below 100 the top bar shows the percentage. At 100 it hides and the
                // pull-to-refresh spinner stops, which onPageFinished also does.
                if (newProgress < 100) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                } else {
                    progressBar.setVisibility(View.GONE);
                    swipeRefresh.setRefreshing(false);
                }
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Page console output goes to logcat under MIMBAR_CONSOLE with its source and
                // line. Returning true marks the message as handled.
                Log.d("MIMBAR_CONSOLE", consoleMessage.message() + " -- From line "
                        + consoleMessage.lineNumber() + " of "
                        + consoleMessage.sourceId());
                return true;
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Cancel existing callback if any
                if (fileUploadCallback != null) {
                    fileUploadCallback.onReceiveValue(null);
                }
                fileUploadCallback = filePathCallback;

                Intent intent = fileChooserParams.createIntent();
                try {
                    fileChooserLauncher.launch(intent);
                } catch (ActivityNotFoundException e) {
                    // When no app can show the chooser, the stored callback is dropped and false
                    // is returned. That tells the WebView the chooser was not opened and this
                    // callback will not be called.
                    fileUploadCallback = null;
                    Toast.makeText(MainActivity.this, "Cannot open file chooser", Toast.LENGTH_SHORT).show();
                    return false;
                }
                return true;
            }
        });

        // Handle WebViewClient navigation rules
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Rules are tried in order: app deep links and WhatsApp addresses, then APK links,
                // then any host outside the app's own; everything else stays in the WebView.
                // Returning true means the WebView does not load the URL itself.
                String url = request.getUrl().toString();

                // Handle deep links (whatsapp, tel, mailto, sms)
                if (url.startsWith("whatsapp:") || url.contains("wa.me") || url.contains("api.whatsapp.com")
                        || url.startsWith("tel:") || url.startsWith("mailto:") || url.startsWith("sms:")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        Toast.makeText(MainActivity.this, "App not installed for this action", Toast.LENGTH_SHORT).show();
                        return true;
                    }
                }

                // Handle APK file download URLs in WebView (opens external installer)
                if (url.toLowerCase().endsWith(".apk") || url.toLowerCase().contains(".apk?") || url.contains("mimbar.apk")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        // Fall through to the remaining rules if no app can handle it
                    }
                }

                // External links open in external browser
                if (!isAppHost(request.getUrl().getHost())) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        return false;
                    }
                }

                // Keep web URLs loaded inside the WebView
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Each new page starts with webCanScrollUp false, so a stale value from the last
                // page cannot block pull-to-refresh. It also starts with the offline view hidden
                // and the WebView shown again.
                super.onPageStarted(view, url, favicon);
                // Reset scroll position flags on page change
                webCanScrollUp = false;
                // Reset layout to online mode
                layoutOffline.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // BRIDGE_JS is evaluated after every finished page. It returns early when
                // window.__MIMBAR_NATIVE_BRIDGE_INSTALLED__ is already set, so repeated finish
                // events in one document install it once, while a new document gets a fresh copy.
                // It wraps HTMLAnchorElement.click and adds a capturing document click handler, a
                // MutationObserver on the body, scroll and touch listeners, and timers at 100, 200
                // and 1500 ms.
                progressBar.setVisibility(View.GONE);
                // In the script, links with blob: or data: URLs are read into a data URL and sent
                // to MimbarNative.sharePdfDirectToWhatsApp. Links to /_stcore/stream or /media/,
                // or with a .pdf download name, go to MimbarNative.triggerUrlDownload. Both get a
                // greeting from the text parameter of the page's first WhatsApp link, or a fixed
                // default. Other anchor clicks proceed normally.
                swipeRefresh.setRefreshing(false);

                // Inject the native app integrations (navigation bridge, scroll sync)
                webView.evaluateJavascript(BRIDGE_JS, null);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Handle offline errors gracefully if it's main frame
                if (request.isForMainFrame()) {
                    dismissSplashLoader();
                    webView.setVisibility(View.GONE);
                    layoutOffline.setVisibility(View.VISIBLE);
                    swipeRefresh.setRefreshing(false);
                }
            }
        });
    }

    /**
     * Triggers direct manual download from JavaScript Bridge
     */
    public void triggerDirectDownload(String url, String fileName) {
        // Same as the three-argument form with no greeting, so the shared file gets the fixed
        // default greeting.
        triggerDirectDownload(url, fileName, null);
    }

    /**
     * Builds a Content-Disposition from fileName and declares application/pdf, so handleDownload
     * takes the PDF path unless the URL or the name mentions .apk. The WebView's current
     * User-Agent is sent, so the server sees the same agent as for page requests.
     */
    public void triggerDirectDownload(String url, String fileName, String greeting) {
        handleDownload(url, webView.getSettings().getUserAgentString(), "attachment; filename=\"" + fileName + "\"", "application/pdf", greeting);
    }

    /**
     * Downloads a file using the WebView's cookies and user agent, then opens or shares it
     */
    private void handleDownload(String url, String userAgent, String contentDisposition, String mimetype, String customGreeting) {
        // A null or empty URL is ignored without any toast.
        if (url == null || url.isEmpty()) return;

        // Convert relative URLs to absolute URLs
        String absoluteUrl = url;
        // A leading slash is resolved against the app origin, and a URL without a scheme is
        // appended to BASE_URL. Both /media/r.pdf and media/r.pdf end up as the origin followed by
        // /media/r.pdf. URLs with a scheme, blob: and data: included, are kept as they are.
        if (url.startsWith("/")) {
            absoluteUrl = "https://app.example" + url;
        } else if (Uri.parse(url).getScheme() == null) {
            absoluteUrl = BASE_URL + url;
        }
        final String finalAbsoluteUrl = absoluteUrl;

        // Detect if it's an APK update file
        boolean isApk = finalAbsoluteUrl.toLowerCase().contains(".apk") ||
                        (mimetype != null && mimetype.equalsIgnoreCase("application/vnd.android.package-archive")) ||
                        (contentDisposition != null && contentDisposition.toLowerCase().contains(".apk"));

        // The URL, the MIME type and the Content-Disposition can each mark the file as an APK. The
        // first toast depends on that and on the MIME type. Toasts go through runOnUiThread so
        // they show on the UI thread whichever thread calls this method.
        if (isApk) {
            runOnUiThread(() -> Toast.makeText(MainActivity.this, "Downloading MIMBAR APK...", Toast.LENGTH_SHORT).show());
        } else if (mimetype != null && mimetype.contains("pdf")) {
            runOnUiThread(() -> Toast.makeText(MainActivity.this, "Preparing receipt...", Toast.LENGTH_SHORT).show());
        } else {
            runOnUiThread(() -> Toast.makeText(MainActivity.this, "Preparing document...", Toast.LENGTH_SHORT).show());
        }

        // Guess suggested file name
        String guessedName = URLUtil.guessFileName(finalAbsoluteUrl, contentDisposition, mimetype);
        // URLUtil.guessFileName falls back to downloadfile.bin when its inputs give no name. That
        // result, or an empty one, is replaced by mimbar.apk, or else by Receipt_ plus the current
        // epoch milliseconds and .pdf.
        if (guessedName == null || guessedName.isEmpty() || guessedName.equalsIgnoreCase("downloadfile.bin")) {
            guessedName = isApk ? "mimbar.apk" : "Receipt_" + System.currentTimeMillis() + ".pdf";
        }

        // Ensure APK extension is exactly .apk
        if (isApk) {
            // An APK name always ends in .apk and defaults to mimbar.apk. A non-APK name gains
            // .pdf only when the MIME type mentions pdf, so other types keep the guessed name.
            if (!guessedName.toLowerCase().endsWith(".apk")) {
                guessedName = "mimbar.apk";
            }
        } else {
            // Ensure PDF extension
            if (!guessedName.toLowerCase().endsWith(".pdf") && mimetype != null && mimetype.contains("pdf")) {
                guessedName += ".pdf";
            }
        }

        // Support dynamic phone parsing from filename suffix "_wa_PHONE.pdf" (non-APK)
        String targetPhone = null;
        // The injected script's enrichFilename appends _wa_ and the digits of the page's first
        // WhatsApp link to download names. For Receipt_wa_9876543210.pdf, waIdx is 7 and pdfIdx is
        // 21, and since 21 > 11 the phone is the substring from 11 to 21, 9876543210. The regex
        // then strips _wa_9876543210, leaving Receipt.pdf.
        if (!isApk && guessedName.contains("_wa_")) {
            int waIdx = guessedName.indexOf("_wa_");
            int pdfIdx = guessedName.toLowerCase().lastIndexOf(".pdf");
            if (pdfIdx > waIdx + 4) {
                targetPhone = guessedName.substring(waIdx + 4, pdfIdx);
            }
            // Clean the filename of phone suffix
            guessedName = guessedName.replaceAll("_wa_[+\\d\\s-]+", "");
        }

        // Effectively final copies for the background lambda. phone stays null for APKs and for
        // names without a usable _wa_ part.
        final String phone = targetPhone;
        final String fileName = guessedName;

        // Run network download on background thread
        ExecutorService downloadExecutor = Executors.newSingleThreadExecutor();
        // Each download gets its own single-thread executor. Shutting it down right after
        // submitting lets the queued task finish and then ends the thread, so nothing is kept
        // between downloads.
        downloadExecutor.execute(() -> {
            try {
                // blob: and data: URLs cannot be opened with HttpURLConnection, so they stop here
                // silently after the preparing toast. The injected script sends such links to
                // sharePdfDirectToWhatsApp instead.
                if (finalAbsoluteUrl.startsWith("blob:") || finalAbsoluteUrl.startsWith("data:")) return;

                // A plain GET that follows redirects, with 20-second connect and read timeouts. A
                // timeout or other I/O failure lands in the catch below as an error toast.
                HttpURLConnection connection = (HttpURLConnection) new URL(finalAbsoluteUrl).openConnection();
                connection.setRequestMethod("GET");
                connection.setInstanceFollowRedirects(true);
                connection.setConnectTimeout(20000);
                connection.setReadTimeout(20000);

                // Inject cookies from webview to maintain session logins
                String cookies = CookieManager.getInstance().getCookie(finalAbsoluteUrl);
                // The WebView's cookies for this URL are copied into the request, so the server
                // sees the same logged-in session. The agent passed by the caller is copied the
                // same way.
                if (cookies != null && !cookies.isEmpty()) {
                    connection.setRequestProperty("Cookie", cookies);
                }
                if (userAgent != null && !userAgent.isEmpty()) {
                    connection.setRequestProperty("User-Agent", userAgent);
                }

                connection.connect();

                // Only HTTP 200 saves a file. Any other status, 206 included, shows its code in a
                // failure toast and nothing is written.
                int responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // Files go to the app-specific Documents directory on external storage, or to
                    // the internal cache when that directory is unavailable and null comes back.
                    // An existing file with the same name is overwritten, because FileOutputStream
                    // truncates it.
                    File downloadDir = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
                    if (downloadDir == null) {
                        downloadDir = getCacheDir();
                    }

                    File file = new File(downloadDir, fileName);

                    try (InputStream inputStream = connection.getInputStream();
                         FileOutputStream outputStream = new FileOutputStream(file)) {
                        // Copies in 8 KB chunks until read returns -1. try-with-resources closes
                        // both streams even when a read or write fails, and that failure then
                        // reaches the outer catch.
                        byte[] buffer = new byte[8192];
                        int len;
                        while ((len = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, len);
                        }
                        outputStream.flush();
                    }

                    // Trigger action on UI thread
                    runOnUiThread(() -> {
                        // Back on the UI thread to start activities and show toasts. An APK is
                        // opened with an install intent that also carries FLAG_ACTIVITY_NEW_TASK.
                        // If that intent cannot be started, a toast shows the exception message.
                        if (isApk) {
                            Toast.makeText(MainActivity.this, "Download complete. Opening installer...", Toast.LENGTH_SHORT).show();
                            try {
                                // The installer reads the file through the URI that
                                // FileUtils.getFileUri returns, under the read grant added below.
                                Uri apkUri = FileUtils.getFileUri(MainActivity.this, file);
                                Intent installIntent = new Intent(Intent.ACTION_VIEW);
                                installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                                installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(installIntent);
                            } catch (Exception instEx) {
                                Toast.makeText(MainActivity.this, "Cannot open installer: " + instEx.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // Open share intent directly for PDF receipts
                            if (fileName.toLowerCase().endsWith(".pdf") || (mimetype != null && mimetype.contains("pdf"))) {
                                shareFileViaWhatsApp(file, phone, customGreeting);
                            } else {
                                Toast.makeText(MainActivity.this, "Downloaded: " + fileName, Toast.LENGTH_LONG).show();
                            }
                        }
                    });

                } else {
                    // responseCode is effectively final, so the lambda can capture it.
                    runOnUiThread(() -> Toast.makeText(MainActivity.this, "Download failed (HTTP " + responseCode + ")", Toast.LENGTH_SHORT).show());
                }
            } catch (Exception e) {
                // Any exception, from a malformed URL to a failed write, ends in this toast with
                // its message.
                runOnUiThread(() -> Toast.makeText(MainActivity.this, "Download error: " + e.getMessage(), Toast.LENGTH_SHORT).show());
            }
        });
        // Lets the thread end once this download is done
        downloadExecutor.shutdown();
    }

    /**
     * Shares a file with WhatsApp or WhatsApp Business, falling back to the share sheet
     */
    public void shareFileViaWhatsApp(File file) {
        // Shares with no phone and the default greeting.
        shareFileViaWhatsApp(file, null, null);
    }

    public void shareFileViaWhatsApp(File file, String phone) {
        // Shares with the given phone and the default greeting.
        shareFileViaWhatsApp(file, phone, null);
    }

    /**
     * Builds one ACTION_SEND intent for the PDF and carries the greeting several ways at once: the
     * clipboard, the ClipData item, EXTRA_TEXT and sms_body. That way a receiver that reads any
     * one of them gets it. Any failure, including no URI for the file or no app to start, ends in
     * a toast.
     */
    public void shareFileViaWhatsApp(File file, String phone, String customGreeting) {
        try {
            Uri uri = FileUtils.getFileUri(this, file);
            
            // A null or blank greeting falls back to the fixed text, and a given one is trimmed.
            String finalGreeting = (customGreeting != null && !customGreeting.trim().isEmpty()) 
                    ? customGreeting.trim() 
                    : "Assalamu Alaikum, please find attached your official Jamat Chanda Receipt from MIMBAR. Jazakallah Khair!";

            // Copy the greeting text message to the system clipboard
            try {
                // A clipboard failure is swallowed so the share still goes ahead.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    clipboard.setPrimaryClip(ClipData.newPlainText("Receipt Greeting", finalGreeting));
                }
            } catch (Exception clipError) {
                // Ignore if clipboard is busy or blocks write operations
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("application/pdf");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

            // Attach ClipData carrying both the text and the stream
            ClipData.Item item = new ClipData.Item(finalGreeting, null, uri);
            // The ClipData lists both MIME types and holds the greeting together with the file
            // URI. The read-grant flag added below also covers URIs carried in ClipData, so the
            // receiving app can open the file.
            ClipData clipData = new ClipData("Receipt", new String[] { "application/pdf", "text/plain" }, item);
            shareIntent.setClipData(clipData);

            // Include pre-filled text as EXTRA_TEXT
            shareIntent.putExtra(Intent.EXTRA_TEXT, finalGreeting);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "MIMBAR Jamat Chanda Receipt");

            // For SMS apps
            shareIntent.putExtra("sms_body", finalGreeting);

            // Grant the receiving app read access to the file URI
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // Only digits are kept. +91 98765-43210 becomes 919876543210 and keeps its 12 digits,
            // while 98765 43210 becomes 9876543210, which at 10 digits gets 91 prepended. The
            // result fills the jid extra as the number followed by @s.whatsapp.net, plus the
            // phone-number and address extras.
            if (phone != null && !phone.trim().isEmpty()) {
                // Clean phone (remove all non-numeric characters)
                String cleanPhone = phone.replaceAll("[^0-9]", "");
                if (cleanPhone.length() == 10) {
                    cleanPhone = "91" + cleanPhone; // Default to India prefix
                }
                // Set custom WhatsApp extra JID
                shareIntent.putExtra("jid", cleanPhone + "@s.whatsapp.net");
                shareIntent.putExtra(Intent.EXTRA_PHONE_NUMBER, cleanPhone);
                shareIntent.putExtra("address", cleanPhone);
            }

            // com.whatsapp is preferred over com.whatsapp.w4b. With neither installed, the user
            // gets a toast and the system chooser over the same intent.
            String targetPackage = null;
            if (isPackageInstalled("com.whatsapp")) {
                targetPackage = "com.whatsapp";
            } else if (isPackageInstalled("com.whatsapp.w4b")) {
                targetPackage = "com.whatsapp.w4b";
            }

            if (targetPackage != null) {
                // Send directly to the installed WhatsApp app
                shareIntent.setPackage(targetPackage);
                // Targeting the package sends the intent straight to that app. If it has no
                // matching activity, startActivity throws and the catch below shows the toast.
                startActivity(shareIntent);
            } else {
                // Show a warning and fallback to generic share sheet
                Toast.makeText(MainActivity.this, getString(R.string.whatsapp_not_installed), Toast.LENGTH_LONG).show();
                startActivity(Intent.createChooser(shareIntent, getString(R.string.share_receipt_title)));
            }
        } catch (Exception e) {
            Toast.makeText(MainActivity.this, "Could not open WhatsApp: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Checks whether a host belongs to the app's own web origin (or local development hosts)
     */
    private boolean isAppHost(String host) {
        // Matching is case-insensitive. The app host itself or any subdomain of it passes, but a
        // host that only ends with the same text without the separating dot fails. localhost and
        // the emulator's alias for the host machine's loopback also count. A null host returns
        // false.
        if (host == null) return false;
        String h = host.toLowerCase();
        return h.equals("app.example") || h.endsWith(".app.example")
                || h.equals("localhost") || h.equals("10.0.2.2");
    }

    /**
     * Verification helper for targeted packages
     */
    private boolean isPackageInstalled(String packageName) {
        // A package the package manager reports as unknown counts as not installed. The
        // GET_ACTIVITIES flag only adds activity info to the lookup result.
        try {
            getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The trigger distance is 180 dp converted to pixels: at density 2.75 that is (int)(180 ×
     * 2.75) = 495 px of pull before a refresh starts.
     */
    private void setupSwipeRefresh() {
        // Custom color scheme for swipe refresh
        swipeRefresh.setColorSchemeResources(R.color.primary, R.color.accent_gold);
        // Increase pull-down distance (180dp)
        float density = getResources().getDisplayMetrics().density;
        int triggerDistance = (int) (180 * density);
        swipeRefresh.setDistanceToTriggerSync(triggerDistance);

        // A refresh reloads the page. The spinner is cleared by progress reaching 100, by
        // onPageFinished or by a main-frame error.
        swipeRefresh.setOnRefreshListener(() -> webView.reload());

        // Returning true means the child can still scroll up, so the layout does not start a
        // refresh. The script sends MimbarNative.updateScrollState true when scrolled more than 5
        // px, measured over the window and its known inner containers, or while a dialog is open.
        // It sends only on a change, and the WebView's own scroll position does not show those
        // inner containers.
        swipeRefresh.setOnChildScrollUpCallback((parent, child) -> {
            // Priority 1: JS payload indicates page has been scrolled down.
            if (webCanScrollUp) {
                return true;
            }
            // Priority 2: Check native WebView scroll capabilities.
            return webView != null && (webView.canScrollVertically(-1) || webView.getScrollY() > 0);
        });
    }

    /**
     * Registered during onCreate. A chooser result becomes the URIs of every ClipData item when
     * several files were picked, otherwise a single URI from getData. It is null on cancel or an
     * empty result, which the WebView takes as no selection. A pending callback is answered once
     * and then cleared.
     */
    private void setupFileChooser() {
        fileChooserLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // A result that arrives with no pending callback is dropped.
                    if (fileUploadCallback == null) {
                        return;
                    }

                    Uri[] results = null;
                    if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                        if (result.getData().getClipData() != null) {
                            int count = result.getData().getClipData().getItemCount();
                            results = new Uri[count];
                            for (int i = 0; i < count; i++) {
                                results[i] = result.getData().getClipData().getItemAt(i).getUri();
                            }
                        } else if (result.getData().getData() != null) {
                            results = new Uri[]{result.getData().getData()};
                        }
                    }

                    fileUploadCallback.onReceiveValue(results);
                    fileUploadCallback = null;
                }
        );
    }

    /**
     * The callback is enabled from the start and handles every back press itself, so the activity
     * only finishes through the explicit finish below. The checks run in order, and each step that
     * acts returns.
     */
    private void setupBackNavigation() {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Priority 1: If drawer sidebar is expanded, collapse it
                if (isSidebarDrawerOpen) {
                    // mimbarCloseSidebar, defined by the injected script, clicks the first sidebar
                    // close control it finds. Failing that, it sends a mousedown near the right
                    // edge of the main area. The flag is cleared at once, so a second press moves
                    // on to the next step even if the page has not reported yet.
                    webView.evaluateJavascript("if (window.mimbarCloseSidebar) { window.mimbarCloseSidebar(); }", null);
                    isSidebarDrawerOpen = false;
                    return;
                }

                // Priority 2: If the active page is NOT Dashboard, Login or Landing, navigate to Dashboard
                if (currentActivePage != null &&
                    !currentActivePage.equalsIgnoreCase("Dashboard") &&
                    !currentActivePage.equalsIgnoreCase("Login") &&
                    !currentActivePage.equalsIgnoreCase("Landing")) {
                    // Any current page other than Dashboard, Login or Landing, compared ignoring
                    // case, sends the page back to Dashboard. In the script, mimbarNavigate clicks
                    // the button keyed btn_bnav_dash or else the first sidebar radio label. It
                    // scrolls to the top at once and again after 50, 150, 300 and 500 ms.
                    webView.evaluateJavascript("if (window.mimbarNavigate) { window.mimbarNavigate('Dashboard'); }", null);
                    currentActivePage = "Dashboard";
                    return;
                }

                // Priority 3: Handle standard WebView browser navigation history
                if (webView.canGoBack()) {
                    // History is used only on Dashboard, Login or Landing with the drawer closed.
                    // While the WebView has an earlier entry, back steps through it.
                    webView.goBack();
                } else {
                    // Priority 4: Double-back-press to exit
                    if (System.currentTimeMillis() - lastBackPressTime < 2000) {
                        // Exiting needs two presses within 2000 ms. A press at 10000 ms shows the
                        // prompt and one at 11500 ms finishes. One at 12500 ms would only show the
                        // prompt again and restart the window.
                        finish();
                    } else {
                        lastBackPressTime = System.currentTimeMillis();
                        Toast.makeText(MainActivity.this, getString(R.string.exit_prompt), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Read-only access to the flag used by the pull-to-refresh check.
     */
    public boolean canWebScrollUp() {
        return webCanScrollUp;
    }

    /**
     * Writes the flag read by the pull-to-refresh check. A new page start resets it to false
     * whatever was set here.
     */
    public void setWebCanScrollUp(boolean webCanScrollUp) {
        this.webCanScrollUp = webCanScrollUp;
    }

    /**
     * Native-web bridge script injected after each page load
     */
    private static final String BRIDGE_JS = "javascript:(function() {" +
            "  if (window.__MIMBAR_NATIVE_BRIDGE_INSTALLED__) return;" +
            "  window.__MIMBAR_NATIVE_BRIDGE_INSTALLED__ = true;" +

            "  function extractTargetPhone() {" +
            "    try {" +
            "      var waAnchor = document.querySelector('a[href*=\"wa.me/\"], a[href*=\"api.whatsapp.com/send\"]');" +
            "      if (waAnchor) {" +
            "        var m = waAnchor.href.match(/(?:wa\\.me\\/|phone=)(\\d+)/);" +
            "        if (m && m[1]) return m[1];" +
            "      }" +
            "    } catch(e) {}" +
            "    return null;" +
            "  }" +

            "  function extractGreeting() {" +
            "    try {" +
            "      var waAnchor = document.querySelector('a[href*=\"wa.me/\"], a[href*=\"api.whatsapp.com/send\"]');" +
            "      if (waAnchor) {" +
            "        var url = new URL(waAnchor.href, window.location.origin);" +
            "        var txt = url.searchParams.get('text');" +
            "        if (txt) return decodeURIComponent(txt);" +
            "      }" +
            "    } catch(e) {}" +
            "    return 'Assalamu Alaikum, please find attached your official Jamat Chanda Receipt from MIMBAR. Jazakallah Khair!';" +
            "  }" +

            "  function enrichFilename(name) {" +
            "    var fn = name || 'Receipt.pdf';" +
            "    if (fn.indexOf('_wa_') === -1) {" +
            "      var ph = extractTargetPhone();" +
            "      if (ph) { fn = fn.replace(/\\.pdf$/i, '') + '_wa_' + ph + '.pdf'; }" +
            "    }" +
            "    return fn;" +
            "  }" +

            // ─── Hook programmatic A.click() clicks ───
            "  var origAnchorClick = HTMLAnchorElement.prototype.click;" +
            "  HTMLAnchorElement.prototype.click = function() {" +
            "    try {" +
            "      var href = this.getAttribute('href') || this.href;" +
            "      var download = enrichFilename(this.getAttribute('download'));" +
            "      var greeting = extractGreeting();" +
            "      if (href) {" +
            "        if (href.startsWith('blob:') || href.startsWith('data:')) {" +
            "          fetch(href)" +
            "            .then(function(r) { return r.blob(); })" +
            "            .then(function(blob) {" +
            "              var reader = new FileReader();" +
            "              reader.onloadend = function() {" +
            "                if (window.MimbarNative && window.MimbarNative.sharePdfDirectToWhatsApp) {" +
            "                  window.MimbarNative.sharePdfDirectToWhatsApp(reader.result, download, greeting);" +
            "                }" +
            "              };" +
            "              reader.readAsDataURL(blob);" +
            "            })" +
            "            .catch(function(e) { console.error('Blob error:', e); });" +
            "          return;" +
            "        } else if (href.indexOf('/_stcore/stream') !== -1 || href.indexOf('/media/') !== -1 || (download && download.toLowerCase().indexOf('.pdf') !== -1)) {" +
            "          if (window.MimbarNative && window.MimbarNative.triggerUrlDownload) {" +
            "            window.MimbarNative.triggerUrlDownload(href, download, greeting);" +
            "            return;" +
            "          }" +
            "        }" +
            "      }" +
            "    } catch(err) { console.error('Anchor hook error:', err); }" +
            "    return origAnchorClick.apply(this, arguments);" +
            "  };" +

            // ─── Scroll-to-Top Enforcer ───
            "  window.scrollAllToTop = function(instant) {" +
            "    try {" +
            "      var opts = instant ? { top: 0, left: 0, behavior: 'instant' } : { top: 0, left: 0, behavior: 'smooth' };" +
            "      window.scrollTo(opts);" +
            "      if (document.documentElement) document.documentElement.scrollTop = 0;" +
            "      if (document.body) document.body.scrollTop = 0;" +
            "      var scrollers = document.querySelectorAll('section.main, [data-testid=\"stAppViewContainer\"], [data-testid=\"stMain\"], [data-testid=\"stSidebarUserContent\"], .main, [data-testid=\"stMainBlockContainer\"]');" +
            "      for (var i = 0; i < scrollers.length; i++) {" +
            "        if (scrollers[i]) {" +
            "          scrollers[i].scrollTop = 0;" +
            "          try { scrollers[i].scrollTo(opts); } catch(e){}" +
            "        }" +
            "      }" +
            "    } catch(err) {}" +
            "  };" +

            "  function enforceScrollToTop() {" +
            "    window.scrollAllToTop(true);" +
            "    setTimeout(function() { window.scrollAllToTop(true); }, 50);" +
            "    setTimeout(function() { window.scrollAllToTop(true); }, 150);" +
            "    setTimeout(function() { window.scrollAllToTop(true); }, 300);" +
            "    setTimeout(function() { window.scrollAllToTop(true); }, 500);" +
            "  }" +

            // ─── Programmatic Tab Navigation Client-Side Handler ───
            "  window.mimbarNavigate = function(targetPage) {" +
            "    try {" +
            "      if (window.MimbarNative && window.MimbarNative.hapticFeedback) {" +
            "        window.MimbarNative.hapticFeedback();" +
            "      }" +
            "      enforceScrollToTop();" +
            "      var keyName = '';" +
            "      var radioIdx = -1;" +
            "      if (targetPage === 'Dashboard') { keyName = 'btn_bnav_dash'; radioIdx = 0; }" +
            "      else if (targetPage === 'Payments') { keyName = 'btn_bnav_pay'; radioIdx = 3; }" +
            "      else if (targetPage === 'Register' || targetPage === 'Families') { keyName = 'btn_bnav_reg'; radioIdx = 1; }" +
            "      else if (targetPage === 'Expenses') { keyName = 'btn_bnav_exp'; radioIdx = 4; }" +
            "      var btn = document.querySelector('.st-key-' + keyName + ' button, button[key=\"' + keyName + '\"]');" +
            "      if (btn) {" +
            "        btn.click();" +
            "        enforceScrollToTop();" +
            "        return;" +
            "      }" +
            "      var labels = document.querySelectorAll('[data-testid=\"stSidebar\"] div[data-testid=\"stRadio\"] [role=\"radiogroup\"] > label, [data-testid=\"stSidebar\"] [role=\"radiogroup\"] label');" +
            "      if (radioIdx >= 0 && labels && labels[radioIdx]) {" +
            "        labels[radioIdx].click();" +
            "        var inp = labels[radioIdx].querySelector('input');" +
            "        if (inp) inp.click();" +
            "        enforceScrollToTop();" +
            "        return;" +
            "      }" +
            "    } catch(e) {}" +
            "  };" +

            // ─── Client-Side Hamburger Toggle Bridge ───
            "  window.mimbarToggleMenu = function() {" +
            "    try {" +
            "      if (window.MimbarNative && window.MimbarNative.hapticFeedback) {" +
            "        window.MimbarNative.hapticFeedback();" +
            "      }" +
            "      var sidebar = document.querySelector('[data-testid=\"stSidebar\"]');" +
            "      var isExpanded = sidebar && (sidebar.getAttribute('aria-expanded') === 'true' || sidebar.offsetWidth > 60);" +
            "      if (isExpanded) {" +
            "        window.mimbarCloseSidebar();" +
            "      } else {" +
            "        var openSel = ['[data-testid=\"stSidebarCollapsedControl\"] button', '[data-testid=\"stSidebarCollapsedControl\"]', '[data-testid=\"collapsedControl\"] button', '[data-testid=\"collapsedControl\"]', 'button[aria-label*=\"Expand sidebar\" i]', 'button[aria-label*=\"Open sidebar\" i]', 'header button[kind=\"headerNoPadding\"]', 'header button[data-testid=\"baseButton-headerNoPadding\"]', '[data-testid=\"stHeader\"] button', '[data-testid=\"stSidebarCollapseButton\"] button'];" +
            "        for (var i = 0; i < openSel.length; i++) {" +
            "          var el = document.querySelector(openSel[i]);" +
            "          if (el) { el.click(); break; }" +
            "        }" +
            "      }" +
            "    } catch(e) {}" +
            "  };" +

            // ─── Drawer Closure Bridge (Back Button Handler) ───
            "  window.mimbarCloseSidebar = function() {" +
            "    try {" +
            "      var closeSel = ['[data-testid=\"stSidebarCollapseButton\"] button', '[data-testid=\"stSidebar\"] button[aria-label*=\"Close\" i]', '[data-testid=\"stSidebar\"] button[aria-label*=\"Collapse\" i]', '[data-testid=\"stSidebar\"] button[kind=\"headerNoPadding\"]'];" +
            "      for (var i = 0; i < closeSel.length; i++) {" +
            "        var el = document.querySelector(closeSel[i]);" +
            "        if (el) { el.click(); return; }" +
            "      }" +
            "      var m = document.querySelector('section.main') || document.querySelector('[data-testid=\"stAppViewContainer\"]');" +
            "      if (m) m.dispatchEvent(new MouseEvent('mousedown', { bubbles: true, cancelable: true, view: window, clientX: window.innerWidth - 10, clientY: window.innerHeight / 2 }));" +
            "    } catch(e) {}" +
            "  };" +

            // ─── Preemptive Click Interceptor ───
            "  document.addEventListener('click', function(e) {" +
            "    try {" +
            "      var touchTarget = e.target && e.target.closest('button, [role=\"button\"], [role=\"radio\"], .mimbar-bnav-item');" +
            "      if (touchTarget && window.MimbarNative && window.MimbarNative.hapticFeedback) {" +
            "        window.MimbarNative.hapticFeedback();" +
            "      }" +
            "      var bnavItem = e.target && e.target.closest('.mimbar-bnav-item');" +
            "      if (bnavItem) {" +
            "        var navTargetPage = bnavItem.getAttribute('data-nav');" +
            "        if (navTargetPage === 'Menu') {" +
            "          e.preventDefault(); e.stopPropagation();" +
            "          window.mimbarToggleMenu();" +
            "          return;" +
            "        }" +
            "        if (navTargetPage) {" +
            "          var keyName = '';" +
            "          var radioIdx = -1;" +
            "          if (navTargetPage === 'Dashboard') { keyName = 'btn_bnav_dash'; radioIdx = 0; }" +
            "          else if (navTargetPage === 'Payments') { keyName = 'btn_bnav_pay'; radioIdx = 3; }" +
            "          else if (navTargetPage === 'Register' || navTargetPage === 'Families') { keyName = 'btn_bnav_reg'; radioIdx = 1; }" +
            "          else if (navTargetPage === 'Expenses') { keyName = 'btn_bnav_exp'; radioIdx = 4; }" +
            "          var pBtn = document.querySelector('.st-key-' + keyName + ' button');" +
            "          if (pBtn) {" +
            "            e.preventDefault(); e.stopPropagation();" +
            "            pBtn.click();" +
            "            enforceScrollToTop();" +
            "            return;" +
            "          }" +
            "          var rLabels = document.querySelectorAll('[data-testid=\"stSidebar\"] div[data-testid=\"stRadio\"] [role=\"radiogroup\"] > label, [data-testid=\"stSidebar\"] [role=\"radiogroup\"] label');" +
            "          if (radioIdx >= 0 && rLabels && rLabels[radioIdx]) {" +
            "            e.preventDefault(); e.stopPropagation();" +
            "            rLabels[radioIdx].click();" +
            "            var inp = rLabels[radioIdx].querySelector('input');" +
            "            if (inp) inp.click();" +
            "            enforceScrollToTop();" +
            "            return;" +
            "          }" +
            "        }" +
            "      }" +
            "      var navTarget = e.target && e.target.closest('[data-testid=\"stSidebar\"] [role=\"radiogroup\"] label, [data-testid=\"stSidebar\"] div[data-testid=\"stRadio\"] label, .mimbar-bnav-item, button[data-testid=\"baseButton-secondary\"], button[data-testid=\"baseButton-primary\"]');" +
            "      if (navTarget) {" +
            "        enforceScrollToTop();" +
            "      }" +
            "      var btn = e.target && e.target.closest('button');" +
            "      if (btn) {" +
            "        var btnText = (btn.innerText || '').trim();" +
            "        if (btnText.indexOf('Record') !== -1 || btnText.indexOf('ادائیگی') !== -1 || btnText.indexOf('दर्ज') !== -1 || btnText.indexOf('பதிவு') !== -1) {" +
            "          if (window.MimbarNative && window.MimbarNative.showToast) {" +
            "            window.MimbarNative.showToast('⏳ Processing payment, please wait...');" +
            "          }" +
            "        } else if (btnText.indexOf('Logout') !== -1 || btnText.indexOf('لاگ آؤٹ') !== -1 || btnText.indexOf('लॉगआउट') !== -1 || btnText.indexOf('வெளியேறு') !== -1) {" +
            "          try {" +
            "            localStorage.removeItem('mimbar_session_token');" +
            "            document.cookie = 'mimbar_session_token=; path=/; max-age=0; SameSite=Lax';" +
            "            if (window.MimbarNative && window.MimbarNative.clearSession) {" +
            "              window.MimbarNative.clearSession();" +
            "            }" +
            "          } catch(e) {}" +
            "        }" +
            "      }" +
            "      var anchor = e.target && e.target.closest('a[download], a[href*=\"/_stcore/stream\"], a[href*=\"/media/\"]');" +
            "      if (anchor) {" +
            "        var href = anchor.getAttribute('href') || anchor.href;" +
            "        var filename = enrichFilename(anchor.getAttribute('download'));" +
            "        var greeting = extractGreeting();" +
            "        if (href) {" +
            "          if (href.startsWith('blob:') || href.startsWith('data:')) {" +
            "            e.preventDefault(); e.stopPropagation();" +
            "            fetch(href).then(function(r) { return r.blob(); }).then(function(blob) {" +
            "              var reader = new FileReader();" +
            "              reader.onloadend = function() {" +
            "                if (window.MimbarNative && window.MimbarNative.sharePdfDirectToWhatsApp) {" +
            "                  window.MimbarNative.sharePdfDirectToWhatsApp(reader.result, filename, greeting);" +
            "                }" +
            "              };" +
            "              reader.readAsDataURL(blob);" +
            "            });" +
            "          } else if (href.indexOf('/_stcore/stream') !== -1 || href.indexOf('/media/') !== -1 || filename.toLowerCase().indexOf('.pdf') !== -1) {" +
            "            e.preventDefault(); e.stopPropagation();" +
            "            if (window.MimbarNative && window.MimbarNative.triggerUrlDownload) {" +
            "              window.MimbarNative.triggerUrlDownload(href, filename, greeting);" +
            "            }" +
            "          }" +
            "        }" +
            "      }" +
            "    } catch(err) { console.error('Click error:', err); }" +
            "  }, true);" +

            // ─── DOM Observer ───
            "  try {" +
            "    var lastToastMsg = '';" +
            "    var observer = new MutationObserver(function() {" +
            "      var marker = document.getElementById('mimbarCurrentPageMarker');" +
            "      var curPage = marker ? marker.getAttribute('data-page') : null;" +
            "      var sb = document.querySelector('[data-testid=\"stSidebar\"]');" +
            "      var isSbOpen = sb ? (sb.getAttribute('aria-expanded') === 'true' || sb.offsetWidth > 50) : false;" +
            "      if (window.MimbarNative && window.MimbarNative.updateNavigationState) {" +
            "        window.MimbarNative.updateNavigationState(curPage || 'Dashboard', isSbOpen);" +
            "      }" +
            "      var toasts = document.querySelectorAll('[data-testid=\"stToast\"]');" +
            "      for (var i = 0; i < toasts.length; i++) {" +
            "        var txt = (toasts[i].innerText || '').trim();" +
            "        if (txt && txt !== lastToastMsg) {" +
            "          lastToastMsg = txt;" +
            "          if (window.MimbarNative && window.MimbarNative.showToast) {" +
            "            window.MimbarNative.showToast(txt);" +
            "          }" +
            "        }" +
            "      }" +
            "      var receiptBox = document.querySelector('div[style*=\"background: linear-gradient(135deg, #0D2F27\"], div[style*=\"background: linear-gradient(135deg, #1b5e20\"], div[style*=\"background-color: #FAF6EF\"], div[style*=\"background-color: #f1f8e9\"]');" +
            "      if (receiptBox && !receiptBox.__mimbarScrolled__) {" +
            "        receiptBox.__mimbarScrolled__ = true;" +
            "        setTimeout(function() {" +
            "          receiptBox.scrollIntoView({ behavior: 'smooth', block: 'start' });" +
            "        }, 150);" +
            "        var alertEl = document.querySelector('.stAlert');" +
            "        var msg = (alertEl && alertEl.innerText) || '✅ Payment recorded successfully!';" +
            "        if (window.MimbarNative && window.MimbarNative.showToast) {" +
            "          window.MimbarNative.showToast(msg.trim());" +
            "        }" +
            "      }" +
            "      var hdr = document.getElementById('mimbarStickyHeader');" +
            "      if (hdr && !hdr.__mimbarPinned__) {" +
            "        hdr.__mimbarPinned__ = true;" +
            "        var p = hdr;" +
            "        while (p && p.parentElement && !p.parentElement.classList.contains('block-container') && !(p.parentElement.getAttribute('data-testid') || '').includes('stMainBlockContainer')) {" +
            "          p.style.setProperty('position', '-webkit-sticky', 'important');" +
            "          p.style.setProperty('position', 'sticky', 'important');" +
            "          p.style.setProperty('top', '0px', 'important');" +
            "          p.style.setProperty('z-index', '99990', 'important');" +
            "          p.style.setProperty('background-color', '#FAF6EF', 'important');" +
            "          p = p.parentElement;" +
            "        }" +
            "        if (p) {" +
            "          p.style.setProperty('position', '-webkit-sticky', 'important');" +
            "          p.style.setProperty('position', 'sticky', 'important');" +
            "          p.style.setProperty('top', '0px', 'important');" +
            "          p.style.setProperty('z-index', '99990', 'important');" +
            "          p.style.setProperty('background-color', '#FAF6EF', 'important');" +
            "        }" +
            "      }" +
            "      if (typeof splashDismissed === 'undefined' || !splashDismissed) {" +
            "        checkAppRendered();" +
            "      }" +
            "    });" +
            "    observer.observe(document.body, { childList: true, subtree: true });" +
            "  } catch(obsErr) {}" +

            // ─── Pull-to-Refresh Synchronizer ───
            "  var lastCanUp = false;" +
            "  function getScrollTop() {" +
            "    var st = 0;" +
            "    if (window.scrollY) st = Math.max(st, window.scrollY);" +
            "    if (window.pageYOffset) st = Math.max(st, window.pageYOffset);" +
            "    if (document.documentElement && document.documentElement.scrollTop) {" +
            "      st = Math.max(st, document.documentElement.scrollTop);" +
            "    }" +
            "    if (document.body && document.body.scrollTop) {" +
            "      st = Math.max(st, document.body.scrollTop);" +
            "    }" +
            "    var scrollers = document.querySelectorAll('section.main, [data-testid=\"stAppViewContainer\"], [data-testid=\"stMain\"], [data-testid=\"stSidebarUserContent\"], .main, [data-testid=\"stMainBlockContainer\"]');" +
            "    for (var i = 0; i < scrollers.length; i++) {" +
            "      if (scrollers[i] && scrollers[i].scrollTop) {" +
            "        st = Math.max(st, scrollers[i].scrollTop);" +
            "      }" +
            "    }" +
            "    return st;" +
            "  }" +
            "  function syncScrollState(e) {" +
            "    try {" +
            "      var dialog = document.querySelector('[role=\"dialog\"], [data-testid=\"stDialog\"]');" +
            "      if (dialog) {" +
            "        if (!lastCanUp) {" +
            "          lastCanUp = true;" +
            "          if (window.MimbarNative && window.MimbarNative.updateScrollState) {" +
            "            window.MimbarNative.updateScrollState(true);" +
            "          }" +
            "        }" +
            "        return;" +
            "      }" +
            "      var st = getScrollTop();" +
            "      if (e && e.target && typeof e.target.scrollTop === 'number') {" +
            "        st = Math.max(st, e.target.scrollTop);" +
            "      }" +
            "      var canUp = st > 5;" +
            "      if (canUp !== lastCanUp) {" +
            "        lastCanUp = canUp;" +
            "        if (window.MimbarNative && window.MimbarNative.updateScrollState) {" +
            "          window.MimbarNative.updateScrollState(canUp);" +
            "        }" +
            "      }" +
            "    } catch(err) {}" +
            "  }" +
            "  window.addEventListener('scroll', syncScrollState, { capture: true, passive: true });" +
            "  document.addEventListener('scroll', syncScrollState, { capture: true, passive: true });" +
            "  window.addEventListener('touchstart', syncScrollState, { capture: true, passive: true });" +
            "  window.addEventListener('touchmove', syncScrollState, { capture: true, passive: true });" +
            "  window.addEventListener('touchend', syncScrollState, { capture: true, passive: true });" +
            "  setInterval(syncScrollState, 200);" +

            // ─── Session & Language Synchronizer ───
            "  function syncSessionAndLanguage() {" +
            "    try {" +
            "      var url = new URL(window.location.href);" +
            "      var urlToken = url.searchParams.get('token');" +
            "      var urlLang = url.searchParams.get('lang');" +
            "      var token = urlToken || localStorage.getItem('mimbar_session_token');" +
            "      var lang = urlLang || localStorage.getItem('mimbar_lang');" +
            "      if (token && window.MimbarNative && window.MimbarNative.saveSession) {" +
            "        window.MimbarNative.saveSession(token, lang || '');" +
            "      } else if (lang && window.MimbarNative && window.MimbarNative.saveLanguage) {" +
            "        window.MimbarNative.saveLanguage(lang);" +
            "      }" +
            "    } catch(e) {}" +
            "  }" +
            "  syncSessionAndLanguage();" +
            "  setInterval(syncSessionAndLanguage, 1500);" +

            // ─── Loading Render Polling Loop ───
            "  var splashDismissed = false;" +
            "  function checkAppRendered() {" +
            "    if (splashDismissed) return true;" +
            "    try {" +
            "      var hasLoginForm = document.querySelector('form input[type=\"password\"], form [data-testid=\"stTextInput\"] input, .login-title-h1, button[kind=\"primaryFormSubmit\"]');" +
            "      var hasDashboard = document.getElementById('mimbarStickyHeader') || document.querySelector('[data-testid=\"stMetricValue\"]');" +
            "      var hasLanding = document.querySelector('.lx-hero-title, .lx-nav-brand');" +
            "      var readyEl = hasLoginForm || hasDashboard || hasLanding;" +
            "      if (readyEl && (readyEl.offsetHeight > 0 || readyEl.offsetWidth > 0 || (readyEl.getClientRects && readyEl.getClientRects().length > 0))) {" +
            "        splashDismissed = true;" +
            "        setTimeout(function() {" +
            "          if (window.MimbarNative && window.MimbarNative.onPageLoaded) {" +
            "            window.MimbarNative.onPageLoaded();" +
            "          }" +
            "        }, 200);" +
            "        return true;" +
            "      }" +
            "    } catch(e) {}" +
            "    return false;" +
            "  }" +
            "  var splashPoll = setInterval(function() {" +
            "    if (checkAppRendered()) {" +
            "      clearInterval(splashPoll);" +
            "    }" +
            "  }, 100);" +
            "})();";

}
