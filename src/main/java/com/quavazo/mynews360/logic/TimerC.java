/*
 * Timer that remembers it was cancelled and calls an optional listener whenever cancel runs.
 */
package com.quavazo.mynews360.logic;

import java.util.Timer;

public class TimerC extends Timer
{
    public interface iOnCancel
    {
        void onCancel();
    }

    private boolean _isCancelled;
    private iOnCancel _onCancelListener;

    public void setOnCancelListener(iOnCancel listener)
    {
        _onCancelListener = listener;
    }

    public boolean isCancelled()
    {
        return _isCancelled;
    }

    @Override
    public void cancel()
    {
        // The flag is set before the listener runs, so the listener already sees isCancelled true;
        // each cancel call notifies again.
        _isCancelled = true;
        if(_onCancelListener != null)
        {
            _onCancelListener.onCancel();
        }
        super.cancel();
    }
}
