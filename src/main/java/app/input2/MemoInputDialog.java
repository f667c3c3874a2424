/*
 * Lets the user edit the memo of one event type and hands the trimmed text to a MemoListener if it
 * changed. On show, the dialog opens the keyboard and builds one button per word found in that
 * type's recent memos; tapping one inserts the word plus a space at the cursor. A TextWatcher uses
 * the suggestionInserted flag and cursorPosition set by insertSuggestionText to drop that space
 * when the very next keystroke is punctuation. The dialog is not cancelable, so Back goes through
 * confirmDiscard.
 */
package app.input2;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import app.common.AppSettings;
import app.common.DateUtils;

import app.input.TouchFeedbackListener;

import app.model.BabyEvent;
import app.model.DataManager;
import app.model.EventType;

import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import jp.co.mivavio.piyolog.R;

/**
 * メモ入力ダイアログ
 */

public class MemoInputDialog extends DialogFragment {

    /* フィールド */
    private TextView titleView;
    private EditText memoEditText;
    private Button okButton;
    private LinearLayout suggestionLayout;
    private MemoListener listener;
    private Context context;
    /**
     * Set by the first Back press on changed text and never reset, so every later press closes the
     * dialog.
     */
    private boolean cancelWarned = false;
    private EventType type;
    private String memo;
    /**
     * Kept in a field so onTextChanged can detach and reattach this same watcher around its own
     * setText.
     */
    private TextWatcher textWatcher = null;
    /**
     * True only from the end of a suggestion insertion until afterTextChanged runs for the next
     * edit.
     */
    private boolean suggestionInserted = false;
    /**
     * Selection start right after the last inserted suggestion and its space, compared with the
     * start of the next edit.
     */
    private int cursorPosition = 0;
    private String lastText = "";

    /* インタフェース */
    public interface MemoListener {
        void onMemoSaved(String memo);
    }

    public static MemoInputDialog newInstance(EventType type, String memo) {
        MemoInputDialog f = new MemoInputDialog();
        Bundle args = new Bundle();
        // The type is stored as its raw integer, and onCreate turns it back with fromRawValue.
        args.putInt("type", type.getRawValue());
        args.putString("memo", memo);
        f.setArguments(args);
        return f;
    }

    public void setListener(MemoListener l) {
        this.listener = l;
    }

    /* オーバーライド */
    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        this.context = ctx;

