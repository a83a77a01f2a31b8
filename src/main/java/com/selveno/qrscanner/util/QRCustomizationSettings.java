/*
 * Holds the QR colour, logo flag, logo path and customization flag, and moves all four to and from
 * the app's default SharedPreferences. A new object starts as black with no logo, an empty path
 * and customization off. load falls back to these same values for any key not yet stored. Setters
 * change only memory until save is called.
 */
package com.selveno.qrscanner.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

/**
 * Класс для управления настройками кастомизации QR-кодов
 */
public class QRCustomizationSettings {

    // Ключи для SharedPreferences
    private static final String PREF_QR_COLOR = "qr_code_color";
    private static final String PREF_QR_LOGO_ENABLED = "qr_logo_enabled";
    private static final String PREF_QR_LOGO_PATH = "qr_logo_path";
    private static final String PREF_CUSTOMIZATION_ENABLED = "qr_customization_enabled";

    // Значения по умолчанию
    private int qrColor = Color.BLACK;
    private boolean logoEnabled = false;
    private String logoPath = "";
    private boolean customizationEnabled = false;

    /**
     * Загрузить настройки из SharedPreferences
     */
    public static QRCustomizationSettings load(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        QRCustomizationSettings settings = new QRCustomizationSettings();

        // Each missing key yields the same default as the field initializer, so a fresh install
        // loads exactly like a new object.
        settings.qrColor = prefs.getInt(PREF_QR_COLOR, Color.BLACK);
        settings.logoEnabled = prefs.getBoolean(PREF_QR_LOGO_ENABLED, false);
        settings.logoPath = prefs.getString(PREF_QR_LOGO_PATH, "");
        settings.customizationEnabled = prefs.getBoolean(PREF_CUSTOMIZATION_ENABLED, false);

        return settings;
    }

    /**
     * Сохранить настройки в SharedPreferences
     */
    public void save(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putInt(PREF_QR_COLOR, qrColor);
        editor.putBoolean(PREF_QR_LOGO_ENABLED, logoEnabled);
        editor.putString(PREF_QR_LOGO_PATH, logoPath);
        editor.putBoolean(PREF_CUSTOMIZATION_ENABLED, customizationEnabled);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a load straight after save sees the new values.
        editor.apply();
    }

    // Геттеры и сеттеры
    public int getQrColor() {
        return qrColor;
    }

    public void setQrColor(int qrColor) {
        this.qrColor = qrColor;
    }

    public boolean isLogoEnabled() {
        return logoEnabled;
    }

    public void setLogoEnabled(boolean logoEnabled) {
        this.logoEnabled = logoEnabled;
    }

    public String getLogoPath() {
        return logoPath;
    }

    public void setLogoPath(String logoPath) {
        this.logoPath = logoPath;
    }

    public boolean isCustomizationEnabled() {
        return customizationEnabled;
    }

    public void setCustomizationEnabled(boolean customizationEnabled) {
        this.customizationEnabled = customizationEnabled;
    }
}
