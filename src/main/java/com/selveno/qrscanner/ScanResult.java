/*
 * Builds a code image from the text and format type passed in the intent extras, shows it, then
 * decodes that same image in the background to fill in the content text, format label, action
 * buttons and date, and to store a history row. onCreate loads the saved customization, reads the
 * extras and calls generateQRCode, which picks the settings to pass to QRCode.getSimpleBitmap and
 * then starts a ScanBitmap task on the result. The customization dialog reads the settings through
 * getCurrentSettings and hands changes back through onSettingsApplied, which saves them and builds
 * the image again. The menu also opens history, asks for write permission before saving the image
 * below Android Q, and handles the permission answer; onActivityResult reports the outcome of a
 * Wi-Fi add request.
 */
package com.selveno.qrscanner;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.WriterException;
import com.google.zxing.common.HybridBinarizer;
import com.selveno.qrscanner.adapter.Code;
import com.selveno.qrscanner.util.PermissionUtils;
import com.selveno.qrscanner.util.QRCustomizationDialog;
import com.selveno.qrscanner.util.QRCustomizationSettings;
import com.selveno.qrscanner.util.Utils;
import com.selveno.qrscanner.zxingadditional.result.ActionAdapter;
import com.selveno.qrscanner.zxingadditional.result.ResultHandler;
import com.selveno.qrscanner.zxingadditional.result.ResultHandlerFactory;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import nl.qbusict.cupboard.CupboardFactory;

public class ScanResult extends AppCompatActivity implements QRCustomizationDialog.QRCustomizationListener {
    private static final String TAG = "ScanResult";
    public static final String IS_CREATING_QR = "is_creating_qr";
    /**
     * Code content from the "text" extra; ScanBitmap also shows it when the image cannot be
     * decoded.
     */
    private String text;

