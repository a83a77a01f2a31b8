package com.selveno.qrscanner.zxingadditional;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.selveno.qrscanner.QRCode;

import java.util.Map;

/**
 * Encodes contents as a barcode bitmap in a named zxing format. Only "TEXT_TYPE" contents are
 * encoded, taken as they are, so the data bundle is not read.
 */
public class QRCodeEncoder {
    private final String contents;
    private final String format;
    private final int width;
    private final int height;

    public QRCodeEncoder(String contents, Bundle data, String type, String format, int width, int height) {
        this.contents = contents;
        this.format = format;
        this.width = width;
        this.height = height;
    }

    /**
     * Modules in the foreground colour over QRCode.background. Contents that the format cannot
     * hold end in WriterException. A format name that zxing does not know, such as the 'no_type'
     * of rows kept from database version 1, is drawn as QR_CODE.
     */
    public Bitmap encodeAsBitmap(int foreground, Map<EncodeHintType, Object> hints) throws WriterException {
        BitMatrix matrix;
        BarcodeFormat barcodeFormat = BarcodeFormat.QR_CODE;
        for (BarcodeFormat known : BarcodeFormat.values()) {
            if (known.name().equals(format)) barcodeFormat = known;
        }
        try {
            matrix = new MultiFormatWriter().encode(contents, barcodeFormat, width, height, hints);
        } catch (IllegalArgumentException e) {
            throw new WriterException(e);
        }
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                pixels[y * w + x] = matrix.get(x, y) ? foreground : QRCode.background;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }
}
