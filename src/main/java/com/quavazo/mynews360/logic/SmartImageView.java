/*
 * Extends ImageView with disposal: dispose() recycles the bitmap on display, after which onDraw
 * draws nothing. It ignores null or recycled bitmaps handed to setImageBitmap and swallows
 * exceptions thrown while drawing. A redownload callback with its Bundle of instructions can be
 * attached through setRedownload.
 */
package com.quavazo.mynews360.logic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class SmartImageView extends AppCompatImageView
{
	// This way an image can recover dumped bitmaps
	public interface iRedownloadable
	{
		public Bitmap download(Bundle instructions);
	}

	private Context mContext = null;
	private boolean mDisposed = false;

	private iRedownloadable mRedownload = null;
	private Bundle mDownloadInstructions = null;

	public SmartImageView(Context context)
	{
		super(context);

		mContext = context;
	}

	public SmartImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		mContext = context;
	}

	public void setRedownload(iRedownloadable redownload, Bundle downloadInstructions)
	{
		mRedownload = redownload;
		mDownloadInstructions = downloadInstructions;
	}

	public void dispose()
	{
		// One-shot: the flag is set before the drawable check, so even a call with no bitmap marks
		// the view disposed for good.
		if(mDisposed)
			return;

		mDisposed = true;

		Drawable drawable =  super.getDrawable();
		if (drawable == null || !(drawable instanceof BitmapDrawable))
			return;

		Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
		// Drawing a recycled bitmap throws, which the mDisposed check in onDraw avoids.
		bitmap.recycle();
	}

	@Override
	public void setImageBitmap(Bitmap bitmap)
	{
		// Keeps the current image rather than showing a missing or recycled bitmap.
		if (bitmap == null || bitmap.isRecycled())
			return;

		super.setImageBitmap(bitmap);
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		if (mDisposed)
			return;

		try
		{
			super.onDraw(canvas);
		}
		catch(Exception ignore) { }
	}
}
