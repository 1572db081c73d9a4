/*
 * Checks the bridge's receipt paths. Base64 PDF data is written under the app's external Documents
 * folder, then either shared through the FileProvider or saved with a toast. A share goes to an
 * installed messaging package, or to a chooser when none is present. Downloads come from a JDK
 * HttpServer on a loopback port whose handler records the request headers, so cookie and
 * user-agent forwarding can be checked. Work finishes on other threads, so await polls a condition
 * while idling the main looper and fails after ten seconds.
 */
package com.sylarex.mimbar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ReceiptTest {

    /**
     * A minimal byte sequence with a PDF header; saved files are compared against it byte for
     * byte.
     */
    private static final byte[] PDF = "%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);
    private static final String PDF_BASE64 = Base64.getEncoder().encodeToString(PDF);

    private MainActivity activity;
    private WebAppInterface bridge;
    private HttpServer server;
    /**
     * This map is concurrent because the server's handler thread writes it while the test thread
     * reads it. Only the first value of each header is kept.
     */
    private final Map<String, String> requestHeaders = new ConcurrentHashMap<>();

    @Before
    public void setUp() throws Exception {
        // FileProvider caches its roots, and each test gets new folders.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // The cache field is private and static, so reflection opens it. It is cleared so roots
        // left over from an earlier test's folders are not reused.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Fetched as the page would reach it, by the MimbarNative name on the WebView.
        bridge = Page.bridge(activity);
    }

    @After
    public void tearDown() {
        if (server != null) {
            // stop(0) closes the server at once, without waiting for exchanges still open.
            server.stop(0);
        }
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // This only registers the package name, with no activities, which is enough for the
        // activity to find the package as installed.
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    private File document(String name) {
        // Every saved file is expected here, in the app-specific Documents folder.
        return new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), name);
    }

    private void assertSharedTo(String packageName, String phone, Intent share) throws Exception {
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(packageName, share.getPackage());
        assertEquals("application/pdf", share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream must be a content URI from the app's FileProvider authority.
        assertEquals("com.sylarex.mimbar.fileprovider", uri.getAuthority());
        assertEquals("MIMBAR Jamat Chanda Receipt", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // With a phone, jid gets the address suffix and the phone-number and address extras get
        // the bare digits; without a phone all three are null.
        assertEquals(phone == null ? null : phone + "@s.whatsapp.net", share.getStringExtra("jid"));
        assertEquals(phone, share.getStringExtra(Intent.EXTRA_PHONE_NUMBER));
        assertEquals(phone, share.getStringExtra("address"));
    }

    @Test
    public void sharesReceiptToWhatsAppChat() throws Exception {
        install("com.whatsapp");
        // The phone is taken from the name, where ten digits get 91 in front to give 919876543210.
        // The data: prefix is dropped, the message is trimmed, and the file is stored as
        // Receipt.pdf rather than the given name.
        Page.call(() -> bridge.sharePdfDirectToWhatsApp(
                "data:application/pdf;base64," + PDF_BASE64, "Receipt_wa_9876543210.pdf", " Salaam "));

        Intent share = shadowOf(activity).getNextStartedActivity();
        assertSharedTo("com.whatsapp", "919876543210", share);
        assertEquals("Salaam", share.getStringExtra(Intent.EXTRA_TEXT));
        assertArrayEquals(PDF, Files.readAllBytes(document("Receipt.pdf").toPath()));
    }

    @Test
    public void sharesToWhatsAppBusinessOrChooserOrShowsError() throws Exception {
        // Two-argument overload with no package installed: the share falls back to a chooser that
        // wraps a share without a package, and a toast explains why.
        Page.call(() -> bridge.sharePdfDirectToWhatsApp(PDF_BASE64, "Receipt.pdf"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(R.string.share_receipt_title), chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertSharedTo(null, null, chooser.getParcelableExtra(Intent.EXTRA_INTENT));
        assertEquals(activity.getString(R.string.whatsapp_not_installed), ShadowToast.getTextOfLatestToast());

        // When only the second package is installed, the share targets it directly.
        install("com.whatsapp.w4b");
        Page.call(() -> bridge.sharePdfDirectToWhatsApp(PDF_BASE64, "Receipt.pdf"));
        assertEquals("com.whatsapp.w4b", shadowOf(activity).getNextStartedActivity().getPackage());

        // Empty data gives an error toast that carries the reason, and no activity is started.
        Page.call(() -> bridge.sharePdfDirectToWhatsApp("", "Receipt.pdf"));
        assertEquals("Error sharing receipt: Base64 data is empty", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void takesPhoneFromWaNamePrefixingTenDigitsOnly() throws Exception {
        install("com.whatsapp");
        // "+91 98765-43210" reduces to twelve digits, 919876543210, so nothing is added in front.
        // The uppercase .PDF is accepted.
        Page.call(() -> bridge.sharePdfDirectToWhatsApp(PDF_BASE64, "A_wa_+91 98765-43210.PDF"));
        assertSharedTo("com.whatsapp", "919876543210", shadowOf(activity).getNextStartedActivity());
        // A name with no digits after the marker is shared without phone extras, and the file
        // keeps its own name.
        Page.call(() -> bridge.sharePdfDirectToWhatsApp(PDF_BASE64, "B_wa_.pdf"));
        assertSharedTo("com.whatsapp", null, shadowOf(activity).getNextStartedActivity());
        assertTrue(document("B_wa_.pdf").exists());
    }

    @Test
    public void savesReceiptOrShowsError() throws Exception {
        // A name without .pdf gets the extension added: "Receipt 12" is saved as "Receipt 12.pdf".
        Page.call(() -> bridge.savePdfToDevice(PDF_BASE64, "Receipt 12"));
        assertEquals("Receipt saved: Receipt 12.pdf", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(PDF, Files.readAllBytes(document("Receipt 12.pdf").toPath()));

        // Data the decoder rejects is reported as a save error, not thrown to the page.
        Page.call(() -> bridge.savePdfToDevice("QUJDR", "Receipt.pdf"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error saving file: "));
        // Once the backslash counts as a separator, the last part of this name is a parent
        // reference, so it is refused.
        Page.call(() -> bridge.savePdfToDevice(PDF_BASE64, "files\\.."));
        assertEquals("Error saving file: Invalid file name", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fileUtilsDropsDataPrefixAndKeepsNamesInDocuments() throws Exception {
        // Directory parts are stripped, so the file lands directly in Documents as Receipt.PDF
        // with its case kept, and the data: prefix is dropped before decoding.
        File saved = FileUtils.saveBase64ToFile(activity, "data:application/pdf;base64,QUJD", "../../x/Receipt.PDF");
        assertEquals(document("Receipt.PDF"), saved);
        assertArrayEquals("ABC".getBytes(StandardCharsets.US_ASCII), Files.readAllBytes(saved.toPath()));
        // Only .pdf counts as the extension, so .pdf is added after .txt rather than replacing it.
        assertEquals("a.txt.pdf", FileUtils.saveBase64ToFile(activity, "QUJD", "a.txt").getName());
        // A blank name falls back to a generated name of the form Receipt_ followed by digits and
        // .pdf.
        assertTrue(FileUtils.saveBase64ToFile(activity, "QUJD", "  ").getName().matches("Receipt_\\d+\\.pdf"));
        // Called directly, FileUtils throws on null data instead of showing a toast.
        assertThrows(IllegalArgumentException.class, () -> FileUtils.saveBase64ToFile(activity, null, "a.pdf"));
    }

    private String serve() throws Exception {
        // Port 0 asks for any free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/files/", exchange -> {
            // HttpServer normalises header names, first letter uppercase and the rest lowercase,
            // which is why the key "User-agent" is read later.
            exchange.getRequestHeaders().forEach((name, values) -> requestHeaders.put(name, values.get(0)));
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.contains("notes") ? "notes".getBytes(StandardCharsets.US_ASCII) : PDF;
            // Paths containing "missing" get a 404, but a body is still sent.
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The base ends in /files/, so every URL built from it reaches the single handler.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/files/";
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // A wall-clock deadline is used because downloads run on real threads while the looper's
        // clock stays paused.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            // Each round idles the looper so that results posted to the main thread actually run.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void awaitToast(String start) throws InterruptedException {
        // valueOf turns a missing toast into "null", so startsWith never meets a null.
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(start));
    }

    @Test
    public void downloadsReceiptWithSessionAndSharesIt() throws Exception {
        install("com.whatsapp");
        String base = serve();
        // The cookie is set for the server's own URL; the download request must carry it.
        CookieManager.getInstance().setCookie(base, "portal_session=abc");
        Page.call(() -> bridge.triggerUrlDownload(base + "receipt", "Receipt_wa_9876543210.pdf", "Salaam"));

        // peek leaves the intent in place so the next line can take it.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertSharedTo("com.whatsapp", "919876543210", share);
        assertEquals("Salaam", share.getStringExtra(Intent.EXTRA_TEXT));
        // As with a direct share, a name with a phone is stored as Receipt.pdf.
        assertArrayEquals(PDF, Files.readAllBytes(document("Receipt.pdf").toPath()));
        assertTrue(requestHeaders.get("Cookie").contains("portal_session=abc"));
        assertTrue(requestHeaders.get("User-agent").endsWith(" MIMBAR_Android/1.0"));
    }

    @Test
    public void downloadListenerOpensApksToastsOtherFilesAndErrors() throws Exception {
        String base = serve();
        WebView webView = activity.findViewById(R.id.web_view);
        DownloadListener listener = shadowOf(webView).getDownloadListener();

        // An APK MIME type leads to an ACTION_VIEW intent typed as a package archive once the
        // download is done.
        listener.onDownloadStart(base + "mimbar.apk", "UA", null, "application/vnd.android.package-archive", 0);
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());

        // The filename comes from the Content-Disposition header; a file that is not an APK is
        // saved and then reported by a toast.
        listener.onDownloadStart(base + "notes", "UA", "attachment; filename=\"notes.txt\"", "text/plain", 5);
        awaitToast("Downloaded: notes.txt");
        assertArrayEquals("notes".getBytes(StandardCharsets.US_ASCII), Files.readAllBytes(document("notes.txt").toPath()));

        listener.onDownloadStart(base + "missing.pdf", "UA", null, "application/pdf", 0);
        // A non-2xx status is reported with its code, here 404.
        awaitToast("Download failed (HTTP 404)");

        int closedPort;
        // Binds and then closes a socket to get a loopback port that nothing listens on, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        listener.onDownloadStart("http://127.0.0.1:" + closedPort + "/r.pdf", "UA", null, "application/pdf", 0);
        awaitToast("Download error: ");
        // The failed downloads start nothing, because the APK intent was already taken above.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
