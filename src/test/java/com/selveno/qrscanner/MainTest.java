/*
 * Tests the scanner screen with the camera permission granted, unless a test denies it. Scans are
 * injected by calling the private barcode callback through reflection. A picked picture comes back
 * from the chooser as a restart intent with scanType imgScan, and a new instance then decodes it.
 * Other tests cover the permission dialogs, card-scan mode, flash and zoom on a shadow camera, and
 * the buttons to other screens.
 */
package com.selveno.qrscanner;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.selveno.qrscanner.LoyaltyCard.CardActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    private Main_noGS main;

    @Before
    public void grantCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /**
     * setup takes the activity through create, start and resume; a null intent gives a plain
     * launch.
     */
    private Main_noGS start(Intent intent) {
        main = Robolectric.buildActivity(Main_noGS.class, intent).setup().get();
        return main;
    }

    /**
     * Takes the next started activity off the shadow's queue, or null if none is left.
     */
    private Intent nextStarted() {
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void refusedCameraPermissionExplainsWithItsLabel() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        PermissionInfo camera = new PermissionInfo();
        camera.name = Manifest.permission.CAMERA;
        camera.nonLocalizedLabel = "take pictures and videos";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPermissionInfo(camera);
        start(null);
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        // Request code 2 is the code this test uses for the screen's camera request.
        main.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        // Clears the queue so that the next started activity is the one from the dialog button.
        shadowOf(main).clearNextStartedActivities();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("take pictures and videos"));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted().getAction());
    }

    @Test
    public void grantedPermissionRestartsTheScanner() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        start(new Intent().putExtra("scanCard", 1));
        main.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // On grant the screen starts itself again with the same extras and FORWARD_RESULT, so a
        // card scan still returns to the screen that asked for it. It then finishes.
        Intent restart = nextStarted();
        assertEquals(Main_noGS.class.getName(), restart.getComponent().getClassName());
        assertEquals(1, restart.getIntExtra("scanCard", 0));
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        assertTrue(main.isFinishing());
    }

    private void scan(String text) {
        // The result has no raw bytes and no points, so the scan path has to work without them.
        BarcodeCallback callback = ReflectionHelpers.getField(main, "callback");
        callback.barcodeResult(new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null));
    }

    @Test
    public void scannedCodeOpensResultOnce() {
        start(null);
        // The trailing newline is trimmed from the text that is passed on, and scanning the same
        // text again starts nothing.
        scan("hello\n");
        Intent result = nextStarted();
        assertEquals(ScanResult.class.getName(), result.getComponent().getClassName());
        assertEquals("hello", result.getStringExtra("text"));
        assertEquals("QR_CODE", result.getStringExtra("type"));
        scan("hello\n");
        assertNull(nextStarted());
    }

    @Test
    public void scanCardModeReturnsTheCode() {
        start(new Intent().putExtra("scanCard", 1));
        // In card mode the trimmed contents and the format go back as the activity result instead
        // of opening the result screen.
        scan("4600000000000\r");
        assertNull(nextStarted());
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
        assertEquals("QR_CODE", shadowOf(main).getResultIntent().getStringExtra("format"));
        assertEquals("4600000000000", shadowOf(main).getResultIntent().getStringExtra("contents"));
    }

    /**
     * Answers the chooser with a file URI and returns the restart intent the screen sends.
     * Clearing the queue first makes that restart the next started activity.
     */
    private Intent pickPicture(Bitmap picture) throws Exception {
        start(null);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        main.findViewById(R.id.btnAddQRImage).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(main).clearNextStartedActivities();
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Intent rescan = nextStarted();
        assertEquals("imgScan", rescan.getStringExtra("scanType"));
        return rescan;
    }

    @Test
    public void pictureWithCodeOpensResult() throws Exception {
        Bitmap code = new QRCode("from a picture").getSimpleBitmap(QRCode.DEFAULT_FG, null, "QR_CODE");
        start(pickPicture(code));
        Intent result = nextStarted();
        assertEquals(ScanResult.class.getName(), result.getComponent().getClassName());
        assertEquals("from a picture", result.getStringExtra("text"));
        assertEquals("QR_CODE", result.getStringExtra("type"));
    }

    @Test
    public void pictureWithoutCodeSaysSo() throws Exception {
        Bitmap blank = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        blank.eraseColor(0xFFFFFFFF);
        start(pickPicture(blank));
        assertNull(nextStarted());
        // In picture mode no camera view is built.
        assertNull(main.findViewById(R.id.barcode));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.no_qrcode), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    /**
     * Camera work runs off the main thread and posts back, so each round sleeps 50 ms and then
     * runs the main looper. 200 rounds give about 10 s before the final assertion fails.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void flashAndZoomDriveTheCamera() throws Exception {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // A back camera and the flash feature are registered so the scanner has a camera to open
        // and a flash to drive.
        ShadowCamera.addCameraInfo(0, info);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        start(null);
        DecoratedBarcodeView barcode = main.findViewById(R.id.barcode);
        // The camera is opened asynchronously inside the scanner view and is reached by
        // reflection, hence the wait.
        Object manager = ReflectionHelpers.callInstanceMethod(barcode.getBarcodeView().getCameraInstance(), "getCameraManager");
        waitFor(() -> ReflectionHelpers.callInstanceMethod(manager, "getCamera") != null);
        Camera camera = ReflectionHelpers.callInstanceMethod(manager, "getCamera");

        ImageButton flash = main.findViewById(R.id.btnFlash);
        flash.performClick();
        // Each click flips both the icon and the camera's flash mode, first on, then off.
        assertEquals(R.drawable.flash_on, shadowOf(flash.getDrawable()).getCreatedFromResId());
        waitFor(() -> Camera.Parameters.FLASH_MODE_ON.equals(camera.getParameters().getFlashMode()));
        flash.performClick();
        assertEquals(R.drawable.flash_off, shadowOf(flash.getDrawable()).getCreatedFromResId());
        waitFor(() -> Camera.Parameters.FLASH_MODE_OFF.equals(camera.getParameters().getFlashMode()));

        // With max zoom 40 and current zoom 10, the seek bar is expected to show 25, and moving it
        // to 80 is expected to set zoom 28.
        camera.getParameters().set("zoom-supported", "true");
        camera.getParameters().set("max-zoom", "40");
        camera.getParameters().set("zoom", "10");
        SeekBar zoom = main.findViewById(R.id.zoomSeekBar);
        // Moves the looper clock on by 500 ms so delayed work that reads the zoom can run.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        waitFor(() -> zoom.getProgress() == 25);
        shadowOf(zoom).getOnSeekBarChangeListener().onProgressChanged(zoom, 80, true);
        waitFor(() -> camera.getParameters().getZoom() == 28);
    }

    @Test
    public void buttonsOpenTheOtherScreens() {
        start(null);
        main.findViewById(R.id.cards).performClick();
        assertEquals(CardActivity.class.getName(), nextStarted().getComponent().getClassName());
        main.findViewById(R.id.btnHisory).performClick();
        assertEquals(History.class.getName(), nextStarted().getComponent().getClassName());
        main.findViewById(R.id.btnQR).performClick();
        assertEquals(Create.class.getName(), nextStarted().getComponent().getClassName());
        main.findViewById(R.id.about).performClick();
        // The about button shows an AboutDialog titled with the app name instead of starting an
        // activity.
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about instanceof AboutDialog);
        assertEquals(main.getString(R.string.app_name), shadowOf(about).getTitle().toString());
    }
}
