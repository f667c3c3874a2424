// Stand-in for Firebase Installations: getId() gives this process's installation id (FID), made locally
// as the library makes a new one (22 URL-safe base64 characters of 16 random bytes whose first four bits
// are 0111). It completes on the main looper. Nothing is registered with a server.
package com.google.firebase.installations;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.TaskExecutors;

import java.nio.ByteBuffer;
import java.util.UUID;

public class FirebaseInstallations {

    private static FirebaseInstallations instance;

    private String fid;

    public static synchronized FirebaseInstallations getInstance() {
        if (instance == null) {
            instance = new FirebaseInstallations();
        }
        return instance;
    }

    private FirebaseInstallations() {
    }

    public Task<String> getId() {
        final String id = currentFid();
        final TaskCompletionSource<String> source = new TaskCompletionSource<>();
        TaskExecutors.MAIN_THREAD.execute(new Runnable() {
            @Override
            public void run() {
                source.setResult(id);
            }
        });
        return source.getTask();
    }

    private synchronized String currentFid() {
        if (fid == null) {
            UUID uuid = UUID.randomUUID();
            ByteBuffer buffer = ByteBuffer.wrap(new byte[17]);
            buffer.putLong(uuid.getMostSignificantBits());
            buffer.putLong(uuid.getLeastSignificantBits());
            byte[] bytes = buffer.array();
            bytes[16] = bytes[0];
            bytes[0] = (byte) (0x70 | (bytes[0] & 0x0F));
            fid = new String(Base64.encode(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP)).substring(0, 22);
        }
        return fid;
    }
}
