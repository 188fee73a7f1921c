/*
 * Builds a dialog with no buttons that holds an indeterminate spinner beside a message, laid out
 * in code. Calls must go create, then build, then show or hide. _dialog stays null until build
 * runs, so isCancelable, show or hide called earlier throw a NullPointerException.
 */
package com.quavazo.mynews360.logic.PopUps;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quavazo.mynews360.logic.Device;

/**
 * A spinner with a message and no buttons, shown while work runs in the background.
 */
public class LoadingPopUpDialog
{
    private final Activity _activity;
    private AlertDialog _dialog;

    private LoadingPopUpDialog(Activity activity)
    {
        _activity = activity;
    }

    public static LoadingPopUpDialog create(Activity activity)
    {
        return new LoadingPopUpDialog(activity);
    }

    public void build(String message)
    {
        // 20 dp is converted to pixels through Device and used on all four sides of the row and as
        // the gap to the left of the text.
        int padding = Device.getDIPInt(20);

        LinearLayout content = new LinearLayout(_activity);
        content.setOrientation(LinearLayout.HORIZONTAL);
        content.setGravity(Gravity.CENTER_VERTICAL);
        content.setPadding(padding, padding, padding, padding);

        ProgressBar spinner = new ProgressBar(_activity);
        spinner.setIndeterminate(true);
        content.addView(spinner);

        TextView text = new TextView(_activity);
        text.setText(message);
        text.setPadding(padding, 0, 0, 0);
        content.addView(text);

        // No buttons are set, so only hide, or a cancel when isCancelable allows it, closes this
        // dialog.
        _dialog = new AlertDialog.Builder(_activity)
                .setView(content)
                .create();
    }

    /**
     * Sets whether back or a tap outside closes the dialog.
     */
    public void isCancelable(boolean cancelable)
    {
        _dialog.setCancelable(cancelable);
    }

    public void show()
    {
        _dialog.show();
    }

    public void hide()
    {
        _dialog.dismiss();
    }
}
