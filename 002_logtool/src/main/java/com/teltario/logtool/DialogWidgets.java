/*
 * Shows the app's dialogs: one shared, indeterminate wait dialog held in a static field, and a
 * message dialog with a single button. showProgressDialog must precede dismissProgressDialog,
 * which clears the field, so a second dismiss only logs an error.
 */
package com.teltario.logtool;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

public class DialogWidgets {

    /**
     * Holds only the most recently shown wait dialog; showing another replaces this reference.
     */
    private static ProgressDialog progressDialog = null;

    public static void dismissProgressDialog() {
        if (progressDialog != null) {
            Log.d("LogTool WrapperWidgets", "dismissProgressDialog()");
            progressDialog.dismiss();
            progressDialog = null;
        } else {
            Log.e("LogTool WrapperWidgets", "ProgressDialog is null.");
        }
    }

    public static void showProgressDialog(Context _context) {
        Log.d("LogTool WrapperWidgets", "showProgressDialog()");
        progressDialog = ProgressDialog.show(_context,
                _context.getString(R.string.wait_dialog_title),
                _context.getString(R.string.wait_dialog_body), true);
    }

    /**
     * The dialog cannot be closed by back or an outside touch, only by its OK button, whose
     * listener just logs; the button closes the dialog itself.
     */
    public static void showMsgByDialog(Context _context, String title, String msg) {
        new AlertDialog.Builder(_context)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Log.d("LogTool WrapperWidgets", "showMsgByDialog");
                            }
                        }).show();
    }

}
