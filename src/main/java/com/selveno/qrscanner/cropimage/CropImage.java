package com.selveno.qrscanner.cropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Crops the picture at "image-path" to the largest centred part with the aspect aspectX:aspectY,
 * scales it to outputX x outputY when "scale" is set, and returns the new file's path as
 * "image-path". A picture that cannot be read or written comes back RESULT_CANCELED.
 */
public class CropImage extends Activity {
    private static final String TAG = "CropImage";
    public static final String IMAGE_PATH = "image-path";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        Bitmap source = extras == null ? null : BitmapFactory.decodeFile(extras.getString(IMAGE_PATH));
        if (source == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        int width = source.getWidth();
        int height = source.getHeight();
        int aspectX = extras.getInt("aspectX", width);
        int aspectY = extras.getInt("aspectY", height);
        int cropWidth = Math.min(width, height * aspectX / aspectY);
        int cropHeight = Math.min(height, cropWidth * aspectY / aspectX);
        Bitmap cropped = Bitmap.createBitmap(source, (width - cropWidth) / 2, (height - cropHeight) / 2,
                cropWidth, cropHeight);
        if (extras.getBoolean("scale", false)) {
            cropped = Bitmap.createScaledBitmap(cropped, extras.getInt("outputX", cropWidth),
                    extras.getInt("outputY", cropHeight), true);
        }
        File out = new File(getCacheDir(), "crop_" + System.currentTimeMillis() + ".png");
        try (OutputStream stream = new FileOutputStream(out)) {
            cropped.compress(Bitmap.CompressFormat.PNG, 100, stream);
            setResult(RESULT_OK, new Intent().putExtra(IMAGE_PATH, out.getAbsolutePath()));
        } catch (IOException e) {
            Log.e(TAG, "Error writing the cropped image", e);
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
