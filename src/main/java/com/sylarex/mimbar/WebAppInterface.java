/*
 * Bridges page script in a WebView to the hosting Activity, with most methods forwarding to
 * MainActivity when the host is one and doing nothing otherwise. For PDFs, base64 data is decoded
 * through FileUtils into a stored file under a name cut to its last path segment, then shared or
 * reported with a toast. The share path reads an optional phone number embedded in the file name.
 * Work that touches views or starts activities is posted with runOnUiThread, since bridge calls
 * arrive off the UI thread.
 */
package com.sylarex.mimbar;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import java.io.File;

public class WebAppInterface {
    /**
     * The only state; every bridge method acts through this activity, reaching MainActivity-only
     * features by casting it.
     */
    private final Activity activity;

    public WebAppInterface(Activity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void sharePdfDirectToWhatsApp(String base64Data, String fileName) {
        // A null caption makes the three-argument overload use its default message.
        sharePdfDirectToWhatsApp(base64Data, fileName, null);
    }

    @JavascriptInterface
    public void sharePdfDirectToWhatsApp(String base64Data, String fileName, String outMessage) {
        // Any exception inside, including a file name rejected by baseFileName, ends as a long
        // toast instead of reaching the page.
        activity.runOnUiThread(() -> {
            try {
                String cleanFileName = fileName;
                String extractedPhone = null;

                // Parse the injected file name structured as name_wa_phone.pdf
                if (fileName != null && fileName.contains("_wa_")) {
                    // Besides extracting the phone, the name is later stripped of the marker plus
                    // any following run of digits, plus signs, spaces and hyphens, so
                    // receipt_wa_9876543210.pdf is stored as receipt.pdf.
                    int waMarkerIdx = fileName.indexOf("_wa_");
                    int extIdx = fileName.toLowerCase().lastIndexOf(".pdf");
                    // Skips extraction when no .pdf follows the marker (the index is then -1) or
                    // nothing lies between them.
                    if (extIdx > waMarkerIdx + 4) {
                        // For receipt_wa_9876543210.pdf the marker is at 7 and .pdf at 21, giving
                        // the substring from 11 to 21, 9876543210.
                        extractedPhone = fileName.substring(waMarkerIdx + 4, extIdx);
                    }
                    // Strip "_wa_[phone]" from the file name that gets stored
                    cleanFileName = fileName.replaceAll("_wa_[+\\d\\s-]+", "");
                }

                // The cleaned name is cut to its last path segment before FileUtils sees it.
                File pdfFile = FileUtils.saveBase64ToFile(activity, base64Data, baseFileName(cleanFileName));
                // A MainActivity host does its own sharing; the intent below is built only for
                // other activity types.
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).shareFileViaWhatsApp(pdfFile, extractedPhone, outMessage);
                } else {
                    String message = "Assalamu Alaikum, please find attached your official Jamat Chanda Receipt from MIMBAR. Jazakallah Khair!";
                    if (outMessage != null && !outMessage.trim().isEmpty()) {
                        message = outMessage.trim();
                    }

                    Uri contentUri = FileUtils.getFileUri(activity, pdfFile);
                    Intent pdfIntent = new Intent(Intent.ACTION_SEND);
                    pdfIntent.setType("application/pdf");
                    pdfIntent.putExtra(Intent.EXTRA_STREAM, contentUri);

                    // Attach the caption text alongside the PDF via ClipData
                    ClipData.Item captionItem = new ClipData.Item(message, null, contentUri);
                    // The caption travels both in ClipData, alongside the content URI, and as
                    // EXTRA_TEXT; the read-grant flag added below also covers URIs carried in
                    // ClipData.
                    ClipData clipData = new ClipData(
                            "Receipt", new String[]{"application/pdf", "text/plain"}, captionItem
                    );
                    pdfIntent.setClipData(clipData);

                    // Also pass the caption and subject as plain extras
                    pdfIntent.putExtra(Intent.EXTRA_TEXT, message);
                    pdfIntent.putExtra(Intent.EXTRA_SUBJECT, "MIMBAR Jamat Chanda Receipt");
                    pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    // Target the recipient chat when a phone number was supplied
                    if (extractedPhone != null && !extractedPhone.isEmpty()) {
                        String cleanPhone = extractedPhone.replaceAll("[^0-9]", "");
                        if (cleanPhone.length() == 10) {
                            cleanPhone = "91" + cleanPhone;
                        }
                        String waJid = cleanPhone + "@s.whatsapp.net";
                        pdfIntent.putExtra("jid", waJid);
                        pdfIntent.putExtra(Intent.EXTRA_PHONE_NUMBER, cleanPhone);
                        pdfIntent.putExtra("address", cleanPhone);
                    }

                    String targetPackage = null;
                    // com.whatsapp is preferred over com.whatsapp.w4b; if neither is installed no
                    // package is set and the system resolves the send intent among matching apps.
                    if (isPackageInstalled("com.whatsapp", activity)) {
                        targetPackage = "com.whatsapp";
                    } else if (isPackageInstalled("com.whatsapp.w4b", activity)) {
                        targetPackage = "com.whatsapp.w4b";
                    }

                    if (targetPackage != null) {
                        pdfIntent.setPackage(targetPackage);
                    }
                    activity.startActivity(pdfIntent);
                }
            } catch (Exception e) {
                Toast.makeText(activity, "Error sharing receipt: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Takes the text after the last forward or back slash, or the whole name when neither occurs,
     * since max(-1,-1)+1 is 0; a/b\c.pdf gives c.pdf. Null passes through, and . or .. throws.
     */
    private static String baseFileName(String name) {
        if (name == null) {
            return null;
        }
        String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        if (base.equals(".") || base.equals("..")) {
            throw new IllegalArgumentException("Invalid file name");
        }
        return base;
    }

    private boolean isPackageInstalled(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            // Only NameNotFoundException maps to false; other exceptions propagate to the caller's
            // catch.
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @JavascriptInterface
    public void triggerUrlDownload(String url, String fileName) {
        triggerUrlDownload(url, fileName, null);
    }

    @JavascriptInterface
    public void triggerUrlDownload(String url, String fileName, String greeting) {
        // With a host other than MainActivity the request is silently ignored.
        activity.runOnUiThread(() -> {
            if (activity instanceof MainActivity) {
                ((MainActivity) activity).triggerDirectDownload(url, fileName, greeting);
            }
        });
    }

    @JavascriptInterface
    public void savePdfToDevice(String base64Data, String fileName) {
        activity.runOnUiThread(() -> {
            try {
                // Same decode-and-store path as sharing, but no _wa_ marker is stripped from the
                // name.
                File downloadedFile = FileUtils.saveBase64ToFile(activity, base64Data, baseFileName(fileName));
                Toast.makeText(activity, "Receipt saved: " + downloadedFile.getName(), Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Toast.makeText(activity, "Error saving file: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    @JavascriptInterface
    public void showToast(String message) {
        // Blank messages are dropped before posting, so no empty toast is shown.
        if (message != null && !message.trim().isEmpty()) {
            activity.runOnUiThread(() -> Toast.makeText(activity, message.trim(), Toast.LENGTH_SHORT).show());
        }
    }

    @JavascriptInterface
    public void onPageLoaded() {
        // This and the state-forwarding methods below call MainActivity directly on the calling
        // bridge thread, without runOnUiThread.
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).dismissSplashLoader();
        }
    }

    @JavascriptInterface
    public void updateScrollState(boolean canScrollUp) {
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).setWebCanScrollUp(canScrollUp);
        }
    }

    @JavascriptInterface
    public void saveSession(String token, String lang) {
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).saveSessionPrefs(token, lang);
        }
    }

    @JavascriptInterface
    public void saveLanguage(String lang) {
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).saveLanguagePref(lang);
        }
    }

    @JavascriptInterface
    public void clearSession() {
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).clearSessionPrefs();
        }
    }

    @JavascriptInterface
    public void hapticFeedback() {
        activity.runOnUiThread(() -> {
            // Failures are swallowed, so a missing window or haptic error has no effect on the
            // page.
            try {
                View rootView = activity.getWindow().getDecorView();
                if (rootView != null) {
                    rootView.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                }
            } catch (Exception e) { }
        });
    }

    @JavascriptInterface
    public void updateNavigationState(String currentView, boolean isSidebarOpen) {
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).setNavigationState(currentView, isSidebarOpen);
        }
    }
}
