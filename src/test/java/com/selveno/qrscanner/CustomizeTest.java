/*
 * Exercises the code customization dialog opened from the result screen's menu. Helpers open a
 * result for a fixed text, find the dialog fragment by its tag, and recreate the screen through
 * the controller ScanResultTest keeps. Other helpers write two-coloured PNG files used as picked
 * pictures and camera photos. The result and dialog fields always hold the current screen and
 * dialog, and each customize or recreate call replaces them. Tests cover the logo section for
 * linear formats, saving a colour and a cropped logo, the camera path, deleting a logo, and how
 * the crop activity centres and scales.
 */
package com.selveno.qrscanner;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.jaredrummler.android.colorpicker.ColorPanelView;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.selveno.qrscanner.cropimage.CropImage;
import com.selveno.qrscanner.util.QRCustomizationDialog;
import com.selveno.qrscanner.util.QRCustomizationSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomizeTest {
    private static final String TEXT = "https://example.com/customized";
    private ScanResult result;
    private QRCustomizationDialog dialog;

    /**
     * Dialogs and fragment transactions are posted to the main looper, so its queue has to run
     * before the next lookup can see them.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View customize(String type) {
        result = ScanResultTest.open(TEXT, type, null);
        shadowOf(result).clickMenuItem(R.id.action_customize);
        return shownDialog();
    }

    private View shownDialog() {
        idle();
        dialog = (QRCustomizationDialog) result.getSupportFragmentManager().findFragmentByTag("QRCustomizationDialog");
        return dialog.getDialog().getWindow().getDecorView();
    }

    /**
     * The screen recreated with its dialogs, as on rotation or when the system reclaims it.
     */
    private View recreate() {
        // Works only after customize has opened a screen, because it reuses that controller; the
        // dialog is looked up again since recreation builds new fragment instances.
        result = ScanResultTest.controller.recreate().get();
        return shownDialog();
    }

    /**
     * Pixels with x below width / 2 get left and the rest get right. For width 200 that is columns
     * 0 to 99 and 100 to 199. The file lands in the cache dir so it can be passed on as a plain
     * path or a file URI.
     */
    private static File picture(String name, int width, int height, int left, int right) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(right);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width / 2; x++) bitmap.setPixel(x, y, left);
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * which is the row of the options list opened by the image button: the tests use 0 for the
     * camera, 1 for picking a picture and 2 for deleting the logo.
     */
    private void chooseLogoOption(View view, int which) {
        view.findViewById(R.id.cImage).performClick();
        idle();
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        options.getListView().performItemClick(null, which, which);
        idle();
    }

    /**
     * The picker's first preset in another colour than the current one.
     */
    private static ColorPanelView otherPreset(View view, int current) {
        // Walks the view tree depth first and returns null if no panel has another colour.
        if (view instanceof ColorPanelView && ((ColorPanelView) view).getColor() != current) return (ColorPanelView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ColorPanelView found = otherPreset(((ViewGroup) view).getChildAt(i), current);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void logoSectionIsHiddenForLinearCodes() {
        // Each call opens its own screen: a CODE_128 result hides the logo section and a QR_CODE
        // result shows it.
        assertEquals(View.GONE, customize("CODE_128").findViewById(R.id.logoSection).getVisibility());
        assertEquals(View.VISIBLE, customize("QR_CODE").findViewById(R.id.logoSection).getVisibility());
    }

    @Test
    public void savedColourAndLogoRedrawTheCode() throws Exception {
        View view = customize("QR_CODE");
        view.findViewById(R.id.colorPreview).performClick();
        idle();
        // The screen is recreated while the colour picker is open, so the pick below also checks
        // that the picker still reports to the dialog after recreation.
        view = recreate();
        // The picker sits in the platform fragment manager, not in the support one that holds the
        // customization dialog.
        ColorPickerDialog picker = (ColorPickerDialog) result.getFragmentManager().findFragmentByTag("color-picker-dialog");
        AlertDialog pickerDialog = (AlertDialog) picker.getDialog();
        // Black is passed as the colour to avoid, so the chosen preset is sure to change the
        // stored colour.
        ColorPanelView preset = otherPreset(pickerDialog.getWindow().getDecorView(), Color.BLACK);
        int colour = preset.getColor();
        preset.performClick();
        pickerDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        chooseLogoOption(view, 1);
        ShadowActivity.IntentForResult pick = shadowOf(result).getNextStartedActivityForResult();
        File logo = picture("picked.png", 120, 80, Color.GREEN, Color.GREEN);
        shadowOf(result).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(logo)));
        Intent crop = shadowOf(result).getNextStartedActivityForResult().intent;
        assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
        // The crop activity is built by hand from the intent the screen sent; it sets its result
        // during create, so its code and data can be passed straight back.
        CropImage cropImage = Robolectric.buildActivity(CropImage.class, crop).create().get();
        shadowOf(result).receiveResult(crop, shadowOf(cropImage).getResultCode(), shadowOf(cropImage).getResultIntent());

        view.findViewById(R.id.saveButton).performClick();
        idle();
        QRCustomizationSettings saved = QRCustomizationSettings.load(result);
        assertEquals(colour, saved.getQrColor());
        // The logo is expected to be copied under qr_logos in the app's files dir, rather than
        // used from the picked file.
        assertTrue(saved.getLogoPath().startsWith(new File(result.getFilesDir(), "qr_logos").getPath()));
        Bitmap code = ((BitmapDrawable) ((ImageView) result.findViewById(R.id.qr_image)).getDrawable()).getBitmap();
        assertEquals(colour, QRCodeTest.moduleColour(code));
        // (200, 200) is the centre of the 400-pixel code, where the green logo is expected.
        assertEquals(Color.GREEN, code.getPixel(200, 200));
        assertEquals(TEXT, QRCodeTest.decode(code));
    }

    @Test
    public void cameraPhotoGoesThroughTheFileProviderToTheCrop() throws Exception {
        chooseLogoOption(customize("QR_CODE"), 0);
        ShadowActivity.IntentForResult capture = shadowOf(result).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.selveno.qrscanner.fileprovider", output.getAuthority());
        // The photo is written where the screen is expected to look after capture:
        // qr_logos/tmp_qr_logo.jpg in the external files dir.
        File photo = new File(new File(result.getExternalFilesDir(null), "qr_logos"), "tmp_qr_logo.jpg");
        picture("photo.png", 80, 80, Color.GREEN, Color.GREEN).renameTo(photo);
        // Recreating before the result arrives checks that the new screen still handles the
        // pending capture.
        recreate();
        // The capture result carries no data intent, so the crop has to get the photo's path from
        // somewhere else.
        shadowOf(result).callOnActivityResult(capture.requestCode, Activity.RESULT_OK, null);
        Intent crop = shadowOf(result).getNextStartedActivityForResult().intent;
        assertEquals(photo.getAbsolutePath(), crop.getStringExtra(CropImage.IMAGE_PATH));
    }

    @Test
    public void deleteClearsTheLogoAndCancelKeepsNothing() throws Exception {
        QRCustomizationSettings stored = new QRCustomizationSettings();
        stored.setLogoEnabled(true);
        stored.setLogoPath(QRCodeTest.logoFile(Color.GREEN));
        stored.save(RuntimeEnvironment.getApplication());

        View view = customize("QR_CODE");
        chooseLogoOption(view, 2);
        // Cancel must throw away the delete: the logo stays enabled and customization stays off,
        // because nothing was saved.
        view.findViewById(R.id.cancelButton).performClick();
        assertTrue(QRCustomizationSettings.load(result).isLogoEnabled());
        assertFalse(QRCustomizationSettings.load(result).isCustomizationEnabled());

        view = customize("QR_CODE");
        chooseLogoOption(view, 2);
        view.findViewById(R.id.saveButton).performClick();
        idle();
        assertFalse(QRCustomizationSettings.load(result).isLogoEnabled());
        assertEquals("", QRCustomizationSettings.load(result).getLogoPath());
    }

    @Test
    public void cropTakesTheCentreAtTheAspectAndScales() throws Exception {
        // Worked case: a 200 x 100 image, red on the left half and blue on the right, cropped 1:1
        // from the centre keeps x 50 to 149. That is red for 50 to 99 and blue for 100 to 149.
        // Scaled to 50 x 50 it is red below x 25 and blue from 25 on, hence the checks at (10, 25)
        // and (40, 25).
        File wide = picture("wide.png", 200, 100, Color.RED, Color.BLUE);
        Intent intent = new Intent().putExtra(CropImage.IMAGE_PATH, wide.getPath()).putExtra("scale", true)
                .putExtra("outputX", 50).putExtra("outputY", 50).putExtra("aspectX", 1).putExtra("aspectY", 1);
        CropImage crop = Robolectric.buildActivity(CropImage.class, intent).create().get();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        Bitmap out = BitmapFactory.decodeFile(shadowOf(crop).getResultIntent().getStringExtra(CropImage.IMAGE_PATH));
        assertEquals(50, out.getWidth());
        assertEquals(50, out.getHeight());
        assertEquals(Color.RED, out.getPixel(10, 25));
        assertEquals(Color.BLUE, out.getPixel(40, 25));

        // The same intent, pointed at a file that does not exist, must end with RESULT_CANCELED.
        intent.putExtra(CropImage.IMAGE_PATH, new File(wide.getParent(), "missing.png").getPath());
        crop = Robolectric.buildActivity(CropImage.class, intent).create().get();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());
    }
}
