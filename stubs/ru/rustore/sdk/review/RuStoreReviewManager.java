/*
 * Stand-in for the RuStore review SDK, which no registry here serves. It stands for the store's
 * service: a request is answered with review info, and a launch completes without a store screen.
 * See README.
 */
package ru.rustore.sdk.review;

import ru.rustore.sdk.review.model.ReviewInfo;

public class RuStoreReviewManager {

    public Task<ReviewInfo> requestReviewFlow() {
        return new Task<>(new ReviewInfo());
    }

    public Task<Void> launchReviewFlow(ReviewInfo reviewInfo) {
        return new Task<>(null);
    }
}
