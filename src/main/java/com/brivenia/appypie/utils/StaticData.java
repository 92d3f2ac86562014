/*
 * Builds and shows modal alert dialogs that report the pressed button to an AppypieCallback.
 */
package com.brivenia.appypie.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/** The app's common dialogs. */
public class StaticData {

    /** A message with OK; OK calls callback.success when a callback is given. */
    public static void showAlertDialog(Activity activity, String title, String message,
                                       final AppypieCallback<String> callback) {
        // Not cancelable, so back or a tap outside can't close the dialog; only the button does.
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The callback is optional here; with null the dialog just shows the
                        // message.
                        if (callback != null) {
                            callback.success("ok");
                        }
                    }
                }).show();
    }

    /** A question: "Yes" (go ahead and cancel the process) calls failure, "No" calls success. */
    public static void showYesAndNoAlertDialog(Activity activity, String title, String message,
                                               final AppypieCallback<String> callback) {
        // Unlike showAlertDialog, this needs a callback, because both buttons call it without a
        // null check.
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Each button dismisses the dialog before calling back, so the callback
                        // starts with the dialog closed.
                        callback.failure("yes");
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        callback.success("no");
                    }
                }).show();
    }
}
