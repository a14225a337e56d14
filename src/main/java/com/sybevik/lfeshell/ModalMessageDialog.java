/*
 * Shows a message in an AlertDialog and blocks the calling thread until the user dismisses it.
 * show() posts the dialog-building Runnable to the UI thread, then waits on a semaphore that
 * starts with zero permits. The dialog's OK and cancel handlers each release one permit, which
 * lets show() return.
 */
package com.sybevik.lfeshell;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.concurrent.Semaphore;

public class ModalMessageDialog {
    private final Context context;
    private final String msg;
    private final Semaphore semaphore;

    public ModalMessageDialog(Context context, String message) {
        this.context = context;
        this.msg = message;
        this.semaphore = new Semaphore(0, true);
    }

    public void show() {
        try {
            // The context must be an Activity. Any other type throws ClassCastException, which the
            // catch below does not handle.
            Activity act = (Activity)context;
            act.runOnUiThread(modalMessageDialog);
            // Call show() from a background thread. On the UI thread, runOnUiThread runs the
            // Runnable at once, and acquire then blocks the same thread that must dispatch the OK
            // click. If the wait is interrupted, show() returns while the dialog stays open.
            semaphore.acquire();
        } catch (InterruptedException ignored) {

        }
    }

    final Runnable modalMessageDialog = new Runnable() {
        @Override
        public void run() {
            AlertDialog dlg = new AlertDialog.Builder(context)
                    .setMessage(msg)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    semaphore.release();
                }
            })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    semaphore.release();
                }
            })
                    .create();
            dlg.setCancelable(false);
            dlg.show();
        }
    };
}
