package com.sylarex.mimbar;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

// ============================================================================
// FILE UTILITIES CLASS
// Purpose: Helper methods for decoding Base64 string to PDF and securely sharing it
// ============================================================================
public class FileUtils {

    /**
     * Converts a base64 string into a PDF file saved in the app's
     * external documents directory, or its cache directory as a fallback.
     *
     * @param context    Application Context
     * @param base64     Base64 data, optionally with a data prefix
     * @param filename   Desired filename; generated when empty
     * @return Local File object created in the sandbox
     */
    public static File saveBase64ToFile(Context context, String base64, String filename) throws IOException {
        // Null or empty input is rejected before any file is created.
        if (base64 == null || base64.isEmpty()) {
            throw new IllegalArgumentException("Base64 data is empty");
        }

        // Clean base64 string (remove potential data prefix like "data:application/pdf;base64," if any)
        String cleanBase64 = base64;
        // Everything before the first comma is dropped, so "data:application/pdf;base64,QUJD"
        // becomes "QUJD". Base64.decode throws IllegalArgumentException on malformed input.
        if (cleanBase64.contains(",")) {
            cleanBase64 = cleanBase64.substring(cleanBase64.indexOf(",") + 1);
        }

        // Decode Base64 into bytes array
        byte[] pdfBytes = Base64.decode(cleanBase64, Base64.DEFAULT);

        // Clean up filename (ensure it has .pdf extension)
        String safeFilename = filename;
        if (safeFilename == null || safeFilename.trim().isEmpty()) {
            // Generated names differ only by millisecond, and a file with the same name is
            // overwritten.
            safeFilename = "Receipt_" + System.currentTimeMillis() + ".pdf";
        } else {
            // Keep only the last path segment so the file stays inside the target directory
            safeFilename = new File(safeFilename.trim()).getName();
        }
        // The check ignores case, so "Receipt.PDF" is kept as is, "Receipt" becomes "Receipt.pdf",
        // and "a.txt" becomes "a.txt.pdf".
        if (!safeFilename.toLowerCase().endsWith(".pdf")) {
            safeFilename = safeFilename + ".pdf";
        }

        // Retrieve local documents directory path
        File documentsDir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        if (documentsDir == null) {
            // getExternalFilesDir returns null when shared storage is unavailable.
            documentsDir = context.getCacheDir(); // Fallback to cache dir
        }

        File pdfFile = new File(documentsDir, safeFilename);

        // Write bytes to file
        try (FileOutputStream fos = new FileOutputStream(pdfFile)) {
            fos.write(pdfBytes);
            fos.flush();
        }

        return pdfFile;
    }

    /**
     * Retrieves a content URI using FileProvider so the file can be sent
     * to other apps without exposing a file:// URI.
     *
     * @param context Application Context
     * @param file    Saved local file object
     * @return Content Uri
     */
    public static Uri getFileUri(Context context, File file) {
        // FileProvider throws IllegalArgumentException unless the file lies under a path
        // configured for this authority.
        return FileProvider.getUriForFile(
                context,
                context.getPackageName() + ".fileprovider",
                file
        );
    }
}
