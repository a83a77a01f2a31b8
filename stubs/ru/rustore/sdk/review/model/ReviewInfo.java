/*
 * Stand-in for the RuStore review SDK, which no registry here serves: what the store hands back
 * from a review-flow request, passed on to the launch. See README.
 */
package ru.rustore.sdk.review.model;

public class ReviewInfo {
}
