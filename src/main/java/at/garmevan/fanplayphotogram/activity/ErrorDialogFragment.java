package at.garmevan.fanplayphotogram.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * Dialog showing a title and a formatted message with an OK button.
 */
public class ErrorDialogFragment extends DialogFragment {

    private int titleRes;
    private int messageRes;
    private String[] params;

    /**
     * Arguments go into a Bundle so they survive the fragment being recreated. params fill the
     * message's format placeholders.
     */
    public static ErrorDialogFragment newInstance(int title, int message, String[] params) {

        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putInt("message", message);
        args.putStringArray("params", params);

        ErrorDialogFragment fragment = new ErrorDialogFragment();
        fragment.g(args);
        return fragment;
    }

    @Override
    public Dialog c(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(p());
        builder.a(titleRes)
                .b(a(messageRes, (Object[]) params))
                .c(android.R.string.ok, (dialog, id) -> {
                });
        return builder.b();
    }

    @Override
    public void g(Bundle args) {
        super.g(args);

        titleRes = args.getInt("title");
        messageRes = args.getInt("message");
        params = args.getStringArray("params");
    }
}
