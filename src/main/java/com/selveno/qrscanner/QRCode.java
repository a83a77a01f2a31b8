package com.selveno.qrscanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.selveno.qrscanner.util.ImageUtils;
import com.selveno.qrscanner.util.QRCustomizationSettings;
import com.selveno.qrscanner.zxingadditional.QRCodeEncoder;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Renders text as a bitmap for a named barcode format, with an optional custom colour and centred
 * logo taken from QRCustomizationSettings.
 */
public class QRCode {
    private static final String TAG = "QRCode";
    /**
     * Not final: every getSimpleBitmap call rewrites it, so its value is shared by all instances
     * and reflects the most recent call's format.
     */
    public static int WIDTH = 400;
    public static final int HEIGHT = 400;
    public static final int DEFAULT_FG = 0xFF000000;
    public static final int DEFAULT_BG = 0xFFFFFFFF;

    public static int foreground = DEFAULT_FG;
    public static int background = DEFAULT_BG;

    private final String text;
    private QRCustomizationSettings customizationSettings;
    private Context context;

    // Размеры для логотипа
    private static final float LOGO_SIZE_RATIO = 0.25f; // 25% от размера QR-кода
    /**
     * Margin in pixels around the logo. A 100-pixel logo gets a 116-pixel white box.
     */
    private static final int LOGO_PADDING = 8;
    private static final int MAX_LOGO_SIZE = 120; // Максимальный размер логотипа в пикселях

    public QRCode(String str) {
        text = str;
        this.customizationSettings = null;
        this.context = null;
    }

    public QRCode(String str, QRCustomizationSettings settings) {
        text = str;
        this.customizationSettings = settings;
        this.context = null;
    }

    public QRCode(String str, QRCustomizationSettings settings, Context context) {
        text = str;
        this.customizationSettings = settings;
        this.context = context;
    }

    public String toString() {
        return "QRCode{str='" + text + "'}";
    }

    /**
     * Uses the settings given to the constructor. With the one-argument constructor these are
     * null, so neither custom colour nor logo applies.
     */
    public Bitmap getSimpleBitmap(int foreground, Map<EncodeHintType, Object> hints, String formatStr) throws WriterException {
        return getSimpleBitmap(foreground, hints, formatStr, customizationSettings);
    }

    /**
     * Создание QR-кода с поддержкой кастомизации
     */
    public Bitmap getSimpleBitmap(int foreground, Map<EncodeHintType, Object> hints,
                                  String formatStr, QRCustomizationSettings settings)
            throws WriterException {
        // formatStr must be non-null because a switch on a null String throws
        // NullPointerException. Unlike canHaveLogo, the match here is case-sensitive.
        Log.d(TAG, "getSimpleBitmap: type=" + formatStr);

        // 2D formats are requested at 400 wide and all others at 800, with HEIGHT staying 400. So
        // a linear code is asked for at 800x400.
        switch (formatStr) {
            case "QR_CODE":
            case "AZTEC":
            case "DATA_MATRIX":
            case "PDF_417":
            case "AZTEC_CODE":
                WIDTH = 400;
                break;
            default:
                WIDTH = 800;
        }

        // The foreground is the module colour unless customization is enabled. Callers pass
        // QRCode.DEFAULT_FG here.
        int finalForeground = foreground;
        Bitmap logoBitmap = null;

        if (settings != null) {
            // Проверяем, включена ли кастомизация
            if (settings.isCustomizationEnabled()) {
                // Получаем цвет из настроек
                finalForeground = settings.getQrColor();
                Log.d(TAG, "Using custom color: " + finalForeground);

                // Логотип добавляется только при включенной кастомизации и поддерживаемом типе
                if (settings.isLogoEnabled() && canHaveLogo(formatStr)
                        && settings.getLogoPath() != null && !settings.getLogoPath().isEmpty()) {
                    // A null result only skips the logo. The code is still generated.
                    logoBitmap = loadLogoBitmap(settings.getLogoPath());
                    if (logoBitmap == null) {
                        Log.e(TAG, "Failed to load logo bitmap");
                    } else {
                        Log.d(TAG, "Logo loaded successfully, size: " + logoBitmap.getWidth() + "x" + logoBitmap.getHeight());
                    }
                }
            } else {
                Log.d(TAG, "Using default color: " + finalForeground);
            }
        }

        // Для логотипа используем высокую коррекцию ошибок
        Map<EncodeHintType, Object> finalHints = hints;
        // The error-correction hint is raised to the highest for every code that gets a logo:
        // PDF417 takes it as a number, 8, and every other such code is drawn as a QR code.
        if (logoBitmap != null) {
            if (finalHints == null) {
                finalHints = new HashMap<>();
            }
            // When the caller passes a map, this entry is written into that same map.
            finalHints.put(EncodeHintType.ERROR_CORRECTION, "PDF_417".equals(formatStr) ? 8 : ErrorCorrectionLevel.H);
            Log.d(TAG, "Set error correction to the highest for logo");
        }

        // Создаем QR-код
        QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(
                text,
                null,
                "TEXT_TYPE",
                formatStr,
                WIDTH,
                HEIGHT);

        Bitmap qrBitmap = qrCodeEncoder.encodeAsBitmap(finalForeground, finalHints);
        Log.d(TAG, "QR bitmap created, size: " + (qrBitmap != null ? qrBitmap.getWidth() + "x" + qrBitmap.getHeight() : "null"));

        // Добавляем логотип если нужно
        if (logoBitmap != null && !logoBitmap.isRecycled()) {
            // The logo is drawn over modules after encoding. The highest error correction is what
            // lets the code still decode with its centre covered.
            qrBitmap = addLogoToQR(qrBitmap, logoBitmap);
            Log.d(TAG, "Logo added to QR");
        }

        return qrBitmap;
    }

