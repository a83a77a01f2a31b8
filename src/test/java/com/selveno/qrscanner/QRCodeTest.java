/*
 * Tests how codes are drawn and the create flow. Package-private helpers decode a bitmap with
 * zxing, read the module colour, and save a solid logo; other tests in this package reuse them.
 * The tests cover output sizes, when colour and logo apply, format errors, and the Create screen
 * passing its text to the result screen that draws it.
 */
package com.selveno.qrscanner;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.WriterException;
import com.google.zxing.common.HybridBinarizer;
import com.selveno.qrscanner.util.QRCustomizationSettings;
import com.selveno.qrscanner.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QRCodeTest {

    /**
     * Copies every pixel into one int array, row by row, and runs zxing's multi-format reader over
     * a hybrid binarizer. It throws when no code is found, so a failed decode fails the test.
     */
    static String decode(Bitmap bitmap) throws Exception {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(w, h, pixels)))).getText();
    }

    /**
     * The colour of the first module on the diagonal, which runs into the top-left finder pattern.
     */
    static int moduleColour(Bitmap bitmap) {
        // Background pixels such as the quiet zone are skipped; if the whole diagonal is
        // background, the background is returned.
        for (int i = 0; i < bitmap.getHeight(); i++) {
            if (bitmap.getPixel(i, i) != QRCode.DEFAULT_BG) return bitmap.getPixel(i, i);
        }
        return QRCode.DEFAULT_BG;
    }

    /**
     * A solid logo, saved as the customization dialog saves one (flag 2).
     */
    static String logoFile(int color) {
        Bitmap logo = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        logo.eraseColor(color);
        // Returns the saved file's path, ready for setLogoPath.
        return Utils.SaveImage(RuntimeEnvironment.getApplication(), logo, Bitmap.CompressFormat.PNG, 2);
    }

    @Test
    public void codesDecodeBackAtTheirSizes() throws Exception {
        Bitmap qr = new QRCode("https://example.com").getSimpleBitmap(QRCode.DEFAULT_FG, null, "QR_CODE");
        // QR codes come out at 400 x 400 and linear codes at 800 x 400.
        assertEquals(400, qr.getWidth());
        assertEquals(400, qr.getHeight());
        assertEquals("https://example.com", decode(qr));

        Bitmap linear = new QRCode("CODE-128 text").getSimpleBitmap(QRCode.DEFAULT_FG, null, "CODE_128");
        assertEquals(800, linear.getWidth());
        assertEquals(400, linear.getHeight());
        assertEquals("CODE-128 text", decode(linear));
    }

    @Test
    public void colourAppliesOnlyWithCustomizationEnabled() throws Exception {
        QRCustomizationSettings settings = new QRCustomizationSettings();
        settings.setQrColor(Color.RED);
        // Settings passed only to getSimpleBitmap, with customization off, leave the default
        // colour.
        Bitmap plain = new QRCode("colour").getSimpleBitmap(QRCode.DEFAULT_FG, null, "QR_CODE", settings);
        assertEquals(QRCode.DEFAULT_FG, moduleColour(plain));

        settings.setCustomizationEnabled(true);
        // Settings given to the constructor with customization on turn the modules red, and the
        // code still decodes.
        Bitmap red = new QRCode("colour", settings).getSimpleBitmap(QRCode.DEFAULT_FG, null, "QR_CODE");
        assertEquals(Color.RED, moduleColour(red));
        assertEquals("colour", decode(red));
    }

    @Test
    public void logoOnlyOnFormatsThatHoldOneAndOnlyWhenItLoads() throws Exception {
        QRCustomizationSettings settings = new QRCustomizationSettings();
        settings.setCustomizationEnabled(true);
        settings.setLogoEnabled(true);
        settings.setLogoPath(logoFile(Color.GREEN));

        Bitmap withLogo = new QRCode("https://example.com/logo", settings).getSimpleBitmap(QRCode.DEFAULT_FG, null, "QR_CODE");
        // The centre of the 400-pixel QR code shows the green logo, and the code still decodes.
        assertEquals(Color.GREEN, withLogo.getPixel(200, 200));
        assertEquals("https://example.com/logo", decode(withLogo));

        Bitmap linear = new QRCode("LOGO", settings).getSimpleBitmap(QRCode.DEFAULT_FG, null, "CODE_39");
        // The centre of the 800 x 400 CODE_39 image is not green, so the linear code got no logo.
        assertFalse(Color.GREEN == linear.getPixel(400, 200));
        assertEquals("LOGO", decode(linear));

        for (String format : new String[]{"PDF_417", "AZTEC"}) {
            // The format name doubles as the content; PDF_417 and AZTEC must still decode with the
            // logo settings on.
            assertEquals(format, decode(new QRCode(format, settings).getSimpleBitmap(QRCode.DEFAULT_FG, null, format)));
        }

        // A logo path to a missing file must not stop the code from being drawn.
        settings.setLogoPath(new File(RuntimeEnvironment.getApplication().getFilesDir(), "gone.png").getPath());
        assertEquals("https://example.com/logo", decode(new QRCode("https://example.com/logo", settings).getSimpleBitmap(QRCode.DEFAULT_FG, null, "QR_CODE")));

        // canHaveLogo accepts lower-case names and returns false for null.
        assertTrue(QRCode.canHaveLogo("pdf_417"));
        assertFalse(QRCode.canHaveLogo(null));
    }

    @Test
    public void contentTheFormatCannotHoldFails() {
        try {
            // EAN_13 cannot hold letters, so drawing throws WriterException.
            new QRCode("letters").getSimpleBitmap(QRCode.DEFAULT_FG, null, "EAN_13");
            fail("EAN_13");
        } catch (WriterException expected) {
        }
    }

    @Test
    public void createRefusesEmptyTextAndShowsTheCode() throws Exception {
        Create create = Robolectric.buildActivity(Create.class).setup().get();
        // Empty text shows a toast and starts nothing.
        create.findViewById(R.id.create_button).performClick();
        assertEquals(create.getString(R.string.err_empty_text), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(create).getNextStartedActivity());

        ((EditText) create.findViewById(R.id.create_text)).setText("made here");
        ((Spinner) create.findViewById(R.id.create_format)).setSelection(7);
        create.findViewById(R.id.create_button).performClick();
        Intent shown = shadowOf(create).getNextStartedActivity();
        // Spinner position 7 is expected to be CODE_128, and the result screen is told it is
        // creating a code.
        assertEquals("CODE_128", shown.getStringExtra("type"));
        assertTrue(shown.getBooleanExtra(ScanResult.IS_CREATING_QR, false));

        // AsyncTask work runs on the calling thread; idling then delivers what it posted to the
        // main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ScanResult result = Robolectric.buildActivity(ScanResult.class, shown).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("made here", ((TextView) result.findViewById(R.id.qr_content)).getText().toString());
    }

    @Test
    public void formatTheTextDoesNotFitShowsTheError() {
        // The same executor override means the failure toast is shown by the time setup returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Robolectric.buildActivity(ScanResult.class, new Intent().putExtra("text", "abc")
                .putExtra("type", "EAN_8").putExtra(ScanResult.IS_CREATING_QR, true)).setup();
        // Only the end of the toast is fixed to the create-error text; other text may come before
        // it.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(
                RuntimeEnvironment.getApplication().getString(R.string.err_create_code)));
    }
}
