package com.selveno.qrscanner.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

/**
 * Утилиты для работы с RuStore
 * Проверка наличия RuStore на устройстве
 */
public class RuStoreUtils {

    private static final String RUSTORE_MARKET_URI = "rustore://";
    private static final String RUSTORE_PACKAGE_NAME = "ru.vk.store";

    /**
     * Проверяет, установлен ли RuStore на устройстве
     */
    public static boolean isRuStoreInstalled(Context context) {
        try {
            // Presence is checked by package name. On Android 11 and later, this also needs a
            // matching queries entry in the manifest, or it reports absent.
            context.getPackageManager().getPackageInfo(RUSTORE_PACKAGE_NAME, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Проверяет, может ли приложение открыть ссылку в RuStore
     */
    public static boolean canOpenRuStoreLink(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(RUSTORE_MARKET_URI));
        List<ResolveInfo> infos = context.getPackageManager()
                .queryIntentActivities(intent, 0);
        return !infos.isEmpty();
    }

    /**
     * Возвращает ссылку на приложение в RuStore
     * @param context Контекст
     * @return Ссылка на приложение
     */
    public static String getAppStoreLink(Context context) {
        return RUSTORE_MARKET_URI + "app/" + context.getPackageName();
    }
}
