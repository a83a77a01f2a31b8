/*
 * Lets the user pick a QR code colour and a logo image, editing a QRCustomizationSettings object
 * obtained from the host activity and handing it back when Save is pressed. onCreateDialog builds
 * the views, fills them from the settings and wires the clicks. A colour comes back through
 * colorPickerListener. A logo goes from camera or gallery to the crop activity and then to
 * saveImageFromPath, with each step returning through onActivityResult by request code. Saving a
 * logo stores the path of the written PNG in the settings, and cleanupTempFiles then removes the
 * intermediate photo or gallery copy. Only Save persists the settings and notifies the listener;
 * Cancel just dismisses.
 */
package com.selveno.qrscanner.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;
import com.selveno.qrscanner.QRCode;
import com.selveno.qrscanner.R;
import com.selveno.qrscanner.cropimage.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Диалог настройки кастомизации QR-кодов
 */
public class QRCustomizationDialog extends DialogFragment {

    private static final String TAG = "QRCustomizationDialog";
    /**
     * Passed to Utils.SaveImage when the cropped logo is written out.
     */
    private static final int FLAG_SAVE_LOGO = 2;
    /**
     * Request codes that onActivityResult switches on to tell which launched activity is
     * returning.
     */
    private static final int PICK_FROM_CAMERA = 21;
    private static final int PICK_FROM_FILE = 22;
    public static final int CODE_CROP_IMAGE = 24;
    /**
     * Fixed name, so each capture reuses the same file in the qr_logos folder;
     * captureImageFromCamera deletes any earlier copy first.
     */
    private static final String CAMERA_FILE = "tmp_qr_logo.jpg";
    private static final String ARG_BARCODE_TYPE = "barcode_type";
    private static final String STATE_CAMERA_FILE = "camera_file";
    /**
     * Used both to show the colour picker and to find it again when onCreateDialog runs for a
     * recreated screen.
     */
    private static final String COLOR_PICKER_TAG = "color-picker-dialog";

    // UI элементы
    private ImageView colorPreview;
    private TextView logoNote;
    private LinearLayout logoSection;
    private ImageView cImage;
    private ImageView changeImage;
    private Button saveButton;
    private Button cancelButton;
    private View sepLine;

    // Поля
    private QRCustomizationSettings settings;
    /**
     * Absolute path of the gallery copy in the external cache, kept so cleanupTempFiles can delete
     * it once the crop has been saved.
     */
    private String tempImagePath;
    /**
     * Handed to the camera app as EXTRA_OUTPUT: a FileProvider content Uri from Android 7 on, and
     * a file Uri before.
     */
    private Uri mImageCaptureUri;
    /**
     * Target of the current camera capture; null until captureImageFromCamera runs, then read by
     * onActivityResult and cleanupTempFiles.
     */
    private File cameraFile;
    /**
     * Tracks the logo path, but showImageSourceDialog clears it when the file no longer exists; it
     * decides whether the delete option is offered.
     */
    private String currentLogoPath = "";
    /**
     * Null when no arguments were given; then the title has no suffix and the logo section keeps
     * the visibility set by the layout.
     */
    private String barcodeType;

    // Listener для применения настроек
    public interface QRCustomizationListener {
        void onSettingsApplied(QRCustomizationSettings settings);
        QRCustomizationSettings getCurrentSettings();
    }

    /**
     * Null when the host does not implement the interface; then the dialog starts from default
     * settings and Save only writes preferences.
     */
    private QRCustomizationListener listener;

    /**
     * The colour picker keeps its listener in a field, so one restored with a recreated screen
     * is given this one again in onCreateDialog.
     */
    private final ColorPickerDialogListener colorPickerListener = new ColorPickerDialogListener() {
        @Override
        public void onColorSelected(int dialogId, int color) {
            // Changes only the in-memory settings; nothing is written to preferences until Save.
            settings.setQrColor(color);
            if (colorPreview != null) {
                colorPreview.setBackgroundColor(color);
            }
        }

        @Override
        public void onDialogDismissed(int dialogId) {
        }
    };

