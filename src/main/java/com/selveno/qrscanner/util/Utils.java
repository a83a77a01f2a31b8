/*
 * Static helpers to copy a stream, keep a view's bottom clear of the navigation bar, and write a
 * bitmap to either the shared pictures collection or a private logo folder. SaveImage chooses
 * between a MediaStore insert and a plain file by flag and Android version, and reports failure
 * only through a null return and the log.
 */
package com.selveno.qrscanner.util;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.selveno.qrscanner.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils {
    private static final String TAG = "Utils";

    /**
     * Copies in 8 KB chunks until read returns -1; neither stream is closed here, so the caller
     * owns both.
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
    }

    /**
     * Pads the view's bottom so that its content stays above the navigation bar.
     */
    public static void applyBottomInset(View view) {
        // The padding read once here is the base. Adding to the view's current padding instead
        // would make it grow on every insets pass.
        final int bottom = view.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(),
                    bottom + insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom);
            // Returning the insets unconsumed lets child views still receive them.
            return insets;
        });
    }

    /**
     * Flag 1 saves a code image to the device's pictures and tells the user; flag 2 saves a logo
     * into the app's own files. Returns where the image went (flag 2: its absolute path), or null
     * when saving failed.
     */
    public static String SaveImage(Context context, Bitmap bitmap, Bitmap.CompressFormat format, int flag) {
        String extension = format.name().toLowerCase();
        // For example, PNG with flag 1 gives a name like QR_<millis>.png, and the millisecond
        // timestamp keeps names apart.
        String name = (flag == 2 ? "logo_" : "QR_") + System.currentTimeMillis() + "." + extension;
        try {
            String saved;
            // Flag 2 always writes a private file, whatever the version. Only flag 1 on Android 10
            // or later goes through MediaStore, and its result is a content URI rather than a file
            // path.
            if (flag == 1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // MediaStore needs no storage permission from Android 10 on.
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/" + extension);
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
                // If the insert or the write fails, it throws, the exception is caught below, and
                // the method returns null.
                Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
                    bitmap.compress(format, 100, out);
                }
                saved = uri.toString();
            } else {
                File dir = flag == 2 ? new File(context.getFilesDir(), "qr_logos")
                        : Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                // mkdirs returns false when the folder already exists; a folder that truly cannot
                // be made shows up as the FileOutputStream failing.
                dir.mkdirs();
                File file = new File(dir, name);
                try (OutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(format, 100, out);
                }
                saved = file.getAbsolutePath();
                if (flag == 1) {
                    // On these versions the media scanner has to index the new file before
                    // galleries list it.
                    MediaScannerConnection.scanFile(context, new String[]{saved}, null, null);
                }
            }
            // A flag other than 1 or 2 still writes a QR_ file into the public pictures folder,
            // but with no scan and no toast.
            if (flag == 1) {
                Toast.makeText(context, R.string.saved, Toast.LENGTH_SHORT).show();
            }
            return saved;
        } catch (Exception e) {
            Log.e(TAG, "Error saving image", e);
            return null;
        }
    }
}
