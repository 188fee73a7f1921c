/*
 * Shows a portal video player in a WebView. On creation a background task downloads the video
 * playlists for either the Mts or the 360 portal, chosen by the ForMts intent extra. On success
 * the first available video id goes to createView, which sets up the WebView and calls
 * loadWebData. loadWebData builds an HTML page that pulls in the portal's jQuery and widget script
 * and names the video in a hidden input, then loads it with the portal site as base URL. Player
 * links tapped inside the page are caught by MyWebViewClient and reloaded through loadWebData with
 * the new id, while _currentVideoId and _lst let the share button build a link and subject for the
 * video on screen.
 */
package com.quavazo.mynews360;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavazo.mynews360.api.VideoPlaylist;
import com.quavazo.mynews360.logic.App360;
import com.quavazo.mynews360.logic.AppMts;
import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.Tracking;
import com.quavazo.mynews360.logic.Utils;

import java.util.ArrayList;

public class VideoActivity extends MyNewsActivity {

	private static final String TAG = "==VideoFrag==";

	private ProgressBar		mProgressBar	= null;
	private TextView		mNoVideos		= null;
	/**
	 * Kept so onDestroy can cancel the download; assigned and started at once in onCreate.
	 */
	private AsyncTask<Void, Void, ArrayList<VideoPlaylist>> mPlaylistLoader	= null;
	private WebView			mWebView		= null;
	/**
	 * Read once from the intent; it decides whether portal URLs and ids, playlists and the
	 * analytics block come from the Mts portal or from the 360 one.
	 */
	private boolean			mMtsVideo		= false;
	private ImageView mshareButton=null;
	/**
	 * Written by loadWebData; it stays -1 until the first video loads, so sharing before then puts
	 * -1 in the link.
	 */
	private long _currentVideoId=-1;
	private RelativeLayout mimgholder=null;
	/**
	 * Playlists from the last successful download, stored only when a start video was found; the
	 * share button searches it for the current video's name.
	 */
	private ArrayList<VideoPlaylist> _lst=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_activity);
		final Intent intent = getIntent();
		// Defaults to false, so an intent without the extra gets the 360 portal.
		mMtsVideo = intent.getBooleanExtra("com.quavazo.mynews360.ForMts", false);
		mProgressBar	= (ProgressBar)findViewById(R.id.pbProgressBar);
		mWebView		= (WebView)		findViewById(R.id.wvWebView);
		mNoVideos		= (TextView)	findViewById(R.id.tvNoVideos);
		mshareButton  = (ImageView)    findViewById(net.miningjournal.allaccess.R.id.ivShareBtn);
		mimgholder  = (RelativeLayout)    findViewById(R.id.imgholder);

		mshareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String sndUrl  = "";
				if(mMtsVideo)
					sndUrl = AppMts.getUrlFormatted();
				else
					sndUrl = App360.getUrlFormatted();


				// The shared link is the portal base URL followed by the player path and id; for
				// video 42 the text ends in "video//player//42//video".
				sndUrl += "video//player//";
				sndUrl += String.valueOf(_currentVideoId) + "//video";


				Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");

				// Before playlists are stored the subject comes from R.string.video_share.
				// Afterwards each entry whose getId equals the current id sets the subject, with
				// the last match winning, and no subject is added when none matches.
				if(_lst==null)
					sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,R.string.video_share);
				else{
					for (int i=0; i<_lst.size(); i++){
						if(_lst.get(i).getId()==_currentVideoId)
							sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,"The video: "+_lst.get(i).getName()+"  has been shared with you");

					}
				}

				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, sndUrl);
				startActivity(Intent.createChooser(sharingIntent, "Share link!"));
			}
		});
		// Runs on the thread pool executor rather than the default serial one, so it does not
		// queue behind other AsyncTasks in the app.
		mPlaylistLoader = new AsyncTask<Void, Void, ArrayList<VideoPlaylist>>() {

			@Override
			protected ArrayList<VideoPlaylist> doInBackground(Void... params) {
				// Bail out early when onDestroy cancelled the task before it started running.
				if (isCancelled())
					return null;
				return VideoPlaylist.downloadPortalVideoPlaylists(mMtsVideo);
			}

			@Override
			protected void onPostExecute(ArrayList<VideoPlaylist> result) {
				mProgressBar.setVisibility(View.GONE);
				// A cancelled task, a failed download (null) and an empty list all end in the
				// no-videos message with the player area hidden.
				if (isCancelled() || result == null || result.size() == 0) {
					mNoVideos.setVisibility(View.VISIBLE);
					mimgholder.setVisibility(View.GONE);
				} else {
					// Start with the first video of the first playlist that has any
					long startId = -1;
					// Example: for playlists whose id lists are [] and [42, 7], the first is
					// empty, so the loop skips it and picks 42; when the first list has ids, its
					// head is taken directly.
					if(result.get(0).getVideoIds().size()==0){

						for (VideoPlaylist vpl : result){
							if (vpl.getVideoIds().size()==0){ continue; }
							startId = vpl.getVideoIds().get(0);
							break;
						}
					}
					else {
						startId = result.get(0).getVideoIds().get(0);
					}
					// Still -1 only when every playlist has an empty id list.
					if (startId == -1) {
						mNoVideos.setVisibility(View.VISIBLE);
						mimgholder.setVisibility(View.GONE);
					} else {
						mWebView.setVisibility(View.VISIBLE);
						mimgholder.setVisibility(View.VISIBLE);
						// Stored only here, so _lst stays null after any failed load.
						_lst=result;
						createView(startId);
					}
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Sets up the WebView once (clients, settings, touch handling) and then loads the first video;
	 * later videos go straight through loadWebData and reuse this setup.
	 */
	private void createView(long startId) {

		mWebView.setWebViewClient(new MyWebViewClient());

		mWebView.setWebChromeClient(new MyWebChromeClient());

		// JavaScript is required because the page consists of script-driven widgets; file-URL
		// access stays off, while mixed content is allowed so http resources load even when the
		// base URL is https.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
		mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		// A fixed mobile browser user agent is sent instead of the WebView's own.
		mWebView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; U; Android 4.1.1; en-gb; Build/KLP) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Safari/534.30");

		mWebView.requestFocus(View.FOCUS_DOWN);

		// Taking focus on press and release lets the page receive key input; returning false
		// leaves the event for the WebView to scroll or click as usual.
		mWebView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				switch (action) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}
				return false;
			}
		});

		mWebView.setLongClickable(true);
		// While the inherited _mainMenuOpen or _menuSlideInitialized flag is set, long presses are
		// consumed without haptic feedback so the page does not react. Otherwise returning false
		// lets the WebView handle them with feedback.
		mWebView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (_mainMenuOpen || _menuSlideInitialized) {
					mWebView.setHapticFeedbackEnabled(false);
					return true;
				} else {
					mWebView.setHapticFeedbackEnabled(true);
					return false;
				}
			}
		});

		loadWebData(startId);
	}
	
	/**
	 * Shows the progress bar for the duration of each page load and sends player links back into
	 * loadWebData.
	 */
	private class MyWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			mProgressBar.setVisibility(View.VISIBLE);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			mProgressBar.setVisibility(View.GONE);
			super.onPageFinished(view, url);
		}

		/**
		 * Newer Android versions call this overload; both overloads delegate to handleUri, so
		 * routing is the same on every version.
		 */
		@Override
		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUri(request.getUrl().toString());
		}

		/**
		 * Older Android versions call this string overload instead.
		 */
		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return handleUri(url);
		}
				
		// Video player links are loaded in place; everything else is left to the WebView
		private boolean handleUri(String uri) {
			String SEARCH_FOR = "/video/player/";
			int sstart = -1;
			// Example: a link ending in /video/player/123/clip gives idStr "123" and loads video
			// 123 in place, returning true so the WebView does not navigate.
			if ((sstart = uri.indexOf(SEARCH_FOR)) > -1) {
				Long vnum = -1L;
				String idStr = uri.substring(sstart + SEARCH_FOR.length());
				// The id ends at the next "/", or at the end of the link when there is none.
				if (idStr.indexOf("/") > -1)
					idStr = idStr.substring(0, idStr.indexOf("/"));
				// A non-numeric id makes parseLong throw and leaves vnum at -1, and a negative id
				// also fails the check below; both return false, so the WebView follows the link
				// itself.
				try {
					vnum = Long.parseLong(idStr);
				} catch (Exception e) {
				}
				if (vnum >= 0) {
					loadWebData(vnum);
					return true;
				}
			}

			return false;
		}
	}

	/**
	 * Sends page console output to the app log and returns true to mark each message handled.
	 */
	private class MyWebChromeClient extends WebChromeClient {
		@Override public boolean onConsoleMessage(ConsoleMessage cm) {
			Utils.log_d(TAG, cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId(), false);
			return true;
		}
	}

	/**
	 * Records the id for sharing before anything else, so the share button refers to the video
	 * last requested even while its page is still loading.
	 */
	private void loadWebData(long startId) {
		_currentVideoId=startId;
		String web = "";
		if(mMtsVideo)
			web = AppMts.getUrlFormatted();
		else
			web = App360.getUrlFormatted();
		String media = "";
		if (mMtsVideo)
			media = AppMts.getUrlMediaFormatted();
		else
			media = App360.getUrlMediaFormatted();
		String id = "" + (mMtsVideo ? AppMts.getPortalId() : App360.getPortalId());
		String acId = Tracking.getPublisherAnalyticsId();
		// The analytics block is added only for the Mts portal.
		boolean validGA = mMtsVideo;
		Utils.log_d(TAG, media + "js/widgets/"+"main.js?weburi=" + web + "&portalid=" + id + "&mediauri=" + media, false);

		// Page script for analytics. The first part feeds the older _gaq queue with the portal id
		// as a custom variable and the page name Android_Video, and runs only when
		// _mts_analyticsId_u is not empty. The second part loads analytics.js and sends pageviews
		// through a tracker named second, created with the publisher id from Tracking, and runs
		// only when that id is not empty.
		String MTS_GA =
        "		<script type='text/javascript'>";
        MTS_GA +=
        "			var _mts_analyticsId_u = 'UA-XXXXXXXX-X';";
        MTS_GA +=
        "			var _mts_analyticsId_t = '" + acId + "';";
        MTS_GA +=
        "			";
        MTS_GA +=
        "			var _gaq = _gaq || [];";
        MTS_GA +=
        "			if (_mts_analyticsId_u != '') {";
        MTS_GA +=
        "				_gaq.push(['_setAccount', _mts_analyticsId_u]);";
        MTS_GA +=
        "				_gaq.push(['_setCustomVar', 1, 'Portal', '" + id + "', 2]);";
        MTS_GA +=
        "				_gaq.push(['_trackPageview', 'Android_Video']);";
        MTS_GA +=
        "				";
        MTS_GA +=
        "				(function() {";
        MTS_GA +=
        "				 var ga = document.createElement('script'); ga.type = 'text javascript'; ga.async = true;";
        MTS_GA +=
        "				 ga.src = ('https:' == document.location.protocol ? 'https:  ssl' : 'http:  www') + '.google-analytics.com ga.js';";
        MTS_GA +=
        "				 var s = document.getElementsByTagName('script')[0]; s.parentNode.insertBefore(ga, s);";
        MTS_GA +=
        "				 })();";
        MTS_GA +=
        "			}";
        MTS_GA +=
        "			";
        MTS_GA +=
        "			if (_mts_analyticsId_t != '') {";
        MTS_GA +=
        "				(function(i,s,o,g,r,a,m){i['GoogleAnalyticsObject']=r;i[r]=i[r]||function(){";
        MTS_GA +=
        "				 (i[r].q=i[r].q||[]).push(arguments)},i[r].l=1*new Date();a=s.createElement(o),";
        MTS_GA +=
        "				 m=s.getElementsByTagName(o)[0];a.async=1;a.src=g;m.parentNode.insertBefore(a,m)";
        MTS_GA +=
        "				 })(window,document,'script','  www.google-analytics.com analytics.js','ga');";
        MTS_GA +=
        "				 ";
        MTS_GA +=
        "				 ga('create', _mts_analyticsId_t, 'auto', { 'name': 'second' });";
        MTS_GA +=
        "				 ga('second.require', 'displayfeatures');";
        MTS_GA +=
        "				 ga('second.send', 'pageview');";
        MTS_GA +=
        "				 ";
        MTS_GA +=
        "				 ga('send', 'pageview', {";
        MTS_GA +=
        "					'dimension1': 'Android_Video'";
        MTS_GA +=
        "				 });";
        MTS_GA +=
        "			}";
        MTS_GA +=
        "		</script>";


		String html = "";
		html +=	"<!DOCTYPE html>";
		html +=	"<html>";
		html +=	"	<head>";
		// Script tags in the head run in order, so jQuery is in place before the widget script
		// runs; main.js receives the site URL, portal id and media URL as query parameters.
		html +=	"		<script type='text/javascript' src='" + media + "js/jquery.js'></script>";
		html +=	"		<script type='text/javascript' src='" + media + "js/widgets/main.js?weburi=" + web + "&portalid=" + id + "&mediauri=" + media + "'></script>";
		html += (validGA ? MTS_GA : "");
		html +=	"	</head>";
		html +=	"	<body>";
		// Hides the widget's top tab buttons and report button and moves .hlOpen down to 40px from
		// the top.
		html +=	"		<style type='text/css'>";
		html +=	"			div.topTabsBtnCtr { display: none; }";
		html +=	"			#reportButton { display: none; }";
		html +=	"			.hlOpen { top: 40px; }";
		html +=	"		</style>";
		html +=	"		<div style='height:0px'>&nbsp;</div>";
		// Hidden inputs configure the video panel widget; videoId picks the video to play, for
		// example 42 from the first playlist.
		html +=	"		<div class='video_panel_widget'>";
		html +=	"			<input type='hidden' name='disGMapApi' value='true' />";
		html +=	"			<input type='hidden' name='videoId' value='"+startId+"' />";
		html +=	"			<input type='hidden' name='videoWrapper' value='false' />";
		html +=	"			<input type='hidden' name='hideHeader' value='false' />";
		html +=	"			<input type='hidden' name='renameHeader' value='' />";
		html +=	"			<input type='hidden' name='type' value='video' />";
		html +=	"		</div>";
		html +=	"		<div class='rightSide'>";
		html +=	"		    <div class='video_list_widget'></div>";
		html +=	"		</div>";
		html +=	"	</body>";
		html +=	"</html>";

		// The portal site as base URL lets relative links in the widget resolve against it and
		// gives the page that origin; no history URL is recorded.
		mWebView.loadDataWithBaseURL(web, html, "text/html", "UTF-8", null);
	}

	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * cancel(true) also interrupts the download thread if it is running. The WebView is destroyed
	 * afterwards, so nothing may call loadWebData once this has run.
	 */
	@Override
	public void onDestroy() {
		// Cancelling here stops the playlist load once the screen is gone; onPostExecute will not
		// run after a cancel. A screen left for a while still gets its playlists.
		mPlaylistLoader.cancel(true);
		mWebView.destroy();
		super.onDestroy();
	}

	/**
	 * Reports this screen under the 360 VIDEO tracking name whether or not mMtsVideo is set.
	 */
	@Override
	public GTracker getTrackingName() {
		return GTracker.for360(Tracking.Name360.VIDEO);
	}
}
