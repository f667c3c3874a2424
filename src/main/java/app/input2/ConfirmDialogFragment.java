package app.input2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import jp.co.mivavio.piyolog.R;

public class ConfirmDialogFragment extends DialogFragment {

    private String title;
    private String message;
    private DialogInterface.OnClickListener positiveListener;

    /**
     * These values live only in fields of this instance, not in the arguments Bundle.
     */
    public static ConfirmDialogFragment newInstance(final String title, final String message, final DialogInterface.OnClickListener listener) {
        ConfirmDialogFragment f = new ConfirmDialogFragment();
        f.title = title;
        f.message = message;
        f.positiveListener = listener;
        return f;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The listener is cleared after super.onDetach(), so the fragment stops holding a reference to
        // it.
        positiveListener = null;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, positiveListener);
        // Cancel has no listener, so the button only dismisses the dialog.
        builder.setNegativeButton(R.string.cancel, null);
        return builder.create();
    }
}
