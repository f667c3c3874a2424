// Stand-in for Firebase Cloud Messaging: there is no messaging server to register with, so getToken()
// gives a registration token made on this device, as "<installation id>:<32 random URL-safe characters>",
// once per process; it completes on the main looper. Nothing is sent anywhere and no message arrives.
package com.google.firebase.messaging;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.firebase.installations.FirebaseInstallations;

import java.security.SecureRandom;

public class FirebaseMessaging {

    private static FirebaseMessaging instance;

    private String token;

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
        FirebaseInstallations.getInstance().getId().addOnCompleteListener(task -> {
            synchronized (FirebaseMessaging.this) {
                if (token == null) {
                    byte[] bytes = new byte[24];
                    new SecureRandom().nextBytes(bytes);
                    token = task.getResult() + ":" + Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP);
                }
                source.setResult(token);
            }
        });
        return source.getTask();
    }
}
