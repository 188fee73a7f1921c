/*
 * Wraps startActivity for the app's two ways of opening a screen; every public overload ends in
 * one of two methods that build the intent. The menu path first clears MyNewsActivity's back stack
 * and then starts the screen in a cleared task.
 */
package com.quavazo.mynews360.logic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.quavazo.mynews360.MyNewsActivity;

/**
 * Starts the app's screens in one of two ways:
 * - with backstack: on top of the current screen, so back returns to it;
 * - as a menu (top-level) screen: MyNewsActivity's back stack is cleared and the task restarts
 *   with the new screen, so back from it goes to the start screen.
 */
public class ActivityLauncher
{
    private ActivityLauncher()
    {
    }

    public static void launchWithBackstack(Context context, Class<?> activity)
    {
        launchWithBackstack(context, activity, null);
    }

    public static void launchWithBackstack(Context context, Class<?> activity, Bundle extras)
    {
        Intent intent = new Intent(context, activity);
        if (extras != null)
            intent.putExtras(extras);
        // a context that is no activity has no task to stack onto
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void launchMenuActivity(Activity from, Class<?> activity)
    {
        launchMenuActivity(from, activity, null, false);
    }

    public static void launchMenuActivity(Activity from, Class<?> activity, Bundle extras)
    {
        launchMenuActivity(from, activity, extras, false);
    }

    /**
     * With finish set, the calling activity is finished too (the callers that don't ask for it
     * finish themselves where they need to).
     */
    public static void launchMenuActivity(Activity from, Class<?> activity, boolean finish)
    {
        launchMenuActivity(from, activity, null, finish);
    }

    private static void launchMenuActivity(Activity from, Class<?> activity, Bundle extras, boolean finish)
    {
        // Runs before the start, so the new screen begins with an empty MyNewsActivity back stack.
        MyNewsActivity.clearBackStack();

        Intent intent = new Intent(from, activity);
        // setFlags replaces any earlier flags instead of adding to them. CLEAR_TASK only takes
        // effect together with NEW_TASK, so both are set.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (extras != null)
            intent.putExtras(extras);
        from.startActivity(intent);

        // The caller is finished only after startActivity has been called, so it stays alive until
        // the new screen has been requested.
        if (finish)
            from.finish();
    }
}
