/*
 * Full-screen dialog for editing the diary text of one baby on one day, identified by the baby id
 * and integer date given to newInstance. onCreate reads those arguments and the starting text.
 * onCreateView puts the date in the title and places the text in the editor with the cursor at the
 * end. The save button writes changed text to the Realm database through saveDiary and then
 * notifies the listener; unchanged text just closes the dialog. The back key goes through
 * onCancelClicked, which closes at once when the text is unchanged; otherwise it uses the changed
 * flag, so a first press shows a toast and a second press closes.
 */
package app.input2;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import app.common.DateUtils;
import app.common.Localizer;
import app.input.TouchFeedbackListener;
import app.model.Baby;
import app.model.DataManager;
import app.model.DiaryEntry;

import io.realm.Realm;

import java.util.Date;

import jp.co.mivavio.piyolog.R;

public class DiaryInputDialogFragment extends DialogFragment {

    // 日記入力画面を親画面のActivityで実装するためのインタフェース
    public interface DiaryInputListener {
        void onCancelled(); // キャンセルボタンが押されたとき
        void onDiarySaved(String diary); // 保存ボタンが押されたとき
    }

    private DiaryInputListener listener; // リスナー

    private Context context;
    private TextView titleView;
    private EditText diaryEdit; // 日記入力EditText
    private TextView okButton; // 保存ボタン

    private String babyId;
    /**
     * Integer day in the form DateUtils.dateFromInt reads; 0 when the argument is missing, and
     * saveDiary then skips the write.
     */
    private int date;
    /**
     * Compared with the editor text in onOkClicked and onCancelClicked by calling equals on it, so
     * newInstance must be given a non-null diary.
     */
    private String originalDiary; // 初期呼び出し時の日記データ
    /**
     * Set by a back press while edits are pending and cleared by the text watcher on every edit; a
     * back press while it is true discards the edits and closes.
     */
    private boolean changed = false;


    public static DiaryInputDialogFragment newInstance(String babyId, int date, String diary) {
        DiaryInputDialogFragment dialog = new DiaryInputDialogFragment();

        Bundle args = new Bundle();
        args.putString("baby_id", babyId);
        args.putInt("date", date);
        args.putString("diary", diary);
        dialog.setArguments(args);

        return dialog;

    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        this.context = context;

        // 親DialogまたはActivityからリスナーを取得
        if (context instanceof DiaryInputListener) {
            listener = (DiaryInputListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // 初期の日記データ取得
        if (getArguments() != null) {
            babyId = getArguments().getString("baby_id");
            // Falls back to 0 when no date was supplied.
            date = getArguments().getInt("date", 0);
            originalDiary = getArguments().getString("diary");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_input_diary_dialog, container, false);

        titleView = (TextView) view.findViewById(R.id.title_text_view);
        String dateString = Localizer.getInstance().formatDate(DateUtils.dateFromInt(date), false);
        titleView.setText(getString(R.string.fragment_input_diary_dialog_title) + " (" + dateString + ")");

        diaryEdit = (EditText) view.findViewById(R.id.diary_edit_text);
        diaryEdit.setText(originalDiary);
        // Puts the cursor after the last character so typing continues the existing text.
        diaryEdit.setSelection(diaryEdit.getText().length()); // カーソル位置を文末に移動

        diaryEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit clears the flag, so after the warning toast, editing again means the
                // next back press shows the toast once more instead of closing.
                changed = false;
            }

            @Override
            public void afterTextChanged(Editable s) {
                // do nothing
            }
        });

