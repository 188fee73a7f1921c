/*
 * Shows a two-button question and funnels yes, no and every cancel (back or an outside tap) into
 * clicked, which tells the callback which one it was. build creates the buttons with null
 * listeners; show gives them their real listeners only after the dialog is on screen. clicked runs
 * the matching callback method and then onComplete. It dismisses unless onComplete returns true,
 * and it dismisses at once when no callback is set.
 */
package com.quavazo.mynews360.logic.PopUps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

/**
 * A question with yes and no buttons. Back or a tap outside the dialog counts as the off button.
 * After each click the callback's onComplete decides: true keeps the dialog open, false closes it.
 */
public class YesNoPopUpDialog
{
    public enum ClickedItem
    {
        YES_BUTTON,
        NO_BUTTON,
        OFF_BUTTON
    }

    public interface YesNoPopUpDialogCallback
    {
        void onYesClick();
        void onNoClick();
        void onOffClick();

        /**
         * Called after the click's own handler; return true to keep the dialog open.
         */
        boolean onComplete(ClickedItem item);
    }

    private final Activity _activity;
    private AlertDialog _dialog;
    private YesNoPopUpDialogCallback _callback;

    private YesNoPopUpDialog(Activity activity)
    {
        _activity = activity;
    }

    public static YesNoPopUpDialog create(Activity activity)
    {
        return new YesNoPopUpDialog(activity);
    }

    public void build(String message)
    {
        // The default labels are fixed English text, not string resources.
        build(message, "Yes", "No");
    }

    public void build(String message, String yesText, String noText)
    {
        // Back and touches outside end in cancel(); they are routed to the off button instead of
        // closing the dialog straight away.
        _dialog = new AlertDialog(_activity)
        {
            @Override
            public void cancel()
            {
                clicked(ClickedItem.OFF_BUTTON);
            }
        };
        _dialog.setMessage(message);
        // Null listeners only create the buttons so that show can find them with getButton.
        _dialog.setButton(DialogInterface.BUTTON_POSITIVE, yesText, (DialogInterface.OnClickListener) null);
        _dialog.setButton(DialogInterface.BUTTON_NEGATIVE, noText, (DialogInterface.OnClickListener) null);
    }

    public void setCallback(YesNoPopUpDialogCallback callback)
    {
        _callback = callback;
    }

    public void show()
    {
        _dialog.show();

        // The buttons exist once shown; own listeners replace the ones that always dismiss.
        _dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                clicked(ClickedItem.YES_BUTTON);
            }
        });
        _dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                clicked(ClickedItem.NO_BUTTON);
            }
        });
    }

    public void hide()
    {
        _dialog.dismiss();
    }

    private void clicked(ClickedItem item)
    {
        if (_callback != null)
        {
            // Each enum value has its own case and there is no default, so a value without a case
            // would go straight to onComplete.
            switch (item)
            {
                case YES_BUTTON:
                    _callback.onYesClick();
                    break;
                case NO_BUTTON:
                    _callback.onNoClick();
                    break;
                case OFF_BUTTON:
                    _callback.onOffClick();
                    break;
            }

            // onComplete is asked even for OFF_BUTTON, so returning true there refuses a back
            // press and the dialog stays up.
            if (_callback.onComplete(item))
            {
                return;
            }
        }

        _dialog.dismiss();
    }
}
