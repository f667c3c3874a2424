// Stand-in for Play In-App Review: a failed review request with its error code (-1 is
// ReviewErrorCode.PLAY_STORE_NOT_FOUND).
package com.google.android.play.core.review;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;

public class ReviewException extends ApiException {

    public ReviewException(int errorCode) {
        super(new Status(errorCode, "Review Error(" + errorCode + ")"));
    }
}