    /**
     * Добавляет логотип в центр QR-кода
     */
    private Bitmap addLogoToQR(Bitmap qrBitmap, Bitmap logoBitmap) {
        // Returns the input unchanged if either bitmap is missing.
        if (qrBitmap == null || logoBitmap == null) {
            return qrBitmap;
        }

        // The logo box is computed separately per axis: 400 gives 100, and 800 would give 200,
        // capped at 120.
        int qrWidth = qrBitmap.getWidth();
        int qrHeight = qrBitmap.getHeight();

        // Масштабируем логотип
        logoBitmap = ImageUtils.scaleToFit(logoBitmap, calculateLogoSize(qrWidth), calculateLogoSize(qrHeight));
        Log.d(TAG, "Scaled logo to: " + logoBitmap.getWidth() + "x" + logoBitmap.getHeight());

        // Создаем новый битмап того же размера
        Bitmap resultBitmap = Bitmap.createBitmap(
                qrWidth, qrHeight, qrBitmap.getConfig());

        // The new canvas holds the copied QR, so the backdrop and logo are painted on top of the
        // original modules.
        Canvas canvas = new Canvas(resultBitmap);

        // Рисуем QR-код
        canvas.drawBitmap(qrBitmap, 0, 0, null);

        // Вычисляем позицию для логотипа (центр)
        int left = (qrWidth - logoBitmap.getWidth()) / 2;
        int top = (qrHeight - logoBitmap.getHeight()) / 2;

        // Рисуем белый фон под логотип
        Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint.setColor(Color.WHITE);
        bgPaint.setStyle(Paint.Style.FILL);
        // The white backdrop extends LOGO_PADDING beyond the logo on each side. For a 100x100 logo
        // on 400x400 the logo starts at 150 and the box spans 142 to 258.
        canvas.drawRect(left - LOGO_PADDING, top - LOGO_PADDING,
                left + logoBitmap.getWidth() + LOGO_PADDING,
                top + logoBitmap.getHeight() + LOGO_PADDING, bgPaint);

        // Рисуем рамку вокруг логотипа
        Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(Color.BLACK);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(1);
        // A 1-pixel black outline on the same rectangle as the backdrop.
        canvas.drawRect(left - LOGO_PADDING, top - LOGO_PADDING,
                left + logoBitmap.getWidth() + LOGO_PADDING,
                top + logoBitmap.getHeight() + LOGO_PADDING, borderPaint);

        // Рисуем логотип
        canvas.drawBitmap(logoBitmap, left, top, null);

        return resultBitmap;
    }

    /**
     * Загрузка логотипа
     */
    private Bitmap loadLogoBitmap(String logoPath) {
        // Returns null for an empty path, a missing file, undecodable data or any exception. It
        // never throws.
        if (logoPath == null || logoPath.isEmpty()) return null;

        Log.d(TAG, "Loading logo from path: " + logoPath);

        try {
            File file = new File(logoPath);
            if (!file.exists()) {
                Log.e(TAG, "Logo file does not exist: " + logoPath);
                return null;
            }

            Log.d(TAG, "Logo file exists, size: " + file.length());

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            // decodeFile returns null rather than throwing when the file is not a decodable image.
            Bitmap bitmap = BitmapFactory.decodeFile(logoPath, options);
            if (bitmap == null) {
                Log.e(TAG, "Failed to decode bitmap from file");
                return null;
            }

            Log.d(TAG, "Logo bitmap loaded, dimensions: " + bitmap.getWidth() + "x" + bitmap.getHeight());
            return bitmap;

        } catch (Exception e) {
            Log.e(TAG, "Error loading logo", e);
            return null;
        }
    }

    /**
     * Вычисляет размер логотипа
     */
    private int calculateLogoSize(int qrSize) {
        // Example: 400 * 0.25 = 100 pixels, under the 120 cap.
        int size = (int) (qrSize * LOGO_SIZE_RATIO);
        return Math.min(size, MAX_LOGO_SIZE);
    }

    /**
     * Проверяет, поддерживает ли тип кода добавление логотипа
     */
    public static boolean canHaveLogo(String format) {
        // Matching is case-insensitive, and null means no logo.
        if (format == null) return false;

        String formatUpper = format.toUpperCase();

        // A covered centre stays readable only where error correction can be raised to make up
        // for it. Aztec codes have their finder in the centre, and zxing writes Data Matrix codes
        // at one fixed level, so neither holds a logo.
        switch (formatUpper) {
            case "QR_CODE":
            case "PDF_417":
                return true;
            case "AZTEC":
            case "DATA_MATRIX":
            case "AZTEC_CODE":
            default:
                return false;
        }
    }

    /**
     * Проверяет, можно ли менять цвет для типа кода
     */
    public static boolean canChangeColor(String format) {
        // Для всех типов кодов можно менять цвет
        return true;
    }
}
