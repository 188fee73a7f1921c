/*
 * Shows a dialog with one numeric password field and OK and cancel buttons, and routes every way
 * of leaving it through the callback. show attaches the button listeners after the dialog appears.
 * OK turns the typed text into per-digit ints and goes through submit; the cancel button, back and
 * outside taps go through cancelClicked. Both paths ask onComplete whether to stay open, and they
 * dismiss at once when no callback is set. build must run before show.
 */
package com.quavazo.mynews360.logic.PopUps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.quavazo.mynews360.logic.Device;

/**
 * Asks for a numeric PIN. The dialog only reports what was entered; the caller checks it.
 * After each click the callback's onComplete decides: true keeps the dialog open, false closes it.
 * Back or a tap outside counts as the cancel button.
 */
public class PinPopUpDialog
{
    public enum ClickedItem
    {
        OKAY_BUTTON,
        CANCEL_BUTTON
    }

    public interface PinPopUpDialogCallback
    {
        /**
         * @param pin       the entered text
         * @param totalPins the number of digits entered
         * @param pinCode   the entered digits, one per entry
         */
        void onSubmitClick(String pin, int totalPins, int[] pinCode);
        void onCancelClick();

        /**
         * Called after the click's own handler; return true to keep the dialog open.
         */
        boolean onComplete(ClickedItem item);
    }

    private final Activity _activity;
    private AlertDialog _dialog;
    /**
     * Kept as a field so the OK listener can read the text and clearPassCode can empty it while
     * the dialog stays open.
     */
    private EditText _passCode;
    private PinPopUpDialogCallback _callback;

    private PinPopUpDialog(Activity activity)
    {
        _activity = activity;
    }

    public static PinPopUpDialog create(Activity activity)
    {
        return new PinPopUpDialog(activity);
    }

    public void build(String message)
    {
        int padding = Device.getDIPInt(20);

        _passCode = new EditText(_activity);
        // The number class with the password variation gives a digit keyboard and masked
        // characters.
        _passCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        _passCode.setSingleLine(true);

        FrameLayout content = new FrameLayout(_activity);
        content.setPadding(padding, 0, padding, 0);
        content.addView(_passCode);

        // Back and touches outside end in cancel(); they are routed to the cancel button.
        _dialog = new AlertDialog(_activity)
        {
            @Override
            public void cancel()
            {
                cancelClicked();
            }
        };
        _dialog.setMessage(message);
        _dialog.setView(content);
        // These null listeners only make the buttons exist; show replaces their click handling
        // once the dialog is on screen.
        _dialog.setButton(DialogInterface.BUTTON_POSITIVE, _activity.getString(android.R.string.ok), (DialogInterface.OnClickListener) null);
        _dialog.setButton(DialogInterface.BUTTON_NEGATIVE, _activity.getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
        // Asks for the keyboard to appear when the window gets focus, so typing can start at once.
        _dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    public void setCallback(PinPopUpDialogCallback callback)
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
                String pin = _passCode.getText().toString();
                // There is one entry per character. Character.digit returns -1 for a character
                // that is not a decimal digit, so "12a" gives {1, 2, -1}.
                int[] pinCode = new int[pin.length()];
                for (int i = 0; i < pin.length(); i++)
                {
                    pinCode[i] = Character.digit(pin.charAt(i), 10);
                }

                // totalPins always equals pin.length(). An empty field gives "", 0 and an empty
                // array.
                submit(pin, pinCode.length, pinCode);
            }
        });
        _dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                cancelClicked();
            }
        });
    }

    public void hide()
    {
        _dialog.dismiss();
    }

    public void clearPassCode()
    {
        _passCode.setText("");
    }

    /**
     * Hands the PIN to the callback as the OK button does.
     */
    public void submit(String pin, int totalPins, int[] pinCode)
    {
        // With no callback set, the dialog simply closes.
        if (_callback != null)
        {
            _callback.onSubmitClick(pin, totalPins, pinCode);

            if (_callback.onComplete(ClickedItem.OKAY_BUTTON))
            {
                return;
            }
        }

        _dialog.dismiss();
    }

    /**
     * Shared by the cancel button and the overridden cancel(). It dismisses rather than calling
     * super.cancel(), so the dialog's own cancel listener never fires.
     */
    private void cancelClicked()
    {
        if (_callback != null)
        {
            _callback.onCancelClick();

            if (_callback.onComplete(ClickedItem.CANCEL_BUTTON))
            {
                return;
            }
        }

        _dialog.dismiss();
    }
}
