package com.selveno.qrscanner.util;

import android.content.Context;
import android.util.Log;

import ru.rustore.sdk.review.RuStoreReviewManager;
import ru.rustore.sdk.review.RuStoreReviewManagerFactory;
import ru.rustore.sdk.review.model.ReviewInfo;

/**
 * Обёртка для работы с SDK отзывов RuStore
 * Позволяет показывать нативный диалог оценки приложения
 */
public class RuStoreReviewManagerWrapper {

    private static final String TAG = "RuStoreReview";
    private RuStoreReviewManager reviewManager;
    private ReviewInfo reviewInfo;
    private RuStoreReviewCallback callback;
    /**
     * This becomes true only when review info arrives asynchronously.
     */
    private boolean isInitialized = false;
    /**
     * This is true once RuStore is found, even if the later request fails.
     */
    private boolean initAttempted = false;

    /**
     * Инициализировать SDK и запросить информацию об отзыве
     * @param appContext Контекст приложения
     * @param callback Callback для получения результата
     */
    public void init(Context appContext, RuStoreReviewCallback callback) {
        // Проверяем, установлен ли RuStore
        if (!RuStoreUtils.isRuStoreInstalled(appContext)) {
            // This returns without storing or calling the callback, so no failure event is sent
            // and wasInitAttempted stays false.
            Log.d(TAG, "RuStore not installed");
            return;
        }

        this.callback = callback;
        this.initAttempted = true;

        try {
            // Создаём менеджер отзывов
            reviewManager = RuStoreReviewManagerFactory.INSTANCE.create(appContext);
            // Запрашиваем информацию об отзыве
            requestReviewFlow();
        } catch (Exception e) {
            // Инициализация может не удаться, если приложение не опубликовано в RuStore
            Log.d(TAG, "RuStore initialization failed (normal if app not in production): " + e.getMessage());
            if (callback != null) {
                callback.onReviewFailed();
            }
        }
    }

    /**
     * Запросить информацию об отзыве
     */
    private void requestReviewFlow() {
        if (reviewManager == null) return;

        // The request is asynchronous. Until it succeeds, launchReviewFlow reports failure.
        reviewManager.requestReviewFlow().addOnSuccessListener(info -> {
            reviewInfo = info;
            isInitialized = true;
            Log.d(TAG, "Review info received");
        }).addOnFailureListener(throwable -> {
            // Метод может завершиться ошибкой, если приложение не опубликовано в RuStore
            Log.d(TAG, "RequestReviewFlow failed (normal for non-published apps): " + throwable.getMessage());
            if (callback != null) {
                callback.onReviewFailed();
            }
        });
    }

    /**
     * Запустить диалог отзыва
     */
    public void launchReviewFlow() {
        // This path also covers a request that is still pending or has failed.
        if (reviewManager == null || reviewInfo == null) {
            Log.d(TAG, "Review not initialized or no review info");
            if (callback != null) {
                callback.onReviewFailed();
            }
            return;
        }

        reviewManager.launchReviewFlow(reviewInfo).addOnSuccessListener(unit -> {
            // Процесс отзыва завершён
            Log.d(TAG, "Review flow completed successfully");
            if (callback != null) {
                callback.onReviewFinished();
            }
        }).addOnFailureListener(throwable -> {
            // Ошибка при показе диалога
            Log.d(TAG, "LaunchReviewFlow failed: " + throwable.getMessage());
            if (callback != null) {
                callback.onReviewFailed();
            }
        });
    }

    /**
     * Проверить, инициализирован ли менеджер
     */
    public boolean isInitialized() {
        // This is true only after a successful requestReviewFlow.
        return isInitialized && reviewInfo != null;
    }

    /**
     * Проверить, была ли попытка инициализации
     */
    public boolean wasInitAttempted() {
        return initAttempted;
    }
}
