/*
 * Lets the Facebook sign-in flow report progress, results, errors and cancellation to its UI.
 */
package com.quavazo.mynews360.logic;

/**
 * UI callbacks of the Facebook sign-in and sign-up flow run by FacebookHandler.
 */
public interface IFacebookHandlerCallback
{
    void startAuthTask();

    void endAuthTask(boolean success);

    void onError(String message);

    void onCancel();
}