    /**
     * Создать новый экземпляр диалога
     * @param barcodeType Тип штрих-кода, для которого настраиваются параметры
     */
    public static QRCustomizationDialog newInstance(String barcodeType) {
        QRCustomizationDialog dialog = new QRCustomizationDialog();
        Bundle args = new Bundle();
        args.putString(ARG_BARCODE_TYPE, barcodeType);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof QRCustomizationListener) {
            listener = (QRCustomizationListener) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            barcodeType = getArguments().getString(ARG_BARCODE_TYPE);
        }
        // A fragment recreated while the camera app was in front still takes its photo.
        if (savedInstanceState != null) {
            cameraFile = (File) savedInstanceState.getSerializable(STATE_CAMERA_FILE);
        }
        // Берём текущие настройки у слушателя
        if (listener != null) {
            // onAttach runs before onCreate, so the listener, if any, is already set here.
            settings = listener.getCurrentSettings();
        }
        if (settings == null) {
            // Fallback when there is no listener or it returns null: black, logo off, empty path,
            // customization off.
            settings = new QRCustomizationSettings();
        }
        // Seeds the delete-option check in showImageSourceDialog before updateLogoImage has run.
        currentLogoPath = settings.getLogoPath();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // File is Serializable; a null is stored and restored as null.
        outState.putSerializable(STATE_CAMERA_FILE, cameraFile);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        // A null root is passed because the AlertDialog supplies the parent when the view is set.
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_qr_customization, null);

        // Order matters: the views must be found before updateUI and setupListeners use them, and
        // updateUIForBarcodeType then sets the logo section's final visibility.
        initViews(view);
        updateUI();
        setupListeners();
        updateUIForBarcodeType();
        // A colour picker restored with a recreated screen has lost its listener.
        ColorPickerDialog restoredPicker = (ColorPickerDialog) requireActivity().getFragmentManager()
                .findFragmentByTag(COLOR_PICKER_TAG);
        if (restoredPicker != null) {
            restoredPicker.setColorPickerDialogListener(colorPickerListener);
        }

        builder.setView(view)
                .setTitle(getDialogTitle());

        return builder.create();
    }

    /**
     * Формирует заголовок диалога с указанием типа штрих-кода
     */
    private String getDialogTitle() {
        if (barcodeType == null) {
            return getString(R.string.settings);
        }
        // Appends the raw type string after a colon and a space.
        return getString(R.string.settings) + ": " + barcodeType;
    }

    /**
     * Инициализация UI элементов
     */
    private void initViews(View view) {
        colorPreview = view.findViewById(R.id.colorPreview);
        cImage = view.findViewById(R.id.cImage);
        changeImage = view.findViewById(R.id.changeImage);
        saveButton = view.findViewById(R.id.saveButton);
        cancelButton = view.findViewById(R.id.cancelButton);
        logoSection = view.findViewById(R.id.logoSection);
        sepLine = view.findViewById(R.id.sep_line);
    }

    /**
     * Обновить UI с текущими настройками
     */
    private void updateUI() {
        if (colorPreview != null) {
            colorPreview.setBackgroundColor(settings.getQrColor());
        }
        updateLogoImage();
    }

    /**
     * Обновить изображение логотипа
     */
    private void updateLogoImage() {
        // Falls back to the placeholder icon when the logo is off, the path is null or empty, the
        // file is missing, or BitmapFactory cannot decode it.
        if (settings.isLogoEnabled() && settings.getLogoPath() != null && !settings.getLogoPath().isEmpty()) {
            currentLogoPath = settings.getLogoPath();
            File logoFile = new File(currentLogoPath);
            if (logoFile.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(currentLogoPath);
                if (bitmap != null) {
                    cImage.setImageBitmap(bitmap);
                    return;
                }
            }
        }
        cImage.setImageResource(R.drawable.ic_qr_photo_24);
    }

    /**
     * Обновить UI в зависимости от типа штрих-кода
     * Логотип можно настраивать только для типов, которые его поддерживают
     */
    private void updateUIForBarcodeType() {
        // Without a type, both views keep whatever visibility the layout gives them.
        if (barcodeType == null) {
            return;
        }

        // Проверяем, может ли данный тип штрих-кода поддерживать логотип
        boolean canHaveLogo = QRCode.canHaveLogo(barcodeType);

        if (!canHaveLogo) {
            // Скрываем секцию логотипа для типов, которые не поддерживают его
            sepLine.setVisibility(View.GONE);
            logoSection.setVisibility(View.GONE);
        } else {
            sepLine.setVisibility(View.VISIBLE);
            logoSection.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Настроить обработчики событий
     */
    private void setupListeners() {
        // Выбор цвета
        if (colorPreview != null) {
            colorPreview.setOnClickListener(v -> showColorPicker());
        }

        // Выбор изображения для логотипа
        View.OnClickListener changePicListener = v -> showImageSourceDialog();

        if (cImage != null) {
            cImage.setOnClickListener(changePicListener);
        }

        if (changeImage != null) {
            changeImage.setOnClickListener(changePicListener);
        }

        // Кнопка сохранения
        if (saveButton != null) {
            // Принудительно включаем кастомизацию
            settings.setCustomizationEnabled(true);

            // Customization is switched on when the listeners are wired, so the saved settings
            // always carry it as true. On click, preferences are written first, then the same
            // settings object goes to the listener, then the dialog closes.
            saveButton.setOnClickListener(v -> {
                settings.save(requireContext());
                if (listener != null) {
                    listener.onSettingsApplied(settings);
                }
                dismiss();
            });
        }

        // Кнопка отмены
        if (cancelButton != null) {
            cancelButton.setOnClickListener(v -> dismiss());
        }
    }

    /**
     * Показать диалог выбора цвета
     */
    private void showColorPicker() {
        // Opens on the current colour; the choice arrives later through colorPickerListener, not
        // as a return value.
        ColorPickerDialog colorPickerDialog = ColorPickerDialog.newBuilder()
                .setColor(settings.getQrColor())
                .create();

        colorPickerDialog.setColorPickerDialogListener(colorPickerListener);

        // Any exception while showing the picker is caught and reported with a toast instead of
        // ending the dialog.
        try {
            colorPickerDialog.show(getActivity().getFragmentManager(), COLOR_PICKER_TAG);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getContext(), getString(R.string.err) + ": " + getString(R.string.err_picker_color), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Показать диалог выбора источника изображения
     */
    private void showImageSourceDialog() {
        // Проверяем существование текущего файла логотипа
        if (currentLogoPath != null && !currentLogoPath.isEmpty()) {
            File logoFile = new File(currentLogoPath);
            // A path to a deleted file is dropped, so the menu offers no delete option for it.
            if (!logoFile.exists()) {
                currentLogoPath = "";
            }
        }

        String[] options;
        if (currentLogoPath != null && !currentLogoPath.isEmpty()) {
            options = new String[]{
                    getString(R.string.picfromcam),
                    getString(R.string.picfromsd),
                    getString(R.string.delete)
            };
        } else {
            options = new String[]{
                    getString(R.string.picfromcam),
                    getString(R.string.picfromsd)
            };
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(R.string.select_logo);
        builder.setItems(options, (dialog, which) -> {
            // which indexes options, so 2 occurs only when the three-entry menu with delete was
            // shown.
            if (which == 0) {
                captureImageFromCamera();
            } else if (which == 1) {
                pickImageFromGallery();
            } else if (which == 2) {
                // Удаление логотипа
                currentLogoPath = "";
                // Clears the settings only; the logo file on disk is left, and nothing is
                // persisted until Save.
                settings.setLogoPath("");
                settings.setLogoEnabled(false);
                cImage.setImageResource(R.drawable.ic_qr_photo_24);
            }
        });
        builder.show();
    }

    /**
     * Захватить изображение с камеры
     */
    private void captureImageFromCamera() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // getExternalFilesDir(null) is the app's own folder on external storage; mkdirs creates
        // any missing parents.
        File sdQRDir = new File(requireActivity().getExternalFilesDir(null), "qr_logos");
        if (!sdQRDir.exists()) {
            sdQRDir.mkdirs();
        }

        cameraFile = new File(sdQRDir, CAMERA_FILE);

        // Removing the old photo makes the exists-and-non-empty check in onActivityResult reflect
        // only this capture.
        if (cameraFile.exists()) {
            cameraFile.delete();
        }

        try {
            // From Android 7, passing a file Uri to another app throws, so a content Uri is used.
            // Its authority, package name plus .fileprovider, must match a provider declared in
            // the manifest.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mImageCaptureUri = FileProvider.getUriForFile(
                        requireActivity(),
                        requireActivity().getPackageName() + ".fileprovider",
                        cameraFile
                );
                // The camera app needs write permission on the Uri to store the photo there.
                cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } else {
                mImageCaptureUri = Uri.fromFile(cameraFile);
            }

            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
            // Started from the fragment, so the result returns to this fragment's
            // onActivityResult.
            startActivityForResult(cameraIntent, PICK_FROM_CAMERA);

        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(getContext(), R.string.error_no_cam, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Выбрать изображение из галереи
     */
    private void pickImageFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        // Wrapped in a chooser so the user picks which app supplies the image.
        startActivityForResult(Intent.createChooser(intent, getString(R.string.select_logo)), PICK_FROM_FILE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results from all three requests are ignored, and the settings stay
        // unchanged.
        if (resultCode != Activity.RESULT_OK) return;

        switch (requestCode) {
            case PICK_FROM_CAMERA:
                // Null when no capture was started here and saved state held none; then the result
                // is dropped.
                if (cameraFile != null) {
                    Log.d(TAG, "Camera photo path: " + cameraFile.getAbsolutePath());
                    Log.d(TAG, "File exists: " + cameraFile.exists());
                    Log.d(TAG, "File length: " + cameraFile.length());

                    // Небольшая задержка перед проверкой файла
                    try { Thread.sleep(500); } catch (InterruptedException e) { e.printStackTrace(); }

                    // An empty or missing file means the camera wrote nothing, so no crop is
                    // started and a toast is shown.
                    if (cameraFile.exists() && cameraFile.length() > 0) {
                        startCropActivity(cameraFile.getAbsolutePath());
                    } else {
                        Toast.makeText(getContext(), getString(R.string.err) + ": " + getString(R.string.err_save_ph), Toast.LENGTH_SHORT).show();
                    }
                }
                break;

            case PICK_FROM_FILE:
                if (data != null && data.getData() != null) {
                    try {
                        Uri selectedImageUri = data.getData();
                        // The picked image is copied into a timestamped cache file because the
                        // crop activity takes a file path, not a content Uri.
                        File tempFile = new File(requireActivity().getExternalCacheDir(), "gallery_" + System.currentTimeMillis() + ".jpg");
                        // Try-with-resources closes both streams even when copying fails; the
                        // outer catch then shows the processing-error toast.
                        try (InputStream inputStream = requireActivity().getContentResolver().openInputStream(selectedImageUri);
                             FileOutputStream fos = new FileOutputStream(tempFile)) {
                            Utils.copyStream(inputStream, fos);
                        }

                        tempImagePath = tempFile.getAbsolutePath();
                        startCropActivity(tempImagePath);
                    } catch (Exception e) {
                        Log.e(TAG, "Error copying gallery image", e);
                        Toast.makeText(getContext(), getString(R.string.err) + ": " + getString(R.string.err_proc_img), Toast.LENGTH_SHORT).show();
                    }
                }
                break;

            case CODE_CROP_IMAGE:
                if (data != null) {
                    // The crop activity returns its output under the same IMAGE_PATH key it was
                    // given.
                    String imagePath = data.getStringExtra(CropImage.IMAGE_PATH);
                    if (imagePath != null) {
                        saveImageFromPath(imagePath);
                    }
                }
                break;
        }
    }

    /**
     * Запуск активити для обрезки изображения
     */
    private void startCropActivity(String imagePath) {
        Intent cropIntent = new Intent(getActivity(), CropImage.class);
        // The result returns as CODE_CROP_IMAGE and is handled by saveImageFromPath.
        cropIntent.putExtra(CropImage.IMAGE_PATH, imagePath);
        // These extras ask for a square 1:1 crop scaled to 300 by 300.
        cropIntent.putExtra("scale", true);
        cropIntent.putExtra("outputX", 300);
        cropIntent.putExtra("outputY", 300);
        cropIntent.putExtra("aspectX", 1);
        cropIntent.putExtra("aspectY", 1);
        startActivityForResult(cropIntent, CODE_CROP_IMAGE);
    }

    /**
     * Сохранить изображение по пути
     */
    private void saveImageFromPath(String imagePath) {
        try {
            final int WIDTH = 300;
            final int HEIGHT = 300;

            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // The first pass reads only the dimensions into bounds, without allocating pixels.
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, bounds);

            int scale = 1;
            // Picks a power-of-two sample size from the longer side. For 1200x900: 300/1200 =
            // 0.25, log(0.25)/log(0.5) = 2, so scale = 4 and the decode is about 300x225. For
            // 500x400: 0.6 gives 0.74, which rounds to 1, so scale = 2 and the result is 250x200.
            // Images within 300x300 keep scale 1.
            if (bounds.outHeight > HEIGHT || bounds.outWidth > WIDTH) {
                scale = (int) Math.pow(2, Math.round(Math.log(WIDTH /
                        (double) Math.max(bounds.outHeight, bounds.outWidth)) / Math.log(0.5)));
            }

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = false;
            // inSampleSize divides each side by this factor.
            opts.inSampleSize = scale;
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath, opts);

            // A null means the file could not be decoded; the temp files are kept in that case.
            if (bitmap == null) {
                Toast.makeText(getContext(), getString(R.string.err) + ": " + getString(R.string.err_upload_img), Toast.LENGTH_SHORT).show();
                return;
            }

            // Utils.SaveImage returns the saved path, or null. On null, the settings and preview
            // stay as they were, but cleanup below still runs.
            String savedPath = Utils.SaveImage(requireContext(), bitmap, Bitmap.CompressFormat.PNG, FLAG_SAVE_LOGO);
            if (savedPath != null) {
                currentLogoPath = savedPath;
                settings.setLogoPath(savedPath);
                settings.setLogoEnabled(true);
                cImage.setImageBitmap(bitmap);
            }

            // Runs after the logo is stored, so the crop input can go while the crop output path
            // is kept.
            cleanupTempFiles(imagePath);

        } catch (Exception e) {
            Log.e(TAG, "Error saving image", e);
            Toast.makeText(getContext(), getString(R.string.err) + ": " + getString(R.string.err_save_img), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Очистка временных файлов
     */
    private void cleanupTempFiles(String cropImagePath) {
        try {
            // The camera's Uri is a file provider's from Android 7 on, so its path is not the file.
            if (cameraFile != null) {
                // The crop output is never deleted here, in case cropping returned the input file
                // itself.
                if (cameraFile.exists() && !cameraFile.getAbsolutePath().equals(cropImagePath)) {
                    cameraFile.delete();
                }
            }
            // The gallery copy is removed the same way, unless it is the crop output.
            if (tempImagePath != null && !tempImagePath.equals(cropImagePath)) {
                File tempFile = new File(tempImagePath);
                if (tempFile.exists()) {
                    tempFile.delete();
                }
            }
        } catch (Exception e) {
            // Cleanup failures are only logged; the logo has already been applied by then.
            Log.e(TAG, "Error cleaning up temp files", e);
        }
    }
}
