/*
 * The method takes the same three parameters as Activity.onActivityResult, so they can be passed
 * on unchanged.
 */
package com.quavazo.mynews360.logic;

import android.content.Intent;

/**
 * Receives the result of an activity started for a result through MyNewsActivity.
 */
public interface iActivityResultListener
{
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
