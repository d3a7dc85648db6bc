/*
 * Shows an alert whose title and message come from string resources, with the message filled from
 * a string array of format arguments. newInstance packs the ids and arguments into a Bundle, and
 * the setArguments override copies them into the fields that onCreateDialog reads.
 */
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

    public static ErrorDialogFragment newInstance(int title, int message, String[] params) {

        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putInt("message", message);
        args.putStringArray("params", params);

        ErrorDialogFragment fragment = new ErrorDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The cast passes params as the varargs array itself, so each string fills one placeholder
        // in order: a message "%1$s of %2$s" with {"a", "b"} becomes "a of b".
        builder.setTitle(titleRes)
                .setMessage(getString(messageRes, (Object[]) params))
                .setNeutralButton(android.R.string.ok, (dialog, id) -> {
                });
        return builder.create();
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);

        titleRes = args.getInt("title");
        messageRes = args.getInt("message");
        params = args.getStringArray("params");
    }
}
