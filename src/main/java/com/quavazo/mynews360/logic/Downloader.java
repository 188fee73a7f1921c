/*
 * Runs a keyed batch of work on the AsyncTask thread pool, one item at a time. The batch is either
 * a list of URLs streamed through Download with optional OnExecute hooks, or a list of Executor
 * objects. A static map of keys to instances stops a second batch with the same key until destroy
 * removes it. _index keeps the position across pause and resume, so a resumed batch continues
 * where it stopped. After the last item, the completion callback runs on the main thread and then
 * destroy clears the lists.
 */
package com.quavazo.mynews360.logic;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Downloader {
	protected static final String TAG = ":Downloader:";

	protected CharSequence            _key;
	protected List<CharSequence>      _urls;
	protected List<Executor>          _executors;
	protected OnExecute               _onExecute;
	protected int                     _index;
	protected boolean			      _paused;
	protected DownloaderComplete	  _complete;
	protected DownloadOptions         _dlOptions;
	protected static Map<CharSequence, Downloader> _downloaders	= new HashMap<CharSequence, Downloader>();
	
	public static Downloader download(CharSequence key, List<CharSequence> urls) {
		final Downloader downloader = new Downloader();
		downloader._urls = urls;
        downloader._key = key;
		
        // The instance is built before the check, but on a duplicate key it is dropped and null is
        // returned, so callers must test for null.
        if (_downloaders.containsKey(key)) return null;
        _downloaders.put(key, downloader);
        
		return downloader;
	}
	
	public static Downloader download(CharSequence key, Collection<Executor> executors) {
		final Downloader downloader = new Downloader();
		downloader._executors = new ArrayList<Executor>(executors);
		downloader._key = key;
		
		if (_downloaders.containsKey(key)) return null;
		_downloaders.put(key, downloader);
		
		return downloader;
	}
	
	public void setOnExecute(OnExecute onExecute) {
		_onExecute = onExecute;
	}
	
	public void setDownloadOptions(DownloadOptions options) {
		_dlOptions = options;
	}
	
	protected void executeUrls(final DownloaderComplete downloadComplete) {
		if (_paused) return;
		
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				if (_urls == null || _urls.size() == 0) return null;
				
				CharSequence url = null;
				
				while (_index < _urls.size()) {
					try {
						url = _urls.get(_index);
						// A true result from onPreExecute skips the download for that URL; with no
						// hook, every URL is streamed.
						if (_onExecute == null ? false : _onExecute.onPreExecute(url)) {
							if (_paused)
								return null;
						} else {
							byte[] data = Download.stream(url.toString(), _dlOptions);
							if (_onExecute != null) _onExecute.onPostExecute(url, data);
							// Returning before _index++ means the item that was in progress when
							// paused runs again after resume.
							if (_paused) return null;
						}
					} catch (Exception e) {
						// A failing item is logged and the loop moves on to the next one.
						Utils.log_e(TAG, "Url: " + url + " | Error: " + e.getMessage(), false);
					}
					
					_index++;
				}
				
				return null;
			}
			
			@Override
			public void onPostExecute(Void result) {
				if (_paused) return;
				if (downloadComplete != null) downloadComplete.onComplete();
				// Clears the lists and frees the key for reuse; this is skipped after an early
				// return caused by a pause.
				destroy();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	protected void executeExecutors(final DownloaderComplete downloadComplete) {
		if (_paused) return;
		
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				if (_executors == null || _executors.size() == 0) return null;
				
				Executor executor = null;
				
				while (_index < _executors.size()) {
					try {
                        Utils.log_i(TAG,_key + ":Executing " + (_index+1) + " of " + _executors.size(), false);

						executor = _executors.get(_index);
						if (executor != null) {
							// A null executor is passed over without running anything.
							if (executor.onPreExecute()) {
								if (_paused)
									return null;
							} else {
								byte[] data = executor.execute();
								
								executor.onPostExecute(data);
								if (_paused) return null;
							}
						}
					} catch (Exception e) {
						Utils.log_e(TAG, "Error: " + e.getMessage(), false);
					}
					
					_index++;
				}
				
				return null;
			}
			
			@Override
			public void onPostExecute(Void result) {
				if (_paused) return;
				if (downloadComplete != null) downloadComplete.onComplete();
				destroy();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void execute() {
		execute(null);
	}
	
	public void execute(DownloaderComplete complete) {
		_complete = complete;
		// An empty or null URL list selects the executor path, which completes at once if it has
		// no executors either.
		if (_urls != null && _urls.size() > 0)
			executeUrls(complete);
		else
			executeExecutors(complete);
	}

	public void pause() {
		// The flag is read only between the steps of an item, so the current item finishes its
		// work first.
		_paused = true;
	}
	
	/**
	 * Resume needs the same instance and its lists, and tells the callback given to execute when
	 * done. Once destroy has run, there is nothing left to execute.
	 */
	public void resume() {
		_paused = false;
		execute(_complete);
	}
	
	public void destroy() {
		// Pausing first makes a still-running task stop at its next check and skip its completion
		// callback.
		pause();
		if (_urls != null) _urls.clear();
		if (_executors != null) _executors.clear();
        if (_downloaders != null) _downloaders.remove(_key);
	}
	
    public static interface OnExecute {
		public boolean onPreExecute(CharSequence url);
		public void onPostExecute(CharSequence url, byte[] data);
	}
	
	public static interface Executor {
        public boolean onPreExecute();
		public byte[] execute();
		public void onPostExecute(byte[] data);
	}
	
	public static interface DownloaderComplete {
		void onComplete();
	}
}
