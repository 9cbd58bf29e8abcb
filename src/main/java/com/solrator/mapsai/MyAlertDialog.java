package com.solrator.mapsai;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Accept / decline question; the answer goes to the hosting activity together with the request
 * type it was opened with.
 */
public class MyAlertDialog extends DialogFragment {
    private static final String ARG_TEXT = "text";
    private static final String ARG_REQUEST_TYPE = "requestType";

    /**
     * Implemented by the hosting activity. requestType lets one activity tell several questions
     * apart.
     */
    public interface MyAlertDialogListener {
        void getResultFromMyAlertDialog(boolean result, int requestType);
    }

    private MyAlertDialogListener listener;

    /**
     * Text and request type go into the arguments bundle, so they survive the fragment being
     * recreated.
     */
    public static MyAlertDialog newInstance(String text, int requestType) {
        MyAlertDialog dialog = new MyAlertDialog();
        Bundle args = new Bundle();
        args.putString(ARG_TEXT, text);
        args.putInt(ARG_REQUEST_TYPE, requestType);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A host that does not implement the listener gets no answer; the buttons then only close
        // the dialog.
        if (context instanceof MyAlertDialogListener) {
            listener = (MyAlertDialogListener) context;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Without arguments the dialog shows no text and reports request type 0.
        String text = args != null ? args.getString(ARG_TEXT) : "";
        final int requestType = args != null ? args.getInt(ARG_REQUEST_TYPE) : 0;
        return new AlertDialog.Builder(requireActivity())
                .setMessage(text)
                .setPositiveButton(R.string.my_alert_dialog_accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answer(true, requestType);
                    }
                })
                .setNegativeButton(R.string.my_alert_dialog_decline, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answer(false, requestType);
                    }
                })
                .create();
    }

    private void answer(boolean result, int requestType) {
        if (listener != null) {
            listener.getResultFromMyAlertDialog(result, requestType);
        }
    }
}
