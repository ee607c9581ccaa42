/*
 * Builds alert dialogs through a chain of overloads: each shorter form fills in defaults and calls
 * the next, ending in the full showMessage. The showError forms fix the title, the shortest one
 * also fixes the positive label, and a negative button appears only when its label is non-null.
 */
package com.rensavio.Utils;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

public class DialogTools {

    public static void showError(Activity activity, String message, boolean cancelable) {
        // The positive button has no listener, so pressing it only closes the dialog.
        showError(activity, message, "باشه", null, cancelable);
    }

    public static void showError(Activity activity, String message, String positive, DialogInterface.OnClickListener onPositive, boolean cancelable) {
        showError(activity, message, positive, onPositive, null, null, cancelable);
    }

    public static void showError(Activity activity, String message, String positive, DialogInterface.OnClickListener onPositive,
                                 String negative, DialogInterface.OnClickListener onNegative, boolean cancelable) {
        showMessage(activity, message, "خطا", positive, onPositive, negative, onNegative, cancelable);
    }

    public static void showMessage(Activity activity, String message, String title, String positive, DialogInterface.OnClickListener onPositive, boolean cancelable) {
        showMessage(activity, message, title, positive, onPositive, null, null, cancelable);
    }

    public static void showMessage(Activity activity, String message, String title, String positive, DialogInterface.OnClickListener onPositive,
                                   String negative, DialogInterface.OnClickListener onNegative, boolean cancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(positive, onPositive);
        if (negative != null)
            builder.setNegativeButton(negative, onNegative);
        // Must run on the UI thread; MainActivity reaches it through runOnUiThread.
        builder.show();
    }
}
