package com.selveno.qrscanner.LoyaltyCard.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatDelegate;

/**
 * The app's saved preferences.
 */
public class Settings {
    public static final String PREF_THEME = "theme";

    private final SharedPreferences prefs;

    public Settings(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The saved AppCompatDelegate night mode. Without one the app follows the system.
     */
    public int getTheme() {
        return prefs.getInt(PREF_THEME, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }
}