        if (ctx instanceof MemoListener) {
            this.listener = (MemoListener) ctx;
        }
    }

    public void showSuggestions() {
        // clear_suggestions_date
        long clearSuggestionsDate = AppSettings.getLong(getActivity(), "clear_suggestions_date", 0);
        // 開いた時点での「直近4週間」の日記データを取得する

        // 日記はイベントデータの一種として保存される
        // イベントデータのうち、日記はメモ(memoValue)の値が設定される

        Date now = new Date();
        // The query takes the later of the clear date (default 0) and 28 days before now, so
        // clearing hides older memos until they age out anyway.
        Date fourWeeksAgo = DateUtils.addDays(now, -28);

        // Newest events come first, so when more than 20 words exist the suggestions favour recent
        // memos.
        RealmResults<BabyEvent> eventData = DataManager.getInstance().getSelectedBaby(getActivity()).getEvents()
                .where()
                .equalTo("typeRawValue", this.type.getRawValue())
                .equalTo("deleted", false)
                .greaterThan("datetime2", Math.max(clearSuggestionsDate, fourWeeksAgo.getTime()))     // datetime2
                .sort("datetime2", Sort.DESCENDING)
                .findAll();

        ArrayList<String> mList = new ArrayList<>();

        for (BabyEvent babyEvent : eventData) {
            String memo = babyEvent.getMemoValue();

            if (memo.length() > 0) {
                mList.add(memo);
            }
        }

        ArrayList<String> mArray = new ArrayList<>();
        int maxSuggestions = 20;

        for (String memo : mList) {
            // Splits on runs of spaces, full-width spaces, 。, 、 and newlines: "Slept well. Then
            // ate!" gives Slept, well., Then, ate!, and the stripping below turns these into well
            // and ate.
            String[] memos = memo.split("[ 。　、\n]+");

            for (String m : memos) {
                if (m.length() == 0) {
                    continue;
                }

                // 句読点を除去
                String lastChar = m.substring(m.length() - 1);

                // Only one trailing mark is removed, so "wow!!" stays "wow!".
                if (Arrays.asList(".", ",", "、", "!", "?", "！", "？", "　").contains(lastChar)) {
                    m = m.substring(0, m.length() - 1);
                }

                // 空文字
                if (m.length() == 0) {
                    continue;
                }

                // 長いものは除去(単語を想定して、20文字を上限とする)
                if (m.length() > 20) {
                    continue;
                }

                if (!mArray.contains(m)) {
                    mArray.add(m);

                    // Stops the inner loop at exactly 20; the check after it then ends the outer
                    // loop too.
                    if (mArray.size() == maxSuggestions) {
                        break;
                    }
                }
            }

            if (mArray.size() >= maxSuggestions) {
                break;
            }
        }

        // 8 dp in pixels, e.g. 16 px at density 2.0, used for both the margin and the side
        // padding.
        int padding = (int) (8 * getContext().getResources().getDisplayMetrics().density);

        for (final String stm : mArray) {
            Button suggestionButton = new Button(getActivity());
            suggestionButton.setText(stm);
            suggestionButton.setTextColor(Color.WHITE);
            suggestionButton.setBackgroundResource(R.drawable.shape_suggest_button);
            // width=wrap_content, height=match_parent
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.setMarginStart(padding);
            suggestionButton.setLayoutParams(params);
            suggestionButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
            suggestionButton.setPadding(padding, 0, padding, 0);
            suggestionButton.setMinimumWidth(20);
            suggestionButton.setMinWidth(20);
            suggestionButton.setAllCaps(false);

            suggestionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MemoInputDialog.this.insertSuggestionText(stm);
                }
            });

            suggestionLayout.addView(suggestionButton);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            this.type = EventType.fromRawValue(getArguments().getInt("type", 0));
            this.memo = getArguments().getString("memo");
        }
    }

    public void saveMemo() {
        // 「その他」イベントでメモ無しに対応する
        if (this.type == EventType.OTHER) {
            // With a placeholder in place, an empty field no longer equals the original, so the
            // listener still receives the empty text and an OTHER event can be saved without a
            // memo.
            if (this.memo.equals("")) {
                this.memo = "no memo";      // これで無理やりデータを保存する
            }
        }

        /* ユーザの編集により、内容が初期状態と等しい場合は保存処理は行わない */
        if (this.memo.equals(this.memoEditText.getText().toString())) {
            /* ダイアログを閉じる */
            dismiss();
            return;
        }

        // The check above compares raw text while the listener gets it trimmed, so adding only
        // surrounding spaces still counts as a change.
        if (this.listener != null) {
            String memo = this.memoEditText.getText().toString().trim();
            this.listener.onMemoSaved(memo);
        }

        /* ダイアログを閉じる */
        dismiss();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        this.context = null;
        this.listener = null;

        this.okButton.setOnTouchListener(null);
        this.okButton.setOnClickListener(null);
    }

    /**
     * ユーザによるダイアログを閉じる操作時の処理
     */
    public void confirmDiscard() {
        /* ユーザの日記入力内容が初期状態と同値の場合はすぐにダイアログを閉じる */
        if (this.memo.equals(this.memoEditText.getText().toString())) {
            dismiss();
            return;
        }

        /* ユーザに確認 */
        if (this.cancelWarned) {
            /* 既に1回確認が行われているので、ダイアログを閉じる */
            dismiss();
            return;
        }

        // The first Back press on changed text only warns with a toast and leaves the dialog open.
        this.cancelWarned = true;
        Toast.makeText(this.context, R.string.fragment_input_diary_cancel_message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /* XMLで定義したレイアウトのDialogを「作る」 */
        View rootView = inflater.inflate(R.layout.fragment_input_memo_dialog, container, false);

        this.titleView = (TextView) rootView.findViewById(R.id.title_text_view);
        this.memoEditText = (EditText) rootView.findViewById(R.id.memo_edit_text);
        this.okButton = (Button) rootView.findViewById(R.id.ok_button);
        this.suggestionLayout = (LinearLayout) rootView.findViewById(R.id.suggestion_layout);

        this.okButton.setOnTouchListener(new TouchFeedbackListener());

        this.okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MemoInputDialog.this.saveMemo();
            }
        });

        this.titleView.setText(type.getLabel());
        this.memoEditText.setText((this.memo));

        this.memoEditText.setSelection(this.memoEditText.getText().length());

        this.textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                MemoInputDialog.this.lastText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.d("TextWatcher", "on text change: " + s);

                if (MemoInputDialog.this.suggestionInserted) {
                    // Acts only on a pure insertion that starts exactly where the suggestion
                    // ended, that is, the first keystroke typed right after it.
                    if (start == MemoInputDialog.this.cursorPosition && count > 0 && before == 0) {
                        String lastInput = s.subSequence(start, start + count).toString();

                        Log.d("TextWatcher", "input = " + lastInput);

                        String punctuation = "\n,.!?'-/:;)。、）";

                        // Matches single marks from this string, and also any run of them that
                        // appears in it as a substring.
                        if (punctuation.contains(lastInput)) {
                            MemoInputDialog.this.memoEditText.removeTextChangedListener(MemoInputDialog.this.textWatcher);
                            StringBuilder sb = new StringBuilder();
                            sb.append(s);

                            // Removes the space added after the suggestion, with the watcher
                            // detached so the rewrite does not re-enter: "rice " with the cursor
                            // at 5 plus "." gives "rice ." and then "rice.".
                            sb.deleteCharAt(start - 1);

                            MemoInputDialog.this.memoEditText.setText(sb.toString());
                            MemoInputDialog.this.memoEditText.addTextChangedListener(MemoInputDialog.this.textWatcher);

                            // Places the cursor after the punctuation, one left of start + count
                            // because the space is gone.
                            MemoInputDialog.this.memoEditText.setSelection(start + count - 1);
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Also runs for the inserts done by insertSuggestionText, which sets the flag only
                // afterwards, so the flag is true only for the edit that follows.
                MemoInputDialog.this.suggestionInserted = false;
            }
        };

        // Attached only after the initial setText, so filling in the memo does not pass through
        // the watcher.
        this.memoEditText.addTextChangedListener(this.textWatcher);

        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        /* 標準のタイトルを表示しないように */
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        /* 部品をレイアウト（画面表示）する */
        dialog.setContentView(R.layout.fragment_input_memo_dialog);

        // キーボードが即表示されるようにする
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        // By the time the dialog is shown, onCreateView has set memoEditText and suggestionLayout,
        // which both steps below use.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                if (MemoInputDialog.this.memoEditText != null) {
                    imm.showSoftInput(MemoInputDialog.this.memoEditText, 0);
                }

                MemoInputDialog.this.showSuggestions();
            }
        });

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the key-down event calls confirmDiscard, so one press counts once; because
                // the dialog is not cancelable, Back never closes it by itself even though false
                // is returned.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    MemoInputDialog.this.confirmDiscard();
                }

                return false;
            }
        });

        /* キャンセル不可 */
        setCancelable(false);

        return dialog;
    }

    /**
     * 選択された入力補完テキストを入力欄に反映させる （末尾にスペースを入れる）
     */
    private void insertSuggestionText(String suggestionText) {
        int cursorPosition = this.memoEditText.getSelectionStart();

        // スペースを付け足す
        if (cursorPosition > 0) {
            String lastText = this.memoEditText.getText().toString().substring(cursorPosition - 1, cursorPosition);

            // "ok," with the cursor at 3 becomes "ok, ", and the suggestion rice then gives "ok,
            // rice ".
            if (lastText.equals(",") || lastText.equals(".")) {
                // カンマ・ピリオドの後にはスペースを1つ付ける
                this.memoEditText.getText().insert(cursorPosition, " ");
                cursorPosition++;
            }
        }

        this.memoEditText.getText().insert(cursorPosition, suggestionText + " ");
        this.suggestionInserted = true;
        // Read after the insert, this is the position right after the space, where the watcher
        // expects the next keystroke.
        this.cursorPosition = this.memoEditText.getSelectionStart();
    }
}
