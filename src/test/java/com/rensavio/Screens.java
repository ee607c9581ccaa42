/*
 * Lets tests and the start command wait for work done off the main thread and read the visible UI.
 * waitFor is the base the other helpers build on: it alternates short sleeps with idling the main
 * looper, so callbacks that background threads post get run. dialog, press and nextScreen act on
 * the latest dialog and the next started intent. texts walks a view tree depth-first and collects
 * only what is shown.
 */
package com.rensavio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;

/**
 * What the start command and the tests share: waiting while the app talks to its server, and
 * reading what a screen or dialog shows.
 */
public class Screens {

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of 50 ms make the ten seconds. The condition is checked before each sleep, so
        // one already true returns at once. When time runs out it returns silently, so callers
        // must assert afterwards.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            // Idling runs whatever background threads have posted to the main thread, which is
            // what lets the condition change.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The dialog that is open, or null. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed; only one still showing counts.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Presses a button of the open dialog, such as DialogInterface.BUTTON_POSITIVE. */
    public static void press(int button) {
        ((AlertDialog) dialog()).getButton(button).performClick();
        // Needs a showing androidx AlertDialog. The idle runs what the button's click posted
        // before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the activity opens another screen, and returns its intent, or null. */
    public static Intent nextScreen(Activity activity) throws InterruptedException {
        // Stops waiting when a dialog appears too, so error routes don't use up the full ten
        // seconds. getNextStartedActivity then gives null if nothing was started.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null || dialog() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The texts that a view and the views in it show, as a user sees them. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // isShown also covers hidden ancestors, so a hidden subtree adds nothing.
        if (!view.isShown())
            return texts;
        // A TextInputLayout's hint is its field label and isn't the text of any TextView, so it is
        // added here.
        if (view instanceof TextInputLayout)
            texts.add(String.valueOf(((TextInputLayout) view).getHint()));
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // Applying the transformation makes a password field yield its masked form, as a user
            // sees it.
            CharSequence text = textView.getTransformationMethod() == null ? textView.getText()
                    : textView.getTransformationMethod().getTransformation(textView.getText(), textView);
            // Empty texts are skipped, so empty fields leave no entry.
            if (text.length() > 0)
                texts.add(text.toString());
        }
        // A parent's own text comes before its children's, in child order.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    public static List<String> texts(Dialog dialog) {
        return texts(dialog.getWindow().getDecorView());
    }
}
