/*
 * Shows a form that either creates a new baby or edits an existing one; which case applies depends
 * on whether the "baby_id" extra matches a stored Baby. onCreate copies the stored values into
 * fields and widgets, and a year of 0 marks an unset birthday or due date. The date pickers, the
 * reset buttons and the color screen update those fields, and the done button validates them and
 * writes them back through the Realm from DataManager inside explicit begin/commit transactions.
 * Deletion needs five taps on the menu item and then a confirmation dialog, after which the baby
 * is flagged as deleted.
 */
package jp.co.mivavio.piyolog.settings;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import app.common.CloudPreferences;
import app.common.Localizer;

import app.model.Baby;
import app.model.BabyColorTheme;
import app.model.BabyProfile;
import app.model.DataManager;
import app.model.Sex;

import io.realm.Realm;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import jp.co.mivavio.piyolog.BaseActivity;
import jp.co.mivavio.piyolog.R;

/**
 * 赤ちゃんを編集する画面。
 */

public class EditBabyActivity extends BaseActivity {

    /**
     * Stays null for a new baby, and onCreate sets isNewBaby from that. Code that dereferences it
     * runs only on the existing-baby path: the non-new branch of saveBabyData, and deleteBaby,
     * which is reached from a menu that onCreateOptionsMenu hides for a new baby.
     */
    private Baby baby;   // 編集している赤ちゃん情報

    private EditText nicknameEditText;    // ニックネーム編集テキストボックス
    private RadioButton manRadioButton;   // 男性選択ラジオボタン
    private RadioButton womanRadioButton; // 女性選択ラジオボタン
    private RadioButton notSelectedRadioButton;   // 選択しないラジオボタン
    /**
     * A birthYear of 0 means no birthday. birthMonth and birthDay are 1-based and still hold a
     * month and day in that case, but display and save ignore them while the year is 0.
     */
    private int birthYear; // 生年月日：年
    private int birthMonth; // 生年月日：月
    private int birthDay; // 生年月日：日
    private Button birthdayButton;  // 生年月日ボタン
    private Button resetBirthdayButton;

    /**
     * Same convention as the birth fields: a dueYear of 0 means no due date, and dueMonth and
     * dueDay are 1-based.
     */
    private int dueYear; // 出産予定日：年
    private int dueMonth; // 出産予定日：月
    private int dueDay; // 出産予定日：日
    private Button dueDateButton;  // 出産予定日ボタン
    private Button resetDueDateButton;
    private Button doneButton;

    private boolean isNewBaby = false;  // 新規の赤ちゃんの登録かどうか
    /**
     * Counts down on each tap of the delete menu item, and is reset to 5 once the confirmation
     * dialog opens.
     */
    private int deleteTapsLeft = 5;
    private Toolbar toolbar;