        okButton = (TextView) view.findViewById(R.id.ok_button);
        okButton.setOnTouchListener(new TouchFeedbackListener());
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOkClicked();
            }
        });

        return  view;
    }

    @Override
    public void onDetach() {

        super.onDetach();

        listener = null;
        context = null;

        // The button keeps its listeners beyond the fragment's attachment unless they are removed
        // here.
        okButton.setOnTouchListener(null);
        okButton.setOnClickListener(null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_input_diary_dialog);
        // Stretches the window to the full screen on both axes.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT); // ダイアログを全画面サイズにする
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE); // ソフトキーボードを表示
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // ダイアログ表示時にソフトキーボードを表示する
                InputMethodManager imm =  (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // diaryEdit is only assigned in onCreateView, hence the null check before the
                // keyboard is requested for it.
                if (diaryEdit != null) {
                    imm.showSoftInput(diaryEdit, 0);
                }
            }
        });
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Acting only on ACTION_DOWN handles each press once rather than again on key up.
                // Returning false leaves the event unconsumed, but setCancelable(false) stops the
                // back key from closing the dialog itself, so closing is left to onCancelClicked.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    onCancelClicked(); // 戻るキーでキャンセル処理を行う
                }
                return false;
            }
        });

        setCancelable(false);

        return dialog;
    }

    public void onOkClicked() {

        // Unchanged text closes the dialog without a database write or a listener call.
        if (originalDiary.equals(diaryEdit.getText().toString())) {
            dismiss();
            return;
        }

        String diary = diaryEdit.getText().toString();
        // The database write happens before the listener is told about the new text.
        saveDiary(diary);

        // Without a listener the text is still saved; only a debug log notes the missing listener.
        if (listener != null) {
            listener.onDiarySaved(diary);
        } else {
            Log.d("InputDiary", "no listener");
        }

        dismiss();
    }

    public void onCancelClicked() {

        // Nothing to discard, so close at once and report the cancel.
        if (originalDiary.equals(diaryEdit.getText().toString())) {
            dismiss();
            if (listener != null) {
                listener.onCancelled();
            }
            return;
        }

        // A second press with no edit in between discards the changes; a first press only warns
        // and arms the flag.
        if (changed) {
            dismiss();
            if (listener != null) {
                listener.onCancelled();
            }
        } else {
            changed = true;
            // Uses the context captured in onAttach.
            Toast.makeText(context, R.string.fragment_input_diary_cancel_message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Finds the baby's non-deleted entry for this date, or builds a new unmanaged entry that
     * carries the date and baby id. It then sets the text, the current time in milliseconds as the
     * modified time, and minor version 0, all inside one Realm transaction. Nothing is written
     * when date is 0.
     */
    private void saveDiary(String diary) {

        if (date == 0) {
            return;
        }

        Realm realm = DataManager.getInstance().getRealm();
        Baby baby = DataManager.getInstance().getBaby(getContext(), babyId);
        DiaryEntry diaryEntry = baby.getDailyRecordList().where().equalTo("date", date).equalTo("deleted", false).findFirst();
        boolean isNewData = false;
        // The new object exists only in memory until it is added to the baby's list inside the
        // transaction.
        if (diaryEntry == null) {
            isNewData = true;
            diaryEntry = new DiaryEntry();
            diaryEntry.setDate(date);
            diaryEntry.setBabyId(baby.getBabyIdValue());
        }

        realm.beginTransaction();

        diaryEntry.setDiary(diary);
        diaryEntry.resetModifiedAt(new Date().getTime());
        diaryEntry.setMinorVersion(0);

        // Counts the non-deleted entries for the date again inside the transaction and adds the
        // new entry only if there are none, so one date never gets a second non-deleted entry from
        // here; if one is found, the new text is not stored.
        if (isNewData) {
            long count = baby.getDailyRecordList().where()
                    .equalTo("date", date)
                    .equalTo("deleted", false)
                    .count();
            if (count == 0L) {
                baby.getDailyRecordList().add(diaryEntry);
            }
        }

        realm.commitTransaction();
    }

    /**
     * Same rule as in onAttach: a host implementing the interface replaces a listener set here
     * before attachment.
     */
    public void setListener(DiaryInputListener listener) {
        this.listener = listener;
    }
}
