/*
 * Migrates an account using a user ID and token passed in the launching intent, and refuses when
 * local data already exists. onCreate initializes the DataManager and SyncApiClient singletons,
 * checks for existing data and for both extras, then calls verifyUser. verifyUser shows a progress
 * dialog and confirms the token. On success, transferAccount forces a sync into the app. The
 * progressDialog field is shared across both asynchronous steps: it is created in the first step
 * and dismissed in whichever callback ends the flow. Every outcome is reported only as text in
 * messageLabel.
 */
package jp.co.mivavio.piyolog;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.image.SyncApiClient;

import app.input2.ProgressDialogFragment;

import app.model.DataManager;

/**
 * アカウント移行Activity
 */
public class TransferActivity extends BaseActivity {

    //region メンバ

    /** メッセージラベル */
    private TextView messageLabel;

    /** 閉じるボタン */
    private Button closeButton;

    /** プログレスダイアログ */
    private ProgressDialogFragment progressDialog;

    //endregion

    //region 初期化

    /**
     * onCreate
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // XMLとViewの関連付け
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.activity_transfer);

        // サービスの初期化
        initServices();

        // messageLabelの初期化
        messageLabel = findViewById(R.id.message_label);

        // closeButtonの初期化
        closeButton = findViewById(R.id.close_button);
        // The close button is wired before any early return, so the user can leave in every
        // outcome, including the error cases.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Activity終了
                TransferActivity.this.finish();
            }
        });

        // データが存在する場合は移行処理をしない
        if (DataManager.getInstance().hasData(getApplicationContext())) {
            // The existing-data check runs before the intent extras are read, so it wins even with
            // a valid ID and token; no dialog is shown and no request is sent.
            messageLabel.setText("すでにデータが存在するため、移行できませんでした。" + "\n" +
                    "アカウントの移行を行う場合は、ぴよログアプリ（新）を再インストールして、" +
                    "データの無い状態で移行を行ってください。");
            return;
        }

        // インテント情報の取得
        final Intent intent = getIntent();
        // Both extras are required; they are passed unchanged to the token check and then to the
        // forced sync.
        final String userId = intent.getStringExtra("userId");
        final String token = intent.getStringExtra("token");
        // If either extra is missing, the flow stops here with only an error message and no
        // network call.
        if (userId == null || token == null) {
            messageLabel.setText("データのエラーが発生しました");
            return;
        }

        // 処理中の表示
        messageLabel.setText("処理中です");

        // ユーザ情報の確認
        verifyUser(userId, token);
    }

    /**
     * サービスの初期化
     */
    private void initServices() {
        // DataManagerの初期化
        final DataManager dataManager = DataManager.getInstance();
        // Must run before hasData in onCreate and before any SyncApiClient request. Both
        // singletons receive the application context rather than the activity.
        dataManager.initialize(getApplicationContext());

        final SyncApiClient syncApiClient = SyncApiClient.getInstance();
        syncApiClient.initialize(getApplicationContext());
    }

    //endregion

    //region アカウントの移行

    /**
     * ユーザ情報確認
     *
     * @param userId ユーザID
     * @param token  トークン
     */
    private void verifyUser(final String userId, final String token) {
        // プログレスダイアログの表示
        progressDialog = ProgressDialogFragment.newInstance("通信中...");
        // The dialog is kept in a field so the callbacks of both this step and transferAccount can
        // dismiss it.
        progressDialog.show(getSupportFragmentManager(), "progress");

        // Only onSuccess keeps the dialog open; it stays up until transferAccount's callbacks
        // dismiss it.
        final SyncApiClient.TokenListener listener = new SyncApiClient.TokenListener() {
            @Override
            public void onSuccess() {
                // アカウントの移行
                transferAccount(userId, token);
            }

            @Override
            public void onVerifyFailure() {
                // プログレスダイアログの非表示
                progressDialog.dismiss();

                // エラーの表示
                messageLabel.setText("ユーザーIDの確認に失敗しました。\n開発元に問い合わせてください。");
            }

            @Override
            public void onError() {
                // プログレスダイアログの非表示
                progressDialog.dismiss();

                // エラーの表示
                messageLabel.setText("サーバーエラーです。\nネットワークを確認して再試行してください。");
            }
        };
        // The result arrives through the listener; this method returns immediately.
        SyncApiClient.getInstance().confirmToken(userId, token, listener);
    }

    /**
     * アカウント移行開始
     *
     * @param userId ユーザID
     * @param token  トークン
     */
    private void transferAccount(final String userId, final String token) {
        SyncApiClient syncApiClient = SyncApiClient.getInstance();
        // Each of the three outcomes dismisses the dialog shown in verifyUser and replaces the
        // message text.
        syncApiClient.forceSyncToAppWithToken(userId, token, new SyncApiClient.ForceSyncListener() {
            @Override
            public void onSuccess() {
                // プログレスダイアログの非表示
                progressDialog.dismiss();

                // 移行完了処理
                messageLabel.setText("アカウントの移行が完了しました。" + "\n" +
                        "これ以降、旧アプリでの記録内容は" + "\n" +
                        "新アプリには反映されません。" + "\n" +
                        "新アプリをご利用ください。");
            }

            @Override
            public void onFailure() {
                // プログレスダイアログの非表示
                progressDialog.dismiss();

                // エラーの表示
                messageLabel.setText("不明なエラーが発生しました。\n開発元に問い合わせてください。");
            }

            // A cancelled sync shows the same network message as a failed token check.
            @Override
            public void onCancel() {
                // プログレスダイアログの非表示
                progressDialog.dismiss();

                // エラーの表示
                messageLabel.setText("サーバーエラーです。\nネットワークを確認して再試行してください。");
            }
        });

    }

    //endregion
}
