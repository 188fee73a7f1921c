/*
 * Downloads team or school logos off the UI thread through one shared worker. download wraps a
 * request in an Executor and appends it to a static queue. A single static dlLogo thread takes
 * jobs from the front, runs each fetch, and posts the bitmap to the caller's callback on the
 * activity's UI thread. The worker ends when the queue is empty, and the next download starts it
 * again; cancel drops queued jobs, and StopDlTimerTask can interrupt the worker and start a new
 * one once the old thread has ended.
 */
package com.quavazo.mynews360.mtslogic;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.quavazo.mynews360.logic.Dimensions;
import com.quavazo.mynews360.logic.ImageSize;
import com.quavazo.mynews360.logic.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ImageHandler 
{
	private final static String TAG = "==ImageHandler==";
	private long mId = -1;
	private Dimensions mDimensions = null;
	private ImageSize mSize = null;
	private boolean mHardSize = false;
	private int mCropHeight = 0;
	private Context _context;
	private boolean _isSchool = false;
	/**
	 * Static FIFO queue shared by all handlers; adding, taking and clearing jobs all happen while
	 * holding its monitor.
	 */
	private static ArrayList<Executor> _executors;
	/**
	 * The current worker, or null once it has drained the queue and exited.
	 */
	private static dlLogo mTaskTeamLogo;
	private static Timer _timer;
    private ITeamLogoDownloader mCallback;

	public static interface Executor {
		Bitmap	execute();
		boolean	onPreExecute();
		void	onPostExecute(Bitmap response);
	}

	/**
	 * Interrupts and flags the current worker, checks every five seconds until that thread has
	 * ended, then starts a replacement so queued jobs keep being served.
	 */
	private static class StopDlTimerTask extends TimerTask {
		private dlLogo _task;
		public StopDlTimerTask(dlLogo task) {
			_task = task;
			Utils.log_i("imageHandlerDownload", "new timer", false);
		}
		@Override
		public void run() {
			synchronized (_task) {
				_task.interrupt();
				_task.setStop();
				Utils.log_i("imageHandlerDownload", "task interrupted" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()), false);
			}
			while (_task.isAlive()) {
				try {
					synchronized (this) {
						Utils.log_i("imageHandlerDownload", "wait", false);
						wait(5000);
					}
				} catch (Exception ex) {
					Utils.log_i("imageHandlerDownload", "wait for restart exception" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()), false);
				}
			}
			if (!_task.isAlive()) {
				reStartThread();
			}
		}
	}
	
	private static class dlLogo extends Thread
	{
		private boolean stop = false;
		public dlLogo() {
		}
		/**
		 * Opens the URL, decodes the response stream into a bitmap and closes the stream; returns
		 * null on an IOException, and BitmapFactory also returns null for data it cannot decode.
		 */
		public  Bitmap getBitmapFromURL(String srcUrl) {
		    try {
		        URL url = new URL(srcUrl);
		        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		        connection.setDoInput(true);
		        connection.connect();
		        try (InputStream input = connection.getInputStream()) {
		            return BitmapFactory.decodeStream(input);
		        }
		    } catch (IOException e) {
		        e.printStackTrace();
		        return null;
		    }
		}
		public void setStop() {
			stop = true;
			Utils.log_i("imageHandlerDownload", "set stop", false);
		}
		@Override
		public void run()
		{
			Bitmap bm = null;
			while (true) {
				Executor task = null;
				// Taking and removing the head job under the queue lock means each job is taken
				// once. On an empty queue the worker clears mTaskTeamLogo only if it still points
				// at this thread, so a newer worker started meanwhile is not lost.
				synchronized (_executors) {
					if (_executors.size() == 0) {
						if (mTaskTeamLogo == this) {
							mTaskTeamLogo = null;
						}
						break;
					}
					task = _executors.get(0);
					_executors.remove(0);
				}
				if (task != null) {
					// The fetch runs outside the lock, so download can add jobs while a logo is
					// loading.
					bm = task.execute();
				} else {
					Utils.log_e("imageHandlerDownload", "error " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()), false);
				}
				if (bm != null) {
					task.onPostExecute(bm);
				}
				Utils.log_i("imageHandlerDownload", "done dl " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()), false);
		    }
		}
	}

	/**
	 * Synchronized on the class, so two concurrent restarts cannot interleave the assignment and
	 * the start.
	 */
	private static synchronized void reStartThread() {
		mTaskTeamLogo = new dlLogo();
		mTaskTeamLogo.start();
		Utils.log_i("imageHandlerDownload", "task start" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()), false);
	}
	
	private ImageHandler(Context context) {
		_context = context;
	}
	/**
	 * Builds a handler for a team logo; the school flag stays false.
	 */
	public static ImageHandler newTeamLogoHandler(Dimensions dimension, long teamId, Context context) {
		ImageHandler handler = new ImageHandler(context);
		handler.mDimensions = dimension;
		handler.mId = teamId;
		return handler;
	}
	/**
	 * Clears only jobs that have not been taken yet; a fetch that is already running still
	 * completes and reports.
	 */
	public static void cancel() {
		if (_executors != null) {
			synchronized (_executors) {
				_executors.clear();
			} 
		}
	}
	public static ImageHandler newTeamLogoHandler(Dimensions dimension, long teamId, Context context, boolean isSchool) {
		ImageHandler handler = new ImageHandler(context);
		handler.mDimensions = dimension;
		handler.mId = teamId;
		handler._isSchool = isSchool;
		return handler;
	}
	/**
	 * Does nothing when callback is null. The id, dimensions and school flag are copied into
	 * finals, so the queued job uses the values from this call.
	 */
	public void download(final ITeamLogoDownloader callback) {
		final long teamid = mId;
		final Dimensions d = mDimensions;
		final boolean isSchool = _isSchool;
		if (callback == null) {
			return;
		}
		if (_executors == null) {
			_executors = new ArrayList<Executor>();
		}
		synchronized (_executors) {
			_executors.add(new Executor() {

				@Override
				public boolean onPreExecute() {
					return false;
				}

				@Override
				public void onPostExecute(final Bitmap response) {
					((Activity)(_context)).runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (response != null)
								callback.onSuccess(response);
							else
								callback.onError();
						}
					});
				}

				@Override
				public Bitmap execute() {
					Bitmap bm = null;
					if (isSchool) {
						Utils.log_i("imageHandlerDownload", "school: " + teamid + " | dimension: " + d.toString(), false);
						bm = SchoolLogo.downloadBitmap(teamid, d);
					} else {
						Utils.log_i("imageHandlerDownload", "team: " + teamid + " | dimension: " + d.toString(), false);
						bm = TeamLogo.downloadBitmap(teamid, d);
					}
					return bm;
				}
				
			});
			// This check sits inside the queue lock, the same lock the worker holds when it exits.
			// A job added here is therefore either seen by the live worker or gets a new worker.
			if (mTaskTeamLogo == null || !mTaskTeamLogo.isAlive()) {
				reStartThread();
			}
		}
	}
}
