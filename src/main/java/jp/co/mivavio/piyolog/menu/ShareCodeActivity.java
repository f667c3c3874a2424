/*
 * Issues, stores and shows a share code for the current baby profile, with a QR image of the
 * profile name. onCreate binds the views, draws the QR image and calls loadSavedCode, which
 * restores a code and its expiry from the app's private preferences under keys chosen by
 * _shareType. The create button calls requestShareCode directly, or after ConfirmExpireDialog when
 * a code is already held. A successful server reply is saved to preferences, and loadSavedCode
 * runs again to refresh the views. Subclasses set _shareType and _layoutResId before calling
 * onCreate, and in SHARE mode a mail button sends the code as text.
 */
package jp.co.mivavio.piyolog.menu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import app.image.SyncApiClient;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import app.model.BabyProfile;
import app.model.DataManager;
import app.model.Measurement;
import app.model.MemberRole;

import app.input2.ProgressDialogFragment;

import jp.co.mivavio.piyolog.AppController;
import jp.co.mivavio.piyolog.BaseActivity;
import jp.co.mivavio.piyolog.R;

import app.common.ActionLogger;
import app.common.Localizer;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;

public class ShareCodeActivity extends BaseActivity {

    /**
     * Selects the preference keys, the owner role sent to the server, and whether SHARE-only
     * logging and the mail button apply; subclasses overwrite it before super.onCreate reads it.
     */
    protected SyncApiClient.ShareCodeType _shareType = SyncApiClient.ShareCodeType.TAKEOVER;
    /**
     * Layout inflated by onCreate; like _shareType, it has to be assigned before super.onCreate
     * runs.
     */
    protected int _layoutResId = R.layout.activity_share_code_for_sharing;

    /**
     * Called from onCreate after the toolbar has become the action bar, so getSupportActionBar
     * returns it here; subclasses override this to set their own title.
     */
    protected void updateTitle() {
        getSupportActionBar().setTitle(R.string.activity_share_code_title);
    }

    private Toolbar _toolbar;
    private TextView _userIdTextView;
    private ImageView _qrImageView;
    private TextView _codeTextView;
    private TextView _expirationDateTextView;
    private Button _createCodeButton;
    private ProgressDialogFragment _progressDialog;
    /**
     * Holds the current valid code, or null when none is stored or the stored one has expired; the
     * create button and shareViaIntent branch on it.
     */
    private String _shareCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(_layoutResId);

        _toolbar = (Toolbar) findViewById(R.id.top_bar);

