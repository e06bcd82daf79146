/*
 * Posts the dialog's construction to a Handler on the main looper, so show returns at once and the
 * dialog appears only when that looper next runs.
 */
package jp.obririx;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * An alert with a title, a message and an OK button. Safe to call from any thread: the dialog is
 * built and shown on the UI thread.
 */
public class AssertDialog {

    public static void show(final Context context, final String title, final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(title);
                builder.setMessage(message);
                // OK has no listener, so pressing it only dismisses the dialog.
                builder.setPositiveButton("OK", null);
                builder.create().show();
            }
        });
    }
}
