/*
 * Shows a screen with an up-navigating toolbar and one button. Pressing the button opens a
 * confirmation dialog whose OK button calls stopSharing, while Cancel only dismisses it. The
 * dialog is a nested static DialogFragment that receives its title, message and OK listener
 * through newInstance and builds an AlertDialog from them.
 */
package jp.co.mivavio.piyolog.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import jp.co.mivavio.piyolog.BaseActivity;
import jp.co.mivavio.piyolog.R;

public class StopSharingActivity extends BaseActivity {

	// UI
	private Toolbar toolbar;
	private Button stopSharingButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stop_sharing);

		//Toolbar
		toolbar = (Toolbar) findViewById(R.id.top_bar);
		setSupportActionBar(toolbar);
		// Both flags together show the up arrow, and pressing it arrives in onOptionsItemSelected
		// as android.R.id.home.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setTitle(R.string.activity_stop_sharing_title);

		//UI
		stopSharingButton = (Button) findViewById(R.id.stop_sharing_button);
		stopSharingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				StopSharingActivity.ConfirmDialogFragment dialog
						= StopSharingActivity.ConfirmDialogFragment.newInstance("", getString(R.string.activity_stop_sharing_caution),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								stopSharing();
							}
						});
				// The tag "StopSharing" is how the fragment manager identifies this dialog.
				dialog.show(getSupportFragmentManager(), "StopSharing");
			}
		});

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The up arrow closes this screen. Any other item falls through to the superclass.
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void stopSharing() {
	}

	//確認用ダイアログ
	public static class ConfirmDialogFragment extends DialogFragment {
		private String title;
		private String message;
		private DialogInterface.OnClickListener positiveListener;

		/**
		 * Values are held only in fields, not in fragment arguments, so a fragment the system
		 * recreates starts with title, message and listener all null.
		 */
		public static ConfirmDialogFragment newInstance(String title, String message, DialogInterface.OnClickListener positiveListener) {
			StopSharingActivity.ConfirmDialogFragment fragment = new StopSharingActivity.ConfirmDialogFragment();
			fragment.title = title;
			fragment.message = message;
			fragment.positiveListener = positiveListener;
			return fragment;
		}
		@Override
		public void onDetach() {
			super.onDetach();
			// Dropping the listener on detach releases the reference to the activity's anonymous
			// listener. A dialog built after that gets a null positive listener, so OK then only
			// dismisses.
			positiveListener = null;
		}
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(title);
			builder.setMessage(message);
			builder.setPositiveButton(R.string.ok, positiveListener);
			// A null listener makes Cancel just dismiss the dialog.
			builder.setNegativeButton(R.string.cancel, null);
			return builder.create();
		}
	}

}
