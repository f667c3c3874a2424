// Stand-in for Play In-App Review (com.google.android.play:review): the token of one review flow. The
// stand-in never gets one, since requesting a review flow fails.
package com.google.android.play.core.review;

public abstract class ReviewInfo {
}
