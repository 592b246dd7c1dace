/*
 * Builds a retained dialog fragment whose argument Bundle picks the dialog: PARAM_TYPE chooses a
 * non-cancelable progress dialog or an alert with an OK button, and PARAM_TEXT holds the string
 * resource id of the message. Create it with newInstance so the Bundle is set before
 * onCreateDialog reads it; any other type falls back to the plain DialogFragment dialog.
 */
package com.ralmenex.bravaro.viewer.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class AppDialog extends DialogFragment {

    public static final String PARAM_TYPE = "type";
    public static final String PARAM_TEXT = "text";

    public static final int PROGRESS_DIALOG = 1;
    public static final int ALERT_DIALOG = 2;

    public static AppDialog newInstance(Bundle args) {
        AppDialog frag = new AppDialog();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog;
        // A missing PARAM_TYPE reads as 0, which matches neither constant, so it falls to the last
        // branch.
        if (getArguments().getInt(PARAM_TYPE) == PROGRESS_DIALOG) {
            dialog = new ProgressDialog(getActivity());
            ((ProgressDialog) dialog).setMessage(getString(getArguments().getInt(PARAM_TEXT)));
            this.setCancelable(false);
        } else if (getArguments().getInt(PARAM_TYPE) == ALERT_DIALOG) {
            // The OK button has no listener, so pressing it only closes the dialog.
            dialog = new AlertDialog.Builder(getActivity()).setPositiveButton(getString(android.R.string.ok), null).create();
            ((AlertDialog) dialog).setMessage(getString(getArguments().getInt(PARAM_TEXT)));
        } else  {
            dialog = super.onCreateDialog(savedInstanceState);
        }
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the style of the DialogFragment.
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Dialog);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onDestroyView() {
        // For a retained fragment, clearing the listener stops the dialog's dismissal during view
        // teardown from dismissing the fragment, so the dialog survives a configuration change.
        if (getDialog() != null && getRetainInstance())
            getDialog().setOnDismissListener(null);
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
