/*
 * Scans barcodes either live from the camera or once from an image file. When launched with
 * scanType "imgScan", onCreate decodes the image at imgPath with ZXing's MultiFormatReader and
 * passes the text and format to ScanResult, or shows a dialog that closes the activity. Otherwise,
 * if camera permission is held, it builds a DecoratedBarcodeView that decodes continuously into
 * the shared callback; without permission it asks for it and restarts itself once granted. Picking
 * a gallery image copies it to a cache file and relaunches this same activity in image-scan mode.
 * A seek bar sets camera zoom after getMaxZoomValue has read the camera's zoom range, 500 ms after
 * each resume.
 */
package com.selveno.qrscanner;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.camera.CameraParametersCallback;
import com.selveno.qrscanner.LoyaltyCard.CardActivity;
import com.selveno.qrscanner.util.FiveStarsDialog;
import com.selveno.qrscanner.util.InternetChecker;
import com.selveno.qrscanner.util.PermissionUtils;
import com.selveno.qrscanner.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Implements the torch listener so the view's own torch on/off events keep the flash field
 * current.
 */
public class Main_noGS extends AppCompatActivity
        implements DecoratedBarcodeView.TorchListener {

    /**
     * Request code for the gallery chooser, matched in onActivityResult.
     */
    private static final int RC_PICK_IMAGE = 4;

    private DecoratedBarcodeView barcodeCapture;
    /**
     * Text of the last delivered scan; the callback ignores a result whose text equals it.
     */
    private String lastText;
    /**
     * When 1, a scan is returned to the calling activity through setResult instead of opening
     * ScanResult; read from the "scanCard" extra in onCreate, 0 when the extras are absent.
     */
    int scanCard = 0;
    /**
     * Set only by onTorchOn and onTorchOff, not by the flash button, so the button always acts on
     * the torch state the view last reported.
     */
    boolean flash = false;
    /**
     * Request code passed with every camera permission request in this class.
     */
    private static final int RC_CAMERA_PERM = 2;
    ImageButton btnFlash;
    private ImageButton btnAddQRImage;
    private SeekBar zoomSeekBar;
    /**
     * Stays 0 until getMaxZoomValue reads a camera that supports zoom; setZoomSmooth does nothing
     * while it is 0.
     */
    private int maxZoom = 0;
    private int currentZoom = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent launchingIntent = getIntent();
        String scanType = launchingIntent.getStringExtra("scanType");
        if(scanType != null && scanType.equals("imgScan")){
            // The image-scan path reports every failure through noQRforScanDialog, whose OK button
            // finishes the activity. finish() does not return, so onCreate returns at the end of
            // this branch, before the camera setup below.
            String imgPath = launchingIntent.getExtras().getString("imgPath");
            if(imgPath != null){
                // getBitmapFromPath returns null when the file cannot be decoded, and shrinks the
                // image when both sides exceed 550 pixels.
                Bitmap bmp = getBitmapFromPath(imgPath);
                if (bmp != null) {
                    int w = bmp.getWidth();
                    int h = bmp.getHeight();
                    int[] pixels = new int[w * h];
                    // Copies the ARGB pixels row by row with stride w. The bitmap is recycled
                    // right after this because only the array is needed from here on.
                    bmp.getPixels(pixels, 0, w, 0, 0, w, h);
                    bmp.recycle();
                    RGBLuminanceSource source = new RGBLuminanceSource(w, h, pixels);
                    BinaryBitmap bBitmap = new BinaryBitmap(new HybridBinarizer(source));
                    MultiFormatReader reader = new MultiFormatReader();
                    try {
                        // decode throws NotFoundException when no supported barcode is found, so
                        // the catch below handles most failures.
                        Result result = reader.decode(bBitmap);
                        if (result != null) {
                            Intent intent = new Intent(this, ScanResult.class);
                            intent.putExtra("text", result.getText());
                            intent.putExtra("type", result.getBarcodeFormat().toString());
                            startActivity(intent);
                            // Finishing here means going back from ScanResult does not return to
                            // this image-scan instance.
                            finish();
                        } else {
                            noQRforScanDialog();
                        }
                    } catch (NotFoundException e) {
                        Log.e("TAG", "decode exception", e);
                        noQRforScanDialog();
                    }

                }
                else
                    noQRforScanDialog();
            }
            else
                noQRforScanDialog();
            return;
        }
        // Camera views are set up only when permission is already held and not in image-scan mode.
        // Otherwise barcodeCapture and zoomSeekBar stay null, which is why later lifecycle methods
        // check for the view before touching it.
        if (PermissionUtils.hasPermission(this, Manifest.permission.CAMERA)) {
            Bundle b = getIntent().getExtras();
            if (b != null) {
                // getInt returns 0 when the "scanCard" key is missing, so the normal ScanResult
                // path is the default.
                scanCard = b.getInt("scanCard");
            }

            setContentView(R.layout.main_no_gs);

            ImageButton cards = findViewById(R.id.cards);

            cards.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent scanCardIntent = new Intent(Main_noGS.this, CardActivity.class);
                    startActivity(scanCardIntent);
                }
            });

            //about dialog
            ImageButton about = findViewById(R.id.about);
            about.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AboutDialog aboutDialog = new AboutDialog(v.getContext());
                    aboutDialog.setTitle(getString(R.string.app_name));
                    aboutDialog.show();
                }
            });

            barcodeCapture = findViewById(R.id.barcode);
            // Registers the listener before any torch change, so flash tracks the view from the
            // start.
            barcodeCapture.setTorchListener(this); //set torch on/off listener

            // The integrator only builds a scan intent; initializeFromIntent applies that intent's
            // extras to the view's decoder and camera settings.
            IntentIntegrator intentIntegrator = new IntentIntegrator(this);
            //Change type of reader.
            intentIntegrator.addExtra("SCAN_TYPE", 2);
            barcodeCapture.initializeFromIntent(intentIntegrator.createScanIntent());

            //Scan results are delivered to the callback
            barcodeCapture.decodeContinuous(callback);

            zoomSeekBar = findViewById(R.id.zoomSeekBar);
            // Only attaches the seek bar listener; the zoom range is read later, from onResume.
            initZoomControl();

            ImageView btnHistory = findViewById(R.id.btnHisory);
            btnHistory.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent historyIntent = new Intent(Main_noGS.this, History.class);
                    startActivity(historyIntent);
                    // History and Create finish this activity, which stops the camera; the cards
                    // button leaves it on the back stack.
                    finish();
                }
            });

            btnFlash = findViewById(R.id.btnFlash);
            // The flash button is shown only when the device reports a camera flash.
            if (getApplicationContext().getPackageManager()
                    .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                btnFlash.setVisibility(View.VISIBLE);
            } else
                btnFlash.setVisibility(View.GONE);

            btnFlash.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                   // Only asks the view to change the torch; flash changes when the view calls
                   // onTorchOn or onTorchOff.
                   if(flash){
                       barcodeCapture.setTorchOff();
                       btnFlash.setImageResource(R.drawable.flash_off);
                   }
                   else{
                       barcodeCapture.setTorchOn();
                       btnFlash.setImageResource(R.drawable.flash_on);
                   }
                }
            });

            this.btnAddQRImage = findViewById(R.id.btnAddQRImage);
            this.btnAddQRImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openGalleryForImage();
                }
            });

            ImageButton QrGen = findViewById(R.id.btnQR);      // Click on button QR
            QrGen.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent createQRCode = new Intent(Main_noGS.this,Create.class);
                    startActivity(createQRCode);
                    finish();
                }
            });
        }
        else {
            // The answer arrives in onRequestPermissionsResult, which restarts this activity on a
            // grant.
            PermissionUtils.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, RC_CAMERA_PERM);
        }
    }

    /**
     * Does nothing when the camera UI was not built, for example in image-scan mode or before
     * permission is granted.
     */
    private void initZoomControl() {
        if (zoomSeekBar == null) return;

        zoomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags change the zoom, so the setProgress call in getMaxZoomValue does
                // not send a zoom back to the camera.
                if (fromUser) {
                    setZoomSmooth(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
    }

    /**
     * Установка начального значения зума с задержкой
     */
    private void setupZoomControl() {
        setupZoomWithDelay();
    }

    private void setupZoomWithDelay() {
        if (barcodeCapture == null || zoomSeekBar == null) return;

        // The 500 ms delay runs on the view's handler; the check inside skips the read when the
        // activity is closing or the view has been cleared in onDestroy.
        barcodeCapture.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing() && !isDestroyed() && barcodeCapture != null) {
                    getMaxZoomValue();
                }
            }
        }, 500);
    }

    /**
     * Queues a camera parameters callback that only reads values and returns them unchanged. The
     * seek bar is updated through runOnUiThread because views must be changed on the UI thread.
     */
    private void getMaxZoomValue() {
        Log.d("QR-scanner", "Attempting to get Max Zoom...");
        if (isFinishing() || isDestroyed() || barcodeCapture == null) return;

        try {
            barcodeCapture.getBarcodeView().changeCameraParameters(new CameraParametersCallback() {
                @Override
                public Camera.Parameters changeCameraParameters(Camera.Parameters parameters) {
                    if (isFinishing() || isDestroyed()) return parameters;

                    Log.d("QR-scanner", "Callback actually fired!");
                    if (parameters.isZoomSupported()) {
                        maxZoom = parameters.getMaxZoom();
                        currentZoom = parameters.getZoom();
                        // Converts the current zoom step to a 0 to 100 percentage; the float cast
                        // avoids integer division. Example: maxZoom 60 and zoom 15 give 15/60 =
                        // 0.25, so progress 25.
                        final int currentProgress = (int) (((float)currentZoom / maxZoom) * 100);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!isFinishing() && !isDestroyed() && zoomSeekBar != null) {
                                    // The bar always works in percent; setZoomSmooth maps the
                                    // percentage back to camera zoom steps.
                                    zoomSeekBar.setMax(100);
                                    zoomSeekBar.setProgress(currentProgress);
                                    zoomSeekBar.setEnabled(true);
                                    Log.d("QR-scanner", "Zoom initialized. Max zoom: " + maxZoom);
                                }
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!isFinishing() && !isDestroyed() && zoomSeekBar != null) {
                                    // With no zoom support the bar is hidden and maxZoom stays 0,
                                    // so setZoomSmooth ignores any progress.
                                    zoomSeekBar.setVisibility(View.GONE);
                                }
                            }
                        });
                    }
                    return parameters;
                }
            });
        } catch (Exception e) {
            Log.e("QR-scanner", "Error getting max zoom: " + e.getMessage());
        }
    }

    /**
     * Maps seek bar progress onto the camera zoom range along three straight segments so low zoom
     * gets finer control: 0 to 30 percent covers ratio 0 to about 0.1, 30 to 60 percent covers 0.1
     * to 0.4, and 60 to 100 percent covers 0.4 to 1.0. The result is applied through a camera
     * parameters callback.
     */
    private void setZoomSmooth(int progress) {
        if (maxZoom == 0) return;
        if (isFinishing() || isDestroyed() || barcodeCapture == null) return;

        float normalizedProgress = progress / 100f;
        float zoomRatio;

        // Example: progress 80 gives 0.8, the third segment, 0.4 + 0.2 × 1.5 = 0.7; with maxZoom
        // 60 that is zoom step 42.
        if (normalizedProgress <= 0.3f) {
            zoomRatio = normalizedProgress * 0.33f;
        } else if (normalizedProgress <= 0.6f) {
            zoomRatio = 0.1f + (normalizedProgress - 0.3f) * (0.3f / 0.3f);
        } else {
            zoomRatio = 0.4f + (normalizedProgress - 0.6f) * (0.6f / 0.4f);
        }

        zoomRatio = Math.min(1.0f, Math.max(0.0f, zoomRatio));
        // Progress 99 would give 0.4 + 0.39 × 1.5 = 0.985, so values from 99 up snap to the full
        // maxZoom.
        if (normalizedProgress >= 0.99f) {
            zoomRatio = 1.0f;
        }

        // After the clamp the value lies between 0 and maxZoom; it is final so the callback below
        // can capture it.
        final int zoomValue = Math.round(zoomRatio * maxZoom);

        try {
            barcodeCapture.getBarcodeView().changeCameraParameters(new CameraParametersCallback() {
                @Override
                public Camera.Parameters changeCameraParameters(Camera.Parameters parameters) {
                    if (isFinishing() || isDestroyed()) return parameters;

                    if (parameters.isZoomSupported()) {
                        // The camera gets the new zoom because these modified parameters are
                        // returned from the callback.
                        parameters.setZoom(zoomValue);
                        Log.d("QR-scanner", "Zoom set to: " + zoomValue + "/" + maxZoom);
                    }
                    return parameters;
                }
            });
        } catch (Exception e) {
            Log.e("QR-scanner", "Error setting zoom: " + e.getMessage());
        }
    }



    /**
     * Used for every image-scan failure and for a failed gallery copy. Pressing OK finishes the
     * activity.
     */
    public void noQRforScanDialog(){
        new AlertDialog.Builder(Main_noGS.this)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.no_qrcode)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Main_noGS.this.finish();
                        }
                    })
                    .show();
    }

    /**
     * GET_CONTENT with CATEGORY_OPENABLE asks for content that can be opened as a stream, which
     * saveImageToTempFile needs; the chosen Uri comes back to onActivityResult under
     * RC_PICK_IMAGE.
     */
    private void openGalleryForImage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(intent, getString(R.string.choose_qr_pic)), RC_PICK_IMAGE);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick or a missing result does nothing, and the camera view stays active.
        if (requestCode == RC_PICK_IMAGE && resultCode == RESULT_OK && data != null) {
            Uri imageUri = data.getData();
            if (imageUri != null) {
                try {
                    // The picked image is copied to a cache file so the new instance gets a plain
                    // file path in the "imgPath" extra, which onCreate's image-scan branch reads.
                    String imagePath = saveImageToTempFile(imageUri);
                    Intent intent = new Intent(Main_noGS.this, Main_noGS.class);
                    intent.putExtra("scanType", "imgScan");
                    intent.putExtra("imgPath", imagePath);
                    startActivity(intent);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                    noQRforScanDialog();
                }
            }
        }
    }
    /**
     * Always writes to the same cache file name, so each pick overwrites the previous one. Open or
     * copy errors surface as IOException to onActivityResult, and try-with-resources closes both
     * streams.
     */
    private String saveImageToTempFile(Uri imageUri) throws IOException {
        File tempFile = new File(getCacheDir(), ScanResult.TEMP_QR);
        try (InputStream inputStream = getContentResolver().openInputStream(imageUri);
             FileOutputStream outputStream = new FileOutputStream(tempFile)) {
            Utils.copyStream(inputStream, outputStream);
        }
        return tempFile.getAbsolutePath();
    }


    /**
     * Shared by continuous and single decoding. A result is used only when its text is non-null
     * and differs from lastText, so the same code seen in many frames is delivered once.
     */
    private final BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            if(result.getText() != null && !result.getText().equals(lastText)) {
                lastText = result.getText();
                if (scanCard == 1) {
                    Intent intent = new Intent();
                    intent.putExtra("format", result.getBarcodeFormat().toString().toUpperCase());
                    // The format is upper-cased and a line break at the end of the text is removed
                    // before it is returned to the caller.
                    intent.putExtra("contents", result.getText().replaceAll("[\n\r]$", ""));
                    setResult(Activity.RESULT_OK, intent);
                } else {
                    Intent intent = new Intent(Main_noGS.this, ScanResult.class);
                    intent.putExtra("text", result.getText().replaceAll("[\n\r]$", ""));
                    intent.putExtra("type", result.getBarcodeFormat().toString().toUpperCase());
                    startActivity(intent);
                }
                // Both branches finish, so the camera stops after the first accepted scan.
                finish();
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };

    protected void onPause() {
        super.onPause();
        if (barcodeCapture != null) {
            // barcodeCapture is assigned only when permission was granted in onCreate outside
            // image-scan mode, so it is checked before it is touched.
            barcodeCapture.pause();
        }
        if (zoomSeekBar != null) {
            // Runs only when the camera UI was built.
            zoomSeekBar.removeCallbacks(null);
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing these makes the delayed zoom runnables and camera callbacks, which test for
        // null or for a finishing activity, skip their work.
        barcodeCapture = null;
        zoomSeekBar = null;
    }


    /**
     * These three take a View, the signature used by layout click handlers, and forward to the
     * barcode view; decodeSingle delivers one result to the same callback as continuous decoding.
     */
    public void pause(View view)
    {
        barcodeCapture.pause();
    }
    public void resume(View view)
    {
        barcodeCapture.resume();
    }
    public void triggerScan(View view) {
        barcodeCapture.decodeSingle(callback);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The rating prompt is set up only when InternetChecker reports a connection.
        if(InternetChecker.check(this)){
            FiveStarsDialog fiveStarsDialog = new FiveStarsDialog(this, "feedback@mail.example");
            fiveStarsDialog
                    .setRateText(getString(R.string.rate1)+"\n "+getString(R.string.app_name).toUpperCase()+"\n\n "+getString(R.string.rate2))
                    .setStarColor(Color.parseColor("#fed136"))
                    .setPositiveButtonText(getString(R.string.yes))
                    .setNegativeButtonText(getString(R.string.rateRem))
                    .setNeverButtonText(getString(R.string.no))
                    .showAfter();
        }

        if (barcodeCapture != null) {
            // The camera restarts on every resume, and the zoom range is then read again after a
            // 500 ms delay; getMaxZoomValue checks that the activity is still alive before it
            // runs.
            barcodeCapture.resume();

            // Повторяем установку зума
            barcodeCapture.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getMaxZoomValue();
                }
            }, 500);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The barcode view, where there is one, gets first chance at key events. Unhandled keys
        // fall through to the default handling.
        return (barcodeCapture != null && barcodeCapture.onKeyDown(keyCode, event)) || super.onKeyDown(keyCode, event);
    }

    /**
     * Copies a shared image (EXTRA_STREAM) to a temp file, decodes it and limits its size to 400.
     * Returns null if copying or decoding fails.
     */
    Bitmap handleSendImage(Intent intent) {
        Bitmap bitmap = null;
        Uri imageUri = intent
                .getParcelableExtra(Intent.EXTRA_STREAM);
        try (InputStream inputStream = getContentResolver().openInputStream(imageUri);
             FileOutputStream fileOutputStream  = new FileOutputStream(getTempFile(imageUri))) {
            Utils.copyStream(inputStream, fileOutputStream);
        } catch (Exception e) {
            Log.e("QR-scanner", "Error while creating temp file", e);
            return null;
        }

        // getTempFile is called again here and returns the same path it returned for the copy
        // above.
        if (getTempFile(imageUri).getPath() != null) {
            bitmap = BitmapFactory.decodeFile(getTempFile(imageUri).getPath());
        }

        if (bitmap == null) {
            return bitmap;
        }

        //Resize large images
        if (bitmap.getHeight() > 400 & bitmap.getWidth() > 400) {
            bitmap = resizeBitmap(bitmap, 400);
        }
        return bitmap;
    }

    /**
     * Returns null when the path is null or the file cannot be decoded. Example: a 1100 × 800
     * image goes through resizeBitmap(…, 550) and becomes 550 × 400.
     */
    Bitmap getBitmapFromPath(String imgPath) {
        Bitmap bitmap = null;
        if(imgPath != null){
            bitmap = BitmapFactory.decodeFile(imgPath);
        }

        if (bitmap == null) {
            return bitmap;
        }

        //Resize large images
        if (bitmap.getHeight() > 550 & bitmap.getWidth() > 550) {
            bitmap = resizeBitmap(bitmap, 550);
        }
        return bitmap;
    }

    /**
     * Scales so the longer side equals square while the aspect ratio is kept; the shorter side is
     * truncated to an int. Example: 600 × 1200 with square 550 takes the second branch, ratio 2.0,
     * giving 275 × 550. When neither side exceeds square, the original width and height are passed
     * unchanged.
     */
    public Bitmap resizeBitmap(Bitmap bitmap, int square) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        double bitmapRatio;
        if (width >= height && width > square) {
            bitmapRatio = (double) width / (double) height;
            width = square;
            height = (int) (square / bitmapRatio);
        } else if (height >= width && height > square) {
            bitmapRatio = (double) height / (double) width;
            width = (int) (square / bitmapRatio);
            height = square;
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, false);
    }


    /**
     * Uses a fixed file name in the external cache when external storage is mounted, and ignores a
     * failure to create it. Otherwise it falls back to a File built from the Uri's path, and
     * returns null when there is no Uri.
     */
    private File getTempFile(Uri imageUri) {
        if (isSDCARDMounted()) {
            File f = new File(getExternalCacheDir(), ScanResult.TEMP_QR);
            try {
                f.createNewFile();
            } catch (IOException ignored) {
            }
            return f;
        }

        if (imageUri != null) {
            return new File(imageUri.getPath());
        }

        return null;
    }

    private boolean isSDCARDMounted() {
        // True only when external storage is mounted with read and write access.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Any request code other than 0 is handled as the camera request; code 0, a denial or an
        // empty grantResults array goes to the dialog below.
        if (requestCode != 0)
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);

            if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission was granted
                Log.v("QR-scanner", "Permission: " + permissions[0] + "was " + grantResults[0]);
                // Restarts the activity so onCreate runs again and takes the permission-granted
                // branch to build the camera UI. The extras (scanCard) and the caller waiting for
                // a result go on to the new instance.
                startActivity(new Intent(Main_noGS.this, Main_noGS.class).putExtras(getIntent())
                        .addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
                finish();
                return;
            }
        }

        //No need permission - show dialog
        new AlertDialog.Builder(Main_noGS.this)
                .setTitle(R.string.app_name)
                .setCancelable(false)
                .setMessage(getString(R.string.no_need_permission).replace("$Permission$", PermissionUtils.getPermissionLabel(Manifest.permission.CAMERA, getPackageManager())))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Main_noGS.this.finish();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (!PermissionUtils.shouldShowRational(Main_noGS.this, Manifest.permission.CAMERA)) {
                            PermissionUtils.goToAppSettings(Main_noGS.this);
                            Main_noGS.this.finish();
                        } else if (!PermissionUtils.hasPermission(Main_noGS.this, Manifest.permission.CAMERA)) {
                            PermissionUtils.requestPermissions(Main_noGS.this, new String[] {Manifest.permission.CAMERA}, RC_CAMERA_PERM);
                        }
                    }
                })
                .show();

    }

    @Override
    public void onTorchOn() {
        // Called by the barcode view after the torch actually changes, so the flash button's next
        // click picks the opposite action.
        flash = true;
    }

    @Override
    public void onTorchOff() {
        flash = false;
    }
}
