// Stand-in for Play In-App Review: there is no Play Store here, so requestReviewFlow fails (on the main
// looper) with ReviewException(PLAY_STORE_NOT_FOUND = -1). launchReviewFlow completes successfully
// without showing anything, as the library does whenever no review dialog is shown.
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.TaskExecutors;

public final class ReviewManagerFactory {

    private static final int PLAY_STORE_NOT_FOUND = -1;

    private ReviewManagerFactory() {
    }

    public static ReviewManager create(Context context) {
        return new ReviewManager() {
            @Override
            public Task<ReviewInfo> requestReviewFlow() {
                final TaskCompletionSource<ReviewInfo> source = new TaskCompletionSource<>();
                TaskExecutors.MAIN_THREAD.execute(new Runnable() {
                    @Override
                    public void run() {
                        source.setException(new ReviewException(PLAY_STORE_NOT_FOUND));
                    }
                });
                return source.getTask();
            }

            @Override
            public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
                final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
                TaskExecutors.MAIN_THREAD.execute(new Runnable() {
                    @Override
                    public void run() {
                        source.setResult(null);
                    }
                });
                return source.getTask();
            }
        };
    }
}
