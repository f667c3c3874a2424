// Stand-in for Firebase Cloud Messaging: there is no messaging service to register with, so getToken()
// fails (on the main looper) with an IOException "no network".
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.TaskExecutors;

import java.io.IOException;

public class FirebaseMessaging {

    private static FirebaseMessaging instance;

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    private FirebaseMessaging() {
    }

    public Task<String> getToken() {
        final TaskCompletionSource<String> source = new TaskCompletionSource<>();
        TaskExecutors.MAIN_THREAD.execute(new Runnable() {
            @Override
            public void run() {
                source.setException(new IOException("no network"));
            }
        });
        return source.getTask();
    }
}
