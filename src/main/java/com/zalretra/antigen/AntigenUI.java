package com.zalretra.antigen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;

/**
 * Dialogs shared by the screens. Both must be called on the UI thread.
 */
public final class AntigenUI {

    private AntigenUI() {
    }

    /**
     * Shows the exception's message, which the gateway exceptions carry already localized.
     */
    public static void showErrorDialog(Activity activity, Exception e) {
        new AlertDialog.Builder(activity)
            .setTitle(R.string.error)
            .setMessage(e.getMessage())
            .setPositiveButton(R.string.ok, null)
            .show();
    }

    /**
     * Returns the dialog already shown; the caller only dismisses it.
     */
    public static ProgressDialog createProgressDialog(Activity activity, int messageResId) {
        ProgressDialog pd = new ProgressDialog(activity);
        pd.setIndeterminate(true);
        pd.setMessage(activity.getString(messageResId));
        pd.show();
        return pd;
    }
}
