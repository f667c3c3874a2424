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
     * Title and message are also kept in the arguments Bundle; the listener lives only in a field of this instance.
     */
    public static ConfirmDialogFragment newInstance(final String title, final String message, final DialogInterface.OnClickListener listener) {
        ConfirmDialogFragment f = new ConfirmDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        f.setArguments(args);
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
        Bundle args = getArguments();
        if (args != null) {
            title = args.getString("title");
            message = args.getString("message");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, positiveListener);
        // Cancel has no listener, so the button only dismisses the dialog.
        builder.setNegativeButton(R.string.cancel, null);
        return builder.create();
    }
}