    /**
     * Sent to the color screen, replaced by its result, and stored with saveBabyColor when the
     * form is saved.
     */
    private BabyColorTheme color = BabyColorTheme.DEFAULT;   // 選択した色
    private Button colorButton; // 色ボタン


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_baby);

        toolbar = (Toolbar) findViewById(R.id.top_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // 部品を取得する
        nicknameEditText = (EditText) findViewById(R.id.nickname_edit_text);
        manRadioButton = (RadioButton) findViewById(R.id.man_radio_button);
        womanRadioButton = (RadioButton) findViewById(R.id.woman_radio_button);
        notSelectedRadioButton = (RadioButton) findViewById(R.id.not_selected_radio_button);
        birthdayButton = (Button) findViewById(R.id.birthday_button);
        resetBirthdayButton = (Button) findViewById(R.id.reset_birthday_button);
        dueDateButton = (Button) findViewById(R.id.due_date_button);
        resetDueDateButton = (Button) findViewById(R.id.reset_due_date_button);
        colorButton = (Button) findViewById(R.id.color_button);
        doneButton = (Button) findViewById(R.id.done_button);

        birthdayButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showBirthDatePickerDialog();
            }
        });

        dueDateButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showDueDatePickerDialog();
            }
        });

        resetBirthdayButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Only the year is cleared to 0, which is what marks the birthday as unset; the
                // month and day are kept as they were, and the button text switches to the
                // no-birthday string.
                applyBirthDate(0, birthMonth, birthDay);
            }
        });

        resetDueDateButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                applyDueDate(0, dueMonth, dueDay);
            }
        });

        // If the lookup throws or finds no match, baby stays null and the screen falls through to
        // the new-baby setup below.
        String idString = getIntent().getStringExtra("baby_id");
        if (idString != null) {
            try {
                Realm realm = DataManager.getInstance().getRealm();
                baby = (Baby)realm.where(Baby.class)
                        .equalTo("babyId", idString)
                        .findFirst();

            } catch (Exception e) {
                Log.d("EditBabyActivity", "no baby!");
            }
        }

        // A new baby starts with today as its birthday (year included, so it counts as set), no
        // due date (dueYear keeps its default of 0), an empty nickname and the default color.
        if (baby == null)   {
            // 新規に追加の場合
            isNewBaby = true;

            // 赤ちゃんの誕生日をデフォルトを今日にする
            Calendar calendar = new GregorianCalendar();
            calendar.setTime(new Date());
            birthYear = calendar.get(Calendar.YEAR);
            birthMonth = calendar.get(Calendar.MONTH) + 1; // MONTH は 0 開始なのでここでは足す
            birthDay = calendar.get(Calendar.DAY_OF_MONTH);

            getSupportActionBar().setTitle(getString(R.string.activity_edit_baby_title1));

            // カラーは デフォルトのもの
            color = BabyColorTheme.DEFAULT;

            Log.d("EditBabyActivity", "new baby!");

        } else {
            // 誕生日の日付は設定されていない場合
            if (baby.getBirthdayValue() == 0) {
                Calendar calendar = new GregorianCalendar();
                calendar.setTime(new Date());
                birthMonth = calendar.get(Calendar.MONTH) + 1;
                birthDay = calendar.get(Calendar.DAY_OF_MONTH);
                birthYear = 0;
            } else {
                Calendar calendar = new GregorianCalendar();
                calendar.setTime(baby.getBirthdayDate());
                birthYear = calendar.get(Calendar.YEAR);
                birthMonth = calendar.get(Calendar.MONTH) + 1; // MONTH は 0 開始なのでここでは足す
                birthDay = calendar.get(Calendar.DAY_OF_MONTH);
            }

            // 出産予定日の日付は設定されていない場合
            if (baby.getDueDateValue() == 0) {
                Calendar calendar = new GregorianCalendar();
                calendar.setTime(new Date());
                dueMonth = calendar.get(Calendar.MONTH) + 1;
                dueDay = calendar.get(Calendar.DAY_OF_MONTH);
                dueYear = 0;
            } else {
                Calendar calendar = new GregorianCalendar();
                calendar.setTime(baby.getDueDate());
                dueYear = calendar.get(Calendar.YEAR);
                dueMonth = calendar.get(Calendar.MONTH) + 1; // MONTH は 0 開始なのでここでは足す
                dueDay = calendar.get(Calendar.DAY_OF_MONTH);
            }

            nicknameEditText.setText(baby.getNicknameValue());

            // 性別のラジオボタンを選ぶ
            Sex sex = baby.getSexEnum();
            // Exactly one button is checked for each known value; any other value leaves the
            // buttons as the layout inflated them.
            switch (sex) {
                case MAN:
                    manRadioButton.setChecked(true);
                    womanRadioButton.setChecked(false);
                    notSelectedRadioButton.setChecked(false);
                    break;
                case WOMAN:
                    manRadioButton.setChecked(false);
                    womanRadioButton.setChecked(true);
                    notSelectedRadioButton.setChecked(false);
                    break;
                case UNDEFINED:
                    manRadioButton.setChecked(false);
                    womanRadioButton.setChecked(false);
                    notSelectedRadioButton.setChecked(true);
                    break;
                default:
                    break;
            }

            color = baby.loadBabyColor(this);

            getSupportActionBar().setTitle(getString(R.string.activity_edit_baby_title2));
        }

        // 生年月日テキストボックスの文字列を設定
        updateBirthDateText();
        updateDueDateText();

        //　色
        updateColorText();
        colorButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(getApplicationContext(), ColorSettingActivity.class);
                // An empty baby id is sent along with the current color code, and the chosen code
                // comes back through onActivityResult.
                intent.putExtra(ColorSettingActivity.getBabyIdKey(), "");
                intent.putExtra(ColorSettingActivity.getCurrentColorKey(), color.getCode());
                // The same request code is matched in onActivityResult before the result's color
                // is read.
                startActivityForResult(intent, 1923);
            }
        });

        // 完了ボタンを押した時
        doneButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                saveBaby();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // 新規か、未ログイン時は編集メニューだしません
        if (isNewBaby || DataManager.getInstance().getBabyCount(this) < 2 || !DataManager.getInstance().isAdmin()) {
            return super.onCreateOptionsMenu(menu);
        }

        // Inflate the menu; this adds items to the action bar if it is present.
        this.getMenuInflater().inflate(R.menu.edit_baby_menu, menu);

        return true;
    }

    /**
     * 完了ボタンをプッシュ。バリデーションして、OKなら保存
     */
    private void saveBaby() {
        // 入力バリデーション
        if (!validateInput()) {
            return;
        }

        // 入力された内容を保存。
        saveBabyData();

        // Runs only after validation has passed and saveBabyData has returned.
        CloudPreferences.upload(getApplicationContext());

        // キーボード隠す
        nicknameEditText.clearFocus();

        finish();
    }

    /**
     * 　選択中のアイテムがクリックされた場合の処理
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // 上に戻る
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        // 赤ちゃん情報を削除する
        if (id == R.id.action_delete) {
            onDeleteRequested();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        doneButton.setOnClickListener(null);
        birthdayButton.setOnClickListener(null);
        resetBirthdayButton.setOnClickListener(null);
        super.onDestroy();
    }

    /**
     * Shared by the reset button (with year 0) and by the date picker callback (with a 1-based
     * month), so the fields and the button text always change together.
     */
    private void applyBirthDate(int newYear, int newMonth, int newDay) {
        birthYear = newYear;
        birthMonth = newMonth;
        birthDay = newDay;
        updateBirthDateText();
    }

    private void applyDueDate(int newYear, int newMonth, int newDay) {
        dueYear = newYear;
        dueMonth = newMonth;
        dueDay = newDay;
        updateDueDateText();
    }

    private void confirmDelete() {
        ConfirmDeleteDialog.newInstance(
                getString(R.string.activity_edit_baby_confirm_delete_title),
                getString(R.string.activity_edit_baby_confirm_delete_message),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        deleteBaby();
                    }
                }).show( getSupportFragmentManager(), "ConfirmDelete");
    }

    /**
     * Sets the deleted flag, the modification time in milliseconds and the minor version inside
     * one transaction instead of removing the object, then closes the screen.
     */
    private void deleteBaby() {
        Realm realm = DataManager.getInstance().getRealm();
        realm.beginTransaction();
        baby.updateDeleted(true);
        baby.touchModifiedAt(new Date().getTime());
        baby.updateMinorVersion(0);
        realm.commitTransaction();

        finish();
    }

    /**
     *　生年月日ピッカーを表示
     */
    private void showBirthDatePickerDialog()
    {
        int y = birthYear;
        int m = birthMonth - 1; // MONTH: 0 爲 1月
        int d = birthDay;

        // While the birthday is unset, the picker opens on today instead of on the kept month and
        // day with year 0; this Calendar month is already 0-based.
        if (birthYear == 0) {
            // 未設定の場合は、今日の日付にする
            Calendar calendar = Calendar.getInstance();
            y = calendar.get(Calendar.YEAR);
            m = calendar.get(Calendar.MONTH);
            d = calendar.get(Calendar.DAY_OF_MONTH);
        }

        final DatePickerDialog dialog = new DatePickerDialog(
                this,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                        applyBirthDate(year, month + 1, dayOfMonth);    // datePicker の MONTH: 0 爲 1月
                    }
                }
                , y, m, d);

        dialog.show();
    }

    /**
     *　出産予定日ピッカーを表示
     */
    private void showDueDatePickerDialog()
    {
        int y = dueYear;
        int m = dueMonth - 1; // MONTH: 0 爲 1月
        int d = dueDay;

        // Same rule as the birthday picker: with no due date, the picker opens on today.
        if (dueYear == 0) {
            // 未設定の場合は、今日の日付にする
            Calendar calendar = Calendar.getInstance();
            y = calendar.get(Calendar.YEAR);
            m = calendar.get(Calendar.MONTH);
            d = calendar.get(Calendar.DAY_OF_MONTH);
        }

        final DatePickerDialog dialog = new DatePickerDialog(
                this,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                        applyDueDate(year, month + 1, dayOfMonth);    // datePicker の MONTH: 0 爲 1月
                    }
                }
                , y, m, d);

        dialog.show();
    }

    private void onDeleteRequested() {
        // Starting from 5, taps one to four leave 4, 3, 2 and 1 and only show a toast; the fifth
        // tap reaches 0, resets the counter to 5 and opens the confirmation dialog.
        --deleteTapsLeft;
        if (deleteTapsLeft > 0) {
            Toast.makeText(this, R.string.activity_edit_baby_delete_label, Toast.LENGTH_SHORT).show();
        } else {
            deleteTapsLeft = 5;
            confirmDelete();
        }
    }

    /**
     *　UIを通して編集した赤ちゃんのデータを保存・もしくは更新します。
     */
    private void saveBabyData() {

        // ニックネーム
        String nickname = nicknameEditText.getText().toString();

        // 性別
        Sex sex = Sex.MAN;
        // If no radio button is checked, sex stays MAN.
        if (manRadioButton.isChecked()) { sex = Sex.MAN; }
        else if (womanRadioButton.isChecked()) { sex = Sex.WOMAN; }
        else if (notSelectedRadioButton.isChecked()) { sex = Sex.UNDEFINED; }

        // 生年月日
        int birthdayValue = 0;
        // Packs the date as year*10000 + month*100 + day. For example, month 7 and day 4 add 700 +
        // 4 = 704 to year*10000, so the decimal digits read year, two-digit month, two-digit day.
        // An unset year stores 0 no matter what the month and day hold.
        if (birthYear != 0) {
            birthdayValue += (birthYear * 10000);
            birthdayValue += (birthMonth * 100);
            birthdayValue += (birthDay);
        }

        // 出産予定日
        int dueDateValue = 0;
        if (dueYear != 0) {
            dueDateValue += (dueYear * 10000);
            dueDateValue += (dueMonth * 100);
            dueDateValue += (dueDay);
        }

        int resultCode;

        if (isNewBaby) {
            // 新規の場合・・・
            Realm realm = DataManager.getInstance().getRealm();
            // The user ID comes from the name of the first BabyProfile. If none exists, the method
            // returns before setResult, and nothing is written.
            final BabyProfile info = realm.where(BabyProfile.class).findFirst();
            if (info != null) {
                String userId = info.getName();
                Baby baby = new Baby();

                // ユーザIDを設定
                baby.updateUserId(userId);

                // とりま、babyId を作成しておく
                String babyId = userId + "-" + String.valueOf(new Date().getTime() / 1000);  // システムの時間で生成
                baby.updateBabyId(babyId);

                baby.updateNickname(nickname);
                baby.updateBirthday(birthdayValue);
                baby.updateDueDate(dueDateValue);
                baby.updateSexFrom(sex);

                Realm saveRealm = DataManager.getInstance().getRealm();
                saveRealm.beginTransaction();
                // The local Baby is built outside any transaction and copied in during this one;
                // saveBabyColor is then called on that local object after the commit.
                saveRealm.copyToRealm(baby);
                saveRealm.commitTransaction();

                baby.saveBabyColor(this, color);

                // A new baby is reported with result code 2, while an edit reports RESULT_OK (-1),
                // so the caller can tell the two cases apart.
                resultCode = 2;
            } else {
                Log.d("EditBabyActivity", "no user info");
                return;
            }
        } else {
            // 既存の場合・・・
            Realm realm = DataManager.getInstance().getRealm();
            // All field updates, plus the modification time and minor version, share one
            // transaction, so the stored baby changes in a single commit.
            realm.beginTransaction();
            baby.updateNickname(nickname);
            baby.touchModifiedAt(new Date().getTime());
            baby.updateMinorVersion(0);
            baby.updateBirthday(birthdayValue);
            baby.updateDueDate(dueDateValue);
            baby.updateSexFrom(sex);
            realm.commitTransaction();

            baby.saveBabyColor(this, color);

            resultCode = RESULT_OK;
        }
        setResult(resultCode);
    }

    private void updateColorText() {
        colorButton.setText(color.getDisplayName(this));
    }

    /**
     *　UIの生年月日を現在の設定に基づいて更新します。
     */
    private void updateBirthDateText() {
        if (birthYear == 0) {
            // 未設定の場合
            birthdayButton.setText(getString(R.string.activity_setup_baby_no_birthday));
        } else {
            birthdayButton.setText(Localizer.getInstance().formatFullDate(birthYear, birthMonth, birthDay));
        }
    }

    /**
     *　UIの出産予定日を現在の設定に基づいて更新します。
     */
    private void updateDueDateText() {
        if (dueYear == 0) {
            // 未設定の場合
            dueDateButton.setText(getString(R.string.activity_setup_baby_no_due_date));
        } else {
            dueDateButton.setText(Localizer.getInstance().formatFullDate(dueYear, dueMonth, dueDay));
        }
    }

    /**
     *　入力されたデータをバリデーションして、エラーの場合はエラーメッセージを表示してfalseを返します。
     */
    private boolean validateInput() {
        // ニックネームの入力のバリデーション
        String nickname = nicknameEditText.getText().toString();

        // Only a completely empty nickname is rejected; a nickname of spaces passes.
        if (nickname.length() == 0) {
            Toast.makeText(this, R.string.activity_edit_baby_nickname_error, Toast.LENGTH_SHORT).show();
            return false;
        }

        // 生年月日入力のバリデーション
        Calendar min = new GregorianCalendar();
        min.setTime(new Date());
        // The check is skipped when the year is unset. test is set to midnight of the birthday,
        // so a birthday of today is not later than min.
        if (birthYear != 0) {
            Calendar test = new GregorianCalendar();
            // The 1-based birthMonth is converted back to Calendar's 0-based month. For example, a
            // birthday set for tomorrow gives a test of tomorrow at 00:00, which is after now, so
            // the toast is shown and false is returned. The due date is not checked at all.
            test.set(birthYear, birthMonth - 1, birthDay, 0, 0, 0);
            test.set(Calendar.MILLISECOND, 0);

            if (min.getTime().before(test.getTime())) {
                Toast.makeText(this, R.string.activity_edit_baby_birthday_error, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // 色設定画面タイプだった時
        if (requestCode == 1923 && resultCode == RESULT_OK) {
            // 色を設定する。
            int colorCode = data.getIntExtra(ColorSettingActivity.getCurrentColorKey(), 0);
            color = BabyColorTheme.fromCode(colorCode);
            updateColorText();
        }
    }

    /**
     * 赤ちゃん削除確認ダイアログ
     */
    static public class ConfirmDeleteDialog extends DialogFragment {

        private String title;
        private String message;
        private DialogInterface.OnClickListener onConfirmListener;

        /**
         * The title and message are kept in the arguments bundle. The listener is a plain field
         * and is rebuilt from the activity when the dialog is recreated.
         */
        static public ConfirmDeleteDialog newInstance(String title_, String message_, final DialogInterface.OnClickListener onConfirmListener_) {
            // The listener set below is not kept in the arguments bundle; see onCreateDialog.
            ConfirmDeleteDialog instance = new ConfirmDeleteDialog();

            Bundle args = new Bundle();
            args.putString("title", title_);
            args.putString("message", message_);
            instance.setArguments(args);
            instance.onConfirmListener = onConfirmListener_;

            return instance;
        }

        @Override
        public void onDetach() {
            super.onDetach();
            // Drops the listener so the dialog keeps no reference to the activity's anonymous
            // listener once detached.
            onConfirmListener = null;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (getArguments() != null) {
                title = getArguments().getString("title");
                message = getArguments().getString("message");
            }
            // When the dialog is recreated without its listener, a new one is built that calls
            // deleteBaby on the hosting EditBabyActivity. With any other host, the OK button gets
            // a null listener.
            if (onConfirmListener == null && getActivity() instanceof EditBabyActivity) {
                final EditBabyActivity activity = (EditBabyActivity) getActivity();
                onConfirmListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        activity.deleteBaby();
                    }
                };
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(title);
            builder.setMessage(message);
            // The cancel button has no listener, so it only dismisses the dialog.
            builder.setPositiveButton(R.string.ok, onConfirmListener);
            builder.setNegativeButton(R.string.cancel, null);
            return builder.create();
        }
    }
}
