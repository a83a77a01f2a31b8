/*
 * Application subclass that, at process start, activates the analytics library with a key from
 * string resources and location tracking off, then applies the saved theme as the default night
 * mode.
 */
package com.selveno.qrscanner;

import android.app.Application;

import androidx.appcompat.app.AppCompatDelegate;

import com.selveno.qrscanner.LoyaltyCard.preferences.Settings;

import io.appmetrica.analytics.AppMetrica;
import io.appmetrica.analytics.AppMetricaConfig;

public class MyQRScanner extends Application {

    private static final String YANDEX_MOBILE_ADS_TAG = "YandexMobileAds";

    @Override
    public void onCreate() {
        super.onCreate();
        AppMetricaConfig config = AppMetricaConfig.newConfigBuilder(getString(R.string.ya_metr))
                .withLocationTracking(false)
                .build();

        AppMetrica.activate(getApplicationContext(), config);
        Settings settings = new Settings(getApplicationContext());
        // Set in Application.onCreate, before any activity is created, so activities open in the
        // stored theme.
        AppCompatDelegate.setDefaultNightMode(settings.getTheme());
    }
}
