package com.selveno.qrscanner.util;

/**
 * Интерфейс для обратной связи от RuStoreReviewManagerWrapper
 */
public interface RuStoreReviewCallback {
    /**
     * Called after the review flow completes.
     */
    void onReviewFinished();
    /**
     * Called for init, request or launch failures. It can fire more than once per wrapper.
     */
    void onReviewFailed();
}
