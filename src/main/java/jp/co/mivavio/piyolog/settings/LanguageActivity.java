/*
 * Shows every Language value as a single-choice list with the current language checked. If Done
 * picks a different language, its index is saved in preferences, the locale is applied and
 * Localizer is updated. A dialog then asks the user to confirm, and its OK returns RESULT_OK,
 * shuts the app controller down and closes the screen. Picking the same language, or pressing up,
 * returns RESULT_CANCELED. MessageDialogFragment keeps its text in arguments and can rebuild its
 * OK action after being recreated.
 */
package jp.co.mivavio.piyolog.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import app.common.Language;
import app.common.Localizer;

import jp.co.mivavio.piyolog.AppController;
import jp.co.mivavio.piyolog.BaseActivity;
import jp.co.mivavio.piyolog.R;

public class LanguageActivity extends BaseActivity {
    private Toolbar toolbar;
    private ListView listView;
    /**
     * Language in effect when the screen opened, used to tell whether Done changed anything.
     */
    private Language language;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_language);

        toolbar = (Toolbar) findViewById(R.id.top_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.activity_language_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        listView = (ListView) findViewById(R.id.list_view);

        // Labels are built in values() order, so row i shows the i-th value.
        Language[] langs = Language.values();
        String[] labels = new String[langs.length];
        for (int i = 0; i < langs.length; i++) {
            labels[i] = getString(langs[i].getNameResId());
        }

        ArrayAdapter adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, labels);
        listView.setAdapter(adapter);

        language = Localizer.getInstance().language;
        // Checking by getIndex here and reading back with fromIndex on Done both assume that each
        // language's index equals its row position.
        listView.setItemChecked(language.getIndex(), true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        } else if (id == R.id.action_done) {
            Language selectedLang = Language.fromIndex(listView.getCheckedItemPosition());

            // Choosing the active language counts as cancelling, so nothing is saved and no prompt
            // appears.
            if (selectedLang == language) {
                setResult(RESULT_CANCELED);
                finish();
                return true;
            }

            saveLanguage(selectedLang);

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The index is queued for storage with apply(), then the locale is applied and Localizer
     * updated, all before the prompt. The activity stays open until the user presses OK.
     */
    private void saveLanguage(Language language) {
        SharedPreferences prefs = getSharedPreferences("PiyoLogData", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("language", language.getIndex());
        editor.apply();

        AppController.getInstance().applyLocale();
        Localizer.getInstance().language = language;

        MessageDialogFragment fragment = MessageDialogFragment.newInstance(null, getString(R.string.activity_language_close_message), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setResult(RESULT_OK);
                AppController.getInstance().shutdown();
                finish();
            }
        });
        fragment.show(getSupportFragmentManager(), "LanguageChanged");
    }

    public static class MessageDialogFragment extends DialogFragment {
        /**
         * title and message are kept both in fields and in arguments. The listener exists only in
         * its field.
         */
        private String title;
        private String message;
        private DialogInterface.OnClickListener listener;

        /**
         * The fields are set here; title and message are also kept in fragment arguments so they
         * survive recreation. saveLanguage passes a null title.
         */
        public static MessageDialogFragment newInstance(String title, String message, DialogInterface.OnClickListener listener) {
            MessageDialogFragment fragment = new MessageDialogFragment();
            fragment.title = title;
            fragment.message = message;
            fragment.listener = listener;
            Bundle args = new Bundle();
            args.putString("title", title);
            args.putString("message", message);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onDetach() {
            super.onDetach();
            this.listener = null;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Arguments take precedence, which brings the text back after the system recreates the
            // fragment.
            if (getArguments() != null) {
                title = getArguments().getString("title");
                message = getArguments().getString("message");
            }
            // After recreation or detach the listener is gone. When the host is LanguageActivity,
            // an equivalent one is rebuilt that reports RESULT_OK, shuts down and finishes, like
            // the one from saveLanguage.
            if (listener == null && getActivity() instanceof LanguageActivity) {
                final LanguageActivity activity = (LanguageActivity) getActivity();
                listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.setResult(RESULT_OK);
                        AppController.getInstance().shutdown();
                        activity.finish();
                    }
                };
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(title);
            builder.setMessage(message);
            // OK is the only button. If the host is some other activity the listener stays null,
            // and OK just closes the dialog.
            builder.setPositiveButton(R.string.ok, listener);
            return builder.create();
        }
    }
}
