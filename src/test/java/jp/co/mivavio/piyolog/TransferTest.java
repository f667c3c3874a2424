package jp.co.mivavio.piyolog;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.model.Baby;
import app.model.DataManager;
import server.ApiServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An account of the old app, named by its user id and token, is checked with the
 * web API stand-in and its records are brought over; a device that already holds records refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {

    /**
     * Starts the transfer screen with the given credentials and returns the label text once it has
     * settled.
     */
    private static String open(String userId, String token) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TransferActivity.class)
                .putExtra("userId", userId).putExtra("token", token);
        TransferActivity a = Robolectric.buildActivity(TransferActivity.class, intent).setup().get();
        TextView label = a.findViewById(R.id.message_label);
        // Polls up to 500 times, about 5 seconds, sleeping 10 ms and draining the main looper each
        // round, while the label is empty or still begins with 処理中. Reading it at once could
        // return that interim text instead of the outcome.
        for (int i = 0; i < 500 && (label.getText().toString().startsWith("処理中") || label.getText().length() == 0); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return label.getText().toString();
    }

    @Test
    public void transferBringsTheAccountOverOnlyOntoAnEmptyDevice() throws Exception {
        ApiServer server = ApiServer.start();
        System.setProperty("api.server.url", server.getBaseUrl());
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + "create_user").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                // The create_user body carries only the API version.
                out.write("{\"api_version\":2.0}".getBytes(StandardCharsets.UTF_8));
            }
            JSONObject user;
            try (InputStream in = c.getInputStream()) {
                user = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }

            assertTrue(open(user.getString("user_id"), "wrong-token").startsWith("ユーザーIDの確認に失敗しました。"));
            assertTrue(open(user.getString("user_id"), user.getString("client_token")).startsWith("アカウントの移行が完了しました。"));
            assertTrue(DataManager.getInstance().hasData(RuntimeEnvironment.getApplication()));

            // The same valid credentials now fail because the earlier transfer left records on the
            // device.
            assertTrue(open(user.getString("user_id"), user.getString("client_token")).startsWith("すでにデータが存在するため"));
        } finally {
            System.clearProperty("api.server.url");
            server.stop();
        }
    }
}
