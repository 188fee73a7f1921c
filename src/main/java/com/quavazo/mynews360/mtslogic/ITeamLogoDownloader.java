/*
 * onError carries no detail, so a caller learns only that no bitmap arrived.
 */
package com.quavazo.mynews360.mtslogic;

import android.graphics.Bitmap;

/**
 * Result of a team or school logo download, called on the UI thread.
 */
public interface ITeamLogoDownloader
{
	void onSuccess(Bitmap bitmap);

	void onError();
}