        setSupportActionBar(_toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        updateTitle();

        _userIdTextView = (TextView)findViewById(R.id.user_id_text_view);
        _qrImageView = (ImageView)findViewById(R.id.qr_image_view);
        _codeTextView = (TextView)findViewById(R.id.code_text_view);
        _expirationDateTextView = (TextView)findViewById(R.id.expiration_date_text_view);
        _createCodeButton = (Button)findViewById(R.id.create_code_button);

        // The mail listener is attached only in SHARE mode; loadSavedCode makes the button visible
        // once a valid code exists.
        if(_shareType == SyncApiClient.ShareCodeType.SHARE) {
            ImageButton mailButton = (ImageButton) findViewById(R.id.mail_button);
            mailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    shareViaIntent();
                }
            });
        }

        BabyProfile profile = DataManager.getInstance().getBabyProfile();

        // Without a profile there is no name to show or send, so the screen closes, and the return
        // skips the view setup below.
        if(null == profile) {
            finish();
            return;
        }

        String babyName = profile.getName();

        _userIdTextView.setText(babyName);

        // The QR image encodes the profile name at 256 by 256 pixels; an encoding failure is only
        // logged, and the screen carries on without the image.
        try {
            Bitmap qrBitmap = createQrCode(babyName, 256);
            _qrImageView.setImageBitmap(qrBitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }

        _createCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no valid code the request goes out at once; otherwise the user must confirm
                // first, because a new request overwrites the stored code and expiry.
                if(_shareCode == null) {
                    requestShareCode();
                } else {
                    ConfirmExpireDialog dialog = ConfirmExpireDialog.newInstance(getString(R.string.caution),getString(R.string.activity_share_code_expire_confirm_message), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            requestShareCode();
                        }
                    });
                    dialog.show(getSupportFragmentManager(), "CODE_EXPIRE_CONFIRM");
                }
            }
        });
        // Runs last, so the saved code is shown only after all views and listeners are set up.
        loadSavedCode();
    }

    @Override
    protected void onDestroy() {
        // クリックリスナーを解除する。
        _createCodeButton.setOnClickListener(null);
        super.onDestroy();
    }

    private void requestShareCode() {

        BabyProfile profile = DataManager.getInstance().getBabyProfile();
        Measurement measurement = DataManager.getInstance().getMeasurement();
        // Returning here, before showProgress, leaves no progress dialog open when there is no
        // measurement.
        if (measurement == null) {
            return;
        }

        showProgress();

        // SHARE codes are requested with the USER role, while TAKEOVER codes carry the role held
        // in the current measurement.
        MemberRole owner = MemberRole.USER;

        if(_shareType == SyncApiClient.ShareCodeType.TAKEOVER) {
            owner = measurement.getRole();
        }

        // Analytics events are recorded only for SHARE codes.
        if(_shareType == SyncApiClient.ShareCodeType.SHARE) {
            AppController.getInstance().logEvent("create_share_code");
            ActionLogger.logAction(this, "create_share_code");
        }

        SyncApiClient.getInstance().createShareCode(profile.getName(), measurement, owner, _shareType, new SyncApiClient.CreateCodeListener() {
            @Override
            public void onFailure() {
                // Both callbacks dismiss the progress dialog first; on failure, the stored code
                // and the views stay as they were.
                hideProgress();

                Toast.makeText(getApplicationContext(), R.string.activity_share_code_failed_to_create_code, Toast.LENGTH_SHORT).show();

            }

            @Override
            public void onCreated(String code, long expirationDate) {
                hideProgress();

                // Code and expiry go under the type-specific keys, so the sharing and takeover
                // screens keep separate codes; apply updates the in-memory preferences at once, so
                // loadSavedCode below already sees the new values.
                SharedPreferences.Editor edit = getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE).edit();
                edit.putString(getShareCodeKey(), code);
                edit.putLong(getExpirationKey(), expirationDate);
                edit.apply();

                loadSavedCode();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Confirmation dialog whose OK button runs the supplied listener, or calls requestShareCode on
     * the host activity when the listener is gone.
     */
    public static class ConfirmExpireDialog extends DialogFragment {

        private String _title;
        private String _message;
        private DialogInterface.OnClickListener _listener;

        /**
         * Title and message go into both the fields and the arguments bundle; only the bundle
         * survives recreation of the fragment, while the listener lives in a field alone.
         */
        public static ConfirmExpireDialog newInstance(String title, String message, DialogInterface.OnClickListener listener) {
            ConfirmExpireDialog dialog = new ConfirmExpireDialog();
            Bundle args = new Bundle();
            args.putString("title", title);
            args.putString("message", message);
            dialog.setArguments(args);
            dialog._title = title;
            dialog._message = message;
            dialog._listener = listener;
            return dialog;
        }

        @Override
        public void onDetach() {
            super.onDetach();
            // Clearing the listener releases the anonymous callback, which holds a reference to
            // the activity that created it.
            _listener = null;
        }
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Rereading the arguments restores title and message after the fragment is recreated,
            // when the fields start out null.
            if (getArguments() != null) {
                this._title = getArguments().getString("title");
                this._message = getArguments().getString("message");
            }
            builder.setTitle(this._title);
            builder.setMessage(this._message);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // After recreation the listener is null, so the click falls back to asking the
                    // host ShareCodeActivity for a new code; the nested class can reach its
                    // private requestShareCode.
                    if (_listener != null) {
                        _listener.onClick(dialogInterface, which);
                    } else if (getActivity() instanceof ShareCodeActivity) {
                        ((ShareCodeActivity) getActivity()).requestShareCode();
                    }
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            return builder.create();
        }
    }



    /**
     * Encodes value as a QR code with a UTF-8 character-set hint and medium error correction, then
     * paints it into a size by size ARGB bitmap.
     */
    private Bitmap createQrCode(String value, int size) throws WriterException
    {
        BitMatrix matrix;
        QRCodeWriter m = new QRCodeWriter();
        Hashtable hintMap = new Hashtable();
        hintMap.put(EncodeHintType.CHARACTER_SET, "utf8");
        hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
        matrix = m.encode(value, BarcodeFormat.QR_CODE, size, size, hintMap);

        int w = matrix.getWidth();
        int h = matrix.getHeight();

        // The bitmap is first filled white; then each matrix cell sets the pixel at the same
        // coordinates to black or white.
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.argb(255, 255, 255, 255));
        for(int x=0; x<w; x++){
            for(int y=0; y<h; y++){
                if(matrix.get(x,y)){
                    bitmap.setPixel(x, y, Color.argb(255, 0, 0, 0));
                } else {
                    bitmap.setPixel(x, y, Color.argb(255, 255, 255, 255));
                }
            }

        }
        return bitmap;
    }

    /**
     * The user id and the code are URL-encoded, so characters such as & or spaces cannot break the
     * query string.
     */
    private String buildShareUrl(String userId, String shareCode) {
        return "https://www.babylog.example/share" + "?id=" + Uri.encode(userId) + "&code=" + Uri.encode(shareCode);
    }

    /**
     * TAKEOVER and SHARE read and write distinct keys, so each screen keeps its own expiry.
     */
    private String getExpirationKey() {
        if (_shareType == SyncApiClient.ShareCodeType.TAKEOVER) {
            return "share_code_for_takeover_expiration_date";
        } else {
            return "share_code_for_sharing_expiration_date";
        }
    }

    /**
     * The fragment is kept in a field so that hideProgress can dismiss it.
     */
    private void showProgress() {
        _progressDialog = ProgressDialogFragment.newInstance(getString(R.string.activity_share_code_loading));
        _progressDialog.show(getSupportFragmentManager(), "progress");
    }

    /**
     * Clearing the field turns a second call into a no-op.
     */
    private void hideProgress() {
        if (_progressDialog != null) {
            _progressDialog.dismiss();
            _progressDialog = null;
        }
    }

    private String getShareCodeKey() {
        if (_shareType == SyncApiClient.ShareCodeType.TAKEOVER) {
            return "share_code_for_takeover";
        } else {
            return "share_code_for_sharing";
        }
    }


    private void loadSavedCode() {
        SharedPreferences pref = getSharedPreferences("PiyoLogData", Context.MODE_PRIVATE);
        String savedCode = pref.getString(getShareCodeKey(), null);
        long savedExpiration = pref.getLong(getExpirationKey(), 0);
        long now = new Date().getTime();

        // 保存済みのコードが無いか期限切れのときは、表示を初期化。
        _shareCode = savedCode;
        // A missing expiry reads as 0, so such a code counts as expired. Otherwise a code stays
        // valid while its expiry in milliseconds is at or after now: an expiry of now+1000 is
        // shown, and now-1 is cleared.
        if (savedCode == null || savedExpiration < now) {
            _codeTextView.setText("--------");
            _expirationDateTextView.setText("");
            _shareCode = null;
            return;
        }

        // 保存済である場合は、取得したデータを読みこんで表示。
        Date date = new Date();
        date.setTime(savedExpiration);

        String expirationDate;
        {
            // The expiry is split into local-time fields by a default GregorianCalendar.
            Calendar calendar = new GregorianCalendar();
            calendar.setTime(date);
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);

            // Calendar.MONTH counts from 0, so one is added: a March expiry reads 2 and is
            // formatted as 3.
            String dateText = Localizer.getInstance().formatFullDate(year,month+1,day);
            String timeText = Localizer.getInstance().formatTime(hour,minute);

            _codeTextView.setText(savedCode);
            expirationDate = getString(R.string.format_share_code_expiration_date, dateText, timeText);

            _expirationDateTextView.setText(expirationDate);
        }

        _shareCode = savedCode;

        // In SHARE mode the mail button becomes visible here, once a valid code is on screen.
        if (_shareType == SyncApiClient.ShareCodeType.SHARE) {
            findViewById(R.id.mail_button).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends the code as plain text through the system chooser, and does nothing without a valid
     * code.
     */
    private void shareViaIntent() {
        if (_shareCode == null) {
            return;
        }

        // Name and expiry are read from the text views, so the message matches what loadSavedCode
        // last displayed.
        String userId = _userIdTextView.getText().toString();
        String expirationDate= _expirationDateTextView.getText().toString();
        String shareUrl = buildShareUrl(userId, _shareCode);
        String onelinkUrl = "https://babylog.onelink.example/ONELINK_LINK_ID";
        // The format string receives, in order: the fixed app link, the share link, the name, the
        // code and the expiry text.
        String message = String.format(getString(R.string.share_link_message), onelinkUrl, shareUrl, userId, _shareCode, expirationDate);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        intent.setType("text/plain");
        startActivity(Intent.createChooser(intent, null));
    }
}
