/*
 * Wraps an AlertDialog that has a message and an OK button. build must run before show, hide and
 * updateText, because all three act on the dialog that build creates.
 */
package com.quavazo.mynews360.logic.PopUps;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * A message with a single OK button. The message can be changed while the dialog is shown.
 */
public class OkayPopUpDialog
{
    private final Activity _activity;
    private AlertDialog _dialog;

    private OkayPopUpDialog(Activity activity)
    {
        _activity = activity;
    }

    public static OkayPopUpDialog create(Activity activity)
    {
        return new OkayPopUpDialog(activity);
    }

    public void build(String message)
    {
        _dialog = new AlertDialog.Builder(_activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    public void show()
    {
        _dialog.show();
    }

    public void hide()
    {
        _dialog.dismiss();
    }

    public void updateText(String message)
    {
        _dialog.setMessage(message);
    }
}