    private TextView qrText;
    /**
     * Format name from the "type" extra, such as "QR_CODE"; it is passed as the format to QRCode
     * and to QRCode.canHaveLogo.
     */
    private String type;
    private TextView contentType;
    private ImageView imageView;
    /**
     * Last image built; generateQRCode and ScanBitmap both set it, and the save action writes it
     * out.
     */
    private Bitmap qrBitmap;
    /**
     * Where the screen was opened from: "main" makes onBackPressed open Main_noGS, and "history"
     * stops ScanBitmap from storing a new row.
     */
    private String back;
    private RecyclerView recyclerView;
    private TextView textViewDate;
    public static final String TEMP_QR = "tempQR.jpg";
    /**
     * When true, the stored customization is used for the first build; onSettingsApplied always
     * rebuilds with customization.
     */
    private boolean isCreatingQR = false;
    /**
     * Loaded again on each onCreate, and replaced whole by onSettingsApplied.
     */
    private QRCustomizationSettings settings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.result);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        Utils.applyBottomInset(findViewById(R.id.adshowfragment));

        qrText = findViewById(R.id.qr_content);
        imageView = findViewById(R.id.qr_image);
        recyclerView = findViewById(R.id.recycler_view);
        textViewDate = findViewById(R.id.textViewDate);

        // Всегда загружаем актуальные настройки при каждом открытии
        settings = QRCustomizationSettings.load(this);
        Log.d(TAG, "Loaded settings - logoEnabled: " + settings.isLogoEnabled() + ", logoPath: " + settings.getLogoPath());

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            text = extras.getString("text");
            type = extras.getString("type");
            // Falls back to "main" when the extra is absent.
            back = extras.getString("back", "main");
            isCreatingQR = extras.getBoolean(IS_CREATING_QR, false);

            // Without both text and type nothing is built, so the image stays empty, ScanBitmap
            // never runs and no history row is written.
            if (text != null && type != null) {
                generateQRCode(isCreatingQR);
            }
        } else {
            Log.e(TAG, "Intent extras is null");
            Toast.makeText(this, getString(R.string.err_noData), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Picks one of three paths: stored settings with a logo, stored settings without a logo, or
     * fresh settings with customization turned off so getSimpleBitmap keeps QRCode.DEFAULT_FG and
     * adds no logo. The logo path is taken only when the logo is enabled, the path is not empty
     * and the format is QR_CODE or PDF_417 (the formats QRCode.canHaveLogo accepts).
     */
    private void generateQRCode(boolean applyCustomization) {
        try {
            Bitmap bitmap = null;

            if (applyCustomization) {
                // Проверяем, есть ли логотип и включен ли он
                if (settings.isLogoEnabled() && QRCode.canHaveLogo(type) &&
                        settings.getLogoPath() != null && !settings.getLogoPath().isEmpty()) {

                    Log.d(TAG, "Generating QR WITH logo: " + settings.getLogoPath());

                    // Проверяем, существует ли файл
                    File logoFile = new File(settings.getLogoPath());
                    // Checked here, and not only inside QRCode, so that a missing file can be
                    // cleared from the stored settings below.
                    if (logoFile.exists()) {
                        Log.d(TAG, "Logo file exists, size: " + logoFile.length());
                        QRCode qrCode = new QRCode(text, settings, this);
                        // This three-argument overload uses the settings given to the constructor.
                        bitmap = qrCode.getSimpleBitmap(QRCode.DEFAULT_FG, null, type);
                    } else {
                        Log.e(TAG, "Logo file does NOT exist: " + settings.getLogoPath());
                        // Если файла нет, генерируем без логотипа
                        settings.setLogoEnabled(false);
                        settings.setLogoPath("");
                        settings.save(this);
                        QRCode qrCode = new QRCode(text);
                        bitmap = qrCode.getSimpleBitmap(QRCode.DEFAULT_FG, null, type, settings);
                    }
                } else {
                    // Генерируем БЕЗ логотипа
                    QRCode qrCode = new QRCode(text);
                    bitmap = qrCode.getSimpleBitmap(QRCode.DEFAULT_FG, null, type, settings);
                }
            } else {
                Log.d(TAG, "Generating QR WITHOUT logo");
                // A new settings object is used instead of the stored one, so the saved
                // preferences are left untouched.
                QRCustomizationSettings defaultSettings = new QRCustomizationSettings();
                defaultSettings.setCustomizationEnabled(false);
                QRCode qrCode = new QRCode(text);
                bitmap = qrCode.getSimpleBitmap(QRCode.DEFAULT_FG, null, type, defaultSettings);
            }

            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
                qrBitmap = bitmap;
                // Each build starts a new ScanBitmap task, so the views below the image are
                // refilled after every change of settings.
                new ScanBitmap().execute(bitmap);
            } else {
                Log.e(TAG, "Generated bitmap is null");
            }
        } catch (WriterException e) {
            // A failed encode leaves the previous image and views as they were and only shows a
            // toast.
            Log.e(TAG, "WriterException", e);
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.err) + ": " + getString(R.string.err_create_code), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public QRCustomizationSettings getCurrentSettings() {
        // A dialog restored with a recreated screen asks before onCreate has loaded them.
        if (settings == null) settings = QRCustomizationSettings.load(this);
        Log.d(TAG, "getCurrentSettings called, returning: " + settings.getLogoPath());
        return settings;
    }

    @Override
    public void onSettingsApplied(QRCustomizationSettings newSettings) {
        Log.d(TAG, "onSettingsApplied called");
        Log.d(TAG, "New settings - logoEnabled: " + newSettings.isLogoEnabled() + ", logoPath: " + newSettings.getLogoPath());

        // Saved before rebuilding, so the next onCreate loads these same values.
        this.settings = newSettings;
        settings.save(this);

        // Перегенерируем QR-код с новыми настройками, если он есть (как в onCreate)
        if (text != null && type != null) generateQRCode(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

            // The dialog gets only the format type here; the settings reach it through
            // getCurrentSettings.
            case R.id.action_customize:
                Log.d(TAG, "Opening customization dialog with settings: " + settings.getLogoPath());
                QRCustomizationDialog dialog = QRCustomizationDialog.newInstance(type);
                dialog.show(getSupportFragmentManager(), "QRCustomizationDialog");
                return true;

            case R.id.action_history:
                Intent myIntent = new Intent(this, History.class);
                startActivity(myIntent);
                // This screen is finished, so going back from history does not return to it.
                finish();
                return true;

            case R.id.action_save:
                boolean writePermissionGranted = PermissionUtils.hasPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);

                // Both sides of the single & are always evaluated. Permission is requested, with
                // request code 21, only below Android Q when it is not granted; from Q on, saving
                // goes straight to the dialog, and with no image nothing happens.
                if (!writePermissionGranted & Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    PermissionUtils.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            21);
                } else if (qrBitmap != null) {
                    AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(R.string.app_name)
                            .setMessage(R.string.save_qr).setPositiveButton(R.string.yes,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Writes the current image as PNG after the user
                                            // confirms.
                                            Utils.SaveImage(ScanResult.this, qrBitmap,
                                                    Bitmap.CompressFormat.PNG, 1);
                                        }
                                    }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_result, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * super.onBackPressed runs first; when back is "main" the main screen is then started, and
     * finish is called in every case.
     */
    public void onBackPressed() {
        super.onBackPressed();
        if ("main".equals(back)) {
            Intent myIntent = new Intent(this, Main_noGS.class);
            startActivity(myIntent);
        }
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Request code 0 skips the check and goes straight to the explanation dialog. For other
        // codes a granted first result returns quietly; an empty result (a cancelled request) or a
        // denial falls through to the dialog.
        if (requestCode != 0) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.v("QR-scanner", "Permission: " + permissions[0] + "was " + grantResults[0]);
                return;
            }
        }
        // The "$Permission$" placeholder in the message is replaced with the readable label of the
        // write permission.
        new AlertDialog.Builder(this).setTitle(R.string.app_name).setCancelable(false).setMessage(
                getString(R.string.no_need_permission_F).replace("$Permission$",
                        PermissionUtils.getPermissionLabel(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                getPackageManager()))).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Cancel opens the app's system settings when no rationale should be shown, which
                // covers the case where the user chose not to be asked again; otherwise it asks
                // again with code 21 if the permission is still missing.
                if (!PermissionUtils.shouldShowRational(ScanResult.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    PermissionUtils.goToAppSettings(ScanResult.this);
                else if (!PermissionUtils.hasPermission(ScanResult.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    PermissionUtils.requestPermissions(ScanResult.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            21);
            }
        }).show();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode,
                data);
        // Only RESULT_OK is handled; other result codes do nothing here.
        switch (resultCode) {
            case Activity.RESULT_OK: {
                // REQUEST_WIFI_ADD carries the per-network outcome list from a Wi-Fi add request.
                if (data != null && requestCode == ResultHandler.REQUEST_WIFI_ADD &&
                        data.hasExtra(Settings.EXTRA_WIFI_NETWORK_RESULT_LIST)) {
                    final ArrayList<Integer> networkList = data.getIntegerArrayListExtra(Settings.EXTRA_WIFI_NETWORK_RESULT_LIST);
                    // Each entry is the outcome for one network; for example a list of [0] shows
                    // the added message and opens Wi-Fi settings, and any code other than 0, 1 or
                    // 2 shows a generic error.
                    for (Integer num : networkList) {
                        // 0 - сеть добавлена, 1 - ошибка конфигурации, 2 - сеть уже существует
                        if (num == 0) {
                            Toast.makeText(this, getString(R.string.wifi_add), Toast.LENGTH_LONG).show();
                            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                        } else if (num == 1)
                            Toast.makeText(this, getString(R.string.wifi_no_add) + ": " + getString(R.string.err_invconf), Toast.LENGTH_LONG).show();
                        else if (num == 2) {
                            Toast.makeText(this, getString(R.string.wifi_add) + ": " + getString(R.string.err_confexist), Toast.LENGTH_LONG).show();
                            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                        } else
                            Toast.makeText(this, getString(R.string.wifi_no_add) + ": " + getString(R.string.err), Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        }
    }

    /**
     * Decodes the shown image off the main thread with MultiFormatReader and returns {text,
     * format}. The decoded Result is kept in res so onPostExecute can build action buttons from
     * it; as an inner class it also writes the activity's qrBitmap.
     */
    class ScanBitmap extends AsyncTask<Bitmap, Void, String[]> {

        Result res;

        @Override
        protected String[] doInBackground(Bitmap... bitmaps) {
            // Sets the activity's image field from the background thread to the bitmap being
            // decoded.
            qrBitmap = bitmaps[0];
            Reader reader = new MultiFormatReader();
            String resText = null, resType = null;

            res = null;

            // One int per pixel, so a 400 by 400 image takes 160000 entries.
            int[] pixels = new int[bitmaps[0].getWidth() * bitmaps[0].getHeight()];
            bitmaps[0].getPixels(pixels, 0, bitmaps[0].getWidth(), 0, 0, bitmaps[0].getWidth(), bitmaps[0].getHeight());

            RGBLuminanceSource source = new RGBLuminanceSource(bitmaps[0].getWidth(), bitmaps[0].getHeight(), pixels);
            BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));

            // Any of the three decode failures is only logged, and res stays null.
            try {
                res = reader.decode(binaryBitmap);
            } catch (NotFoundException e) {
                e.printStackTrace();
            } catch (ChecksumException e) {
                e.printStackTrace();
            } catch (FormatException e) {
                e.printStackTrace();
            }
            // When decoding fails, the input text and type are shown instead, and no action
            // buttons are built because res is null.
            if (res == null) {
                resText = text;
                resType = type;
            } else {
                resText = res.getText();
                // The format enum name, such as "QR_CODE", which is shown below as "QR CODE" once
                // underscores become spaces.
                resType = res.getBarcodeFormat().toString();
            }
            return new String[]{resText, resType};
        }

        @Override
        protected void onPostExecute(String[] strings) {
            super.onPostExecute(strings);
            final Long time = System.currentTimeMillis();
            String resText = strings[0], resType = strings[1];

            // The single & evaluates both checks; both values must be present for the views to be
            // filled and the history row to be stored.
            if (resText != null & resType != null) {
                qrText.setText(resText);
                qrText.setLinkTextColor(Color.BLUE);
                Linkify.addLinks(qrText, Linkify.WEB_URLS);
                contentType = ScanResult.this.findViewById(R.id.content_type);
                contentType.setText(resType.replace("_", " "));
                // Action buttons come only from a decoded result; the handler supplies their
                // count, labels and what each press does.
                if (res != null) {
                    final ResultHandler resultHandler = ResultHandlerFactory.makeResultHandler(ScanResult.this, res);
                    int buttonCount = resultHandler.getButtonCount();
                    String[] arrayButtons = new String[buttonCount];

                    for (int x = 0; x < buttonCount; x++)
                        arrayButtons[x] = getString(resultHandler.getButtonText(x));

                    // Up to five buttons fit in one row with one column each, for example 3
                    // buttons give 3 columns; six or more use 4 columns, so 7 buttons fill rows of
                    // 4 and 3.
                    int span = 5;
                    if (buttonCount <= 5) span = buttonCount;
                    else span = 4;

                    ActionAdapter adapter = new ActionAdapter(ScanResult.this, arrayButtons);
                    recyclerView.setLayoutManager(new GridLayoutManager(ScanResult.this, span));
                    recyclerView.setAdapter(adapter);
                    adapter.setOnItemClickListener(new ActionAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(View view, int position) {
                            resultHandler.handleButtonPress(position);
                        }
                    });
                }
                // The same timestamp is shown here and stored in the history row, so both agree.
                Date date = new Date(time);
                // The pattern is formatted with the device's default locale, so month names follow
                // the system language.
                SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy   HH:mm:ss");
                textViewDate.setText(sdf.format(date));
                if (qrBitmap != null) imageView.setImageBitmap(qrBitmap);

                // Skipped when opened from history, so an entry reopened from there is not stored
                // a second time.
                if (!back.equals("history")) {
                    Code code = new Code(resText, resType, time);
                    // A writable database is opened for this one Cupboard insert and closed right
                    // after it.
                    SQLiteDatabase db = new DbHelper(ScanResult.this).getWritableDatabase();
                    CupboardFactory.cupboard().withDatabase(db).put(code);
                    db.close();
                }
            } else {
                // The image is still shown, with a toast saying no code was found.
                if (qrBitmap != null) imageView.setImageBitmap(qrBitmap);
                Toast.makeText(ScanResult.this, R.string.no_qrcode, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
