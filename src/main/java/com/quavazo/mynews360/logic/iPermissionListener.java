/*
 * The callback gets the permission name together with both the granted flag and the raw result
 * code.
 */
package com.quavazo.mynews360.logic;

/**
 * Receives the outcome of a runtime permission request made through MyNewsActivity.
 */
public interface iPermissionListener
{
    void onComplete(boolean granted, String permission, int grantResult);
}
