/*
 * Shows a searchable list of schools with an A–Z jump index and opens the chosen school's teams.
 * Edits to the search box are debounced: empty text reloads the full school list at once, and
 * three or more characters start a search 875 ms after the last edit. Each search runs in a
 * GetSchoolTask held in _getSchoolTask, and only the task still held there may update the screen
 * through onPreExecute and onPostExecute. Pausing or stopping cancels the task, the timer and logo
 * downloads, and resuming reruns the search for the current text. A static helper also lets list
 * adapters follow or unfollow a team after any needed sign-in.
 */
package com.quavazo.mynews360;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quavazo.mynews360.logic.ActivityLauncher;
import com.quavazo.mynews360.logic.Dimensions;
import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.Tracking;
import com.quavazo.mynews360.logic.User;
import com.quavazo.mynews360.logic.Utils;
import com.quavazo.mynews360.logic.fcm.Fcm;
import com.quavazo.mynews360.mtsapi.School;
import com.quavazo.mynews360.mtsapi.Team;
import com.quavazo.mynews360.mtsapi.TeamSearchItem;
import com.quavazo.mynews360.mtslogic.ITeamLogoDownloader;
import com.quavazo.mynews360.mtslogic.ImageHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class FindTeamsActivity extends MyNewsActivity {
	private SchoolAdapter _adapter = null;
	private ListView _teamSearchList = null;
	private ScrollView _abcScroll = null;
	private TextView _message = null;
	private EditText _phraseText;
	private GetSchoolTask _getSchoolTask = null;
	private LinearLayout _abc;
	/**
	 * Holds the pending debounced search, and each edit cancels it so only the last edit's search
	 * runs. A cancelled Timer can't schedule again, so a new one is made for every delayed search.
	 */
	private Timer _timer = null;
	/**
	 * Static; handlers gathered here are dropped when a download ends or image fetching is cancelled.
	 */
	private static ArrayList<ImageHandler> _imageHandlers = new ArrayList<>();

	@Override
	public GTracker getTrackingName() {
		return GTracker.for360(Tracking.Name360.FIND_TEAMS);
	}

	/**
	 * Rebuilds the index from _adapter, so it must run after _adapter is set. Searching for each
	 * letter starts at top, the first match of the previous letter, which relies on the list being
	 * ordered by display name. A letter whose first match lies before top gets no entry.
	 */
	private void createABCs() {
		_abc.removeAllViews();
		String[] abcArray = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S" , "T", "U", "V", "W", "X", "Y", "Z" };

		int width = 40;
		int height = 20;

		int top = 0;
		boolean found = false;

		// Converts 40 x 20 dp to pixels once. Every letter view shares these layout params.
		LinearLayout.LayoutParams layout_lparams = new LinearLayout.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, getResources().getDisplayMetrics()));

		// Only letters that begin at least one school name get an index entry
		for( int ndx = 0 ; ndx < 26 ; ++ndx ) {
			for( int ndxI = top ; ndxI < _adapter.getCount() ; ++ndxI ) {
				if( _adapter.getItem(ndxI).getDisplayAs().toUpperCase().startsWith(abcArray[ndx].toUpperCase()) ) {
					// Keeps the match position so the next letter resumes from here. For example,
					// if "B" first matches row 5, the search for "C" starts at row 5.
					top = ndxI;
					found = true;
					break;
				}
			}

			if( found ) {
				LinearLayout l = new LinearLayout(this);
				l.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

				TextView tv = new TextView(this);
				tv.setLayoutParams(layout_lparams);
				tv.setText(abcArray[ndx]);
				// The tag goes on the container because that is the view given the click listener,
				// which reads the letter back from it.
				l.setTag(abcArray[ndx]);

				tv.setTextColor(Color.BLUE);
				tv.setTypeface(null, Typeface.BOLD);
				tv.setGravity(Gravity.CENTER);

				l.setPadding(4, 4, 4, 4);

 				// Scans from row 0 for the first name starting with the letter and scrolls the
 				// list there with setSelection.
 				l.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if( _adapter == null ) {
							return;
						}

						String tag = v.getTag().toString().toUpperCase();

						for( int ndx = 0 ; ndx < _adapter.getCount() ; ++ndx ) {
							if( _adapter.getItem(ndx).getDisplayAs().toUpperCase().startsWith(tag) ) {
								_teamSearchList.setSelection(ndx);
								break;
							}
						}
					}
				});

				l.addView(tv);
				_abc.addView(l);
				// Reset so the next letter gets an entry only if its own search matches.
				found = false;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.find_teams_activity);

		_teamSearchList = (ListView) findViewById(R.id.ralmvTeamSearchList);
		_abcScroll = (ScrollView) findViewById(R.id.abcscroll);

		_message = (TextView) findViewById(R.id.tvMessage);
		_message.setVisibility(View.GONE);

		_phraseText = (EditText) findViewById(R.id.etSearchPhrase);

		_abc = (LinearLayout) findViewById(R.id.abc);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		_phraseText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Drops the search still waiting from the previous edit.
				if (_timer != null) {
					_timer.cancel();
				}

				// The list stays hidden until a result arrives. With one or two characters no
				// search is started.
				_teamSearchList.setVisibility(View.GONE);

				// Clearing the text reloads the full list with no delay.
				if (s.length() == 0) {
					_getSchoolTask = new GetSchoolTask("");
					_getSchoolTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else if (s.length() >= 3) {
					_timer = new Timer();
					_timer.schedule(new TimerTask() {
						@Override
						public void run() {
							// The timer fires on its own thread, but the task must be started on
							// the UI thread.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									_getSchoolTask = new GetSchoolTask(s.toString());
									_getSchoolTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								}
							});
						}
					}, 875);
				}
			}
		});
	}

	@Override
	public void onPause() {
		// Stops the in-flight search, the delayed search and logo downloads, so nothing updates
		// the screen while paused.
		if (_getSchoolTask != null) {
			_getSchoolTask.cancel(true);
		}

		if (_timer != null) {
			_timer.cancel();
		}

		cancelImageFetch();

		super.onPause();
	}

	@Override
	public void onResume() {
		// Always reloads: it searches the current text if there is any, otherwise the full list.
		// The pending timer is cancelled first so the same phrase isn't searched twice.
		cancelImageFetch();

		if (_phraseText != null && _phraseText.getText().length() > 0) {
			if (_timer != null) {
				_timer.cancel();
			}

			_getSchoolTask = new GetSchoolTask(_phraseText.getText().toString());
			_getSchoolTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			_getSchoolTask = new GetSchoolTask("");
			_getSchoolTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		super.onResume();
	}

	@Override
	public void onStop() {
		if (_getSchoolTask != null) {
			_getSchoolTask.cancel(true);
		}

		if (_timer != null) {
			_timer.cancel();
		}

		cancelImageFetch();

		super.onStop();
	}

	/**
	 * Stops logo downloads through ImageHandler and forgets every tracked handler. It runs before
	 * each new search so rows of an old list stop loading.
	 */
	private static void cancelImageFetch() {
		ImageHandler.cancel();
		_imageHandlers.clear();
	}

	private class SchoolAdapter extends ArrayAdapter<School> {
		private Context _context;
		private ArrayList<School> _searchItems;
		private HashMap<Integer, View> _viewResults = new HashMap<>();

		public SchoolAdapter(Context context, ArrayList<School> searchItems) {
			super(context, 0, searchItems);
			_context = context;
			_searchItems = searchItems;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.find_teams_schools_fragment_adapter, parent, false);

			final ImageView ivTeamLogo = (ImageView) rowView.findViewById(R.id.ivTeamLogo);
			TextView schoolName = (TextView) rowView.findViewById(R.id.tvTeamName);
			LinearLayout desc = (LinearLayout) findViewById(R.id.llDescArea);

			ImageHandler imageHandler = ImageHandler.newTeamLogoHandler(new Dimensions(64, 64), _searchItems.get(position).getId(), FindTeamsActivity.this, true);
			_imageHandlers.add(imageHandler);
			imageHandler.download(new ITeamLogoDownloader() {
				@Override
				public void onSuccess(Bitmap bitmap) {
					_imageHandlers.remove(imageHandler);
					ivTeamLogo.setImageBitmap(bitmap);
				}

				@Override
				public void onError() {
					_imageHandlers.remove(imageHandler);
				}
			});

			schoolName.setText(_searchItems.get(position).getDisplayAs());

			return rowView;
		}
	}

	/**
	 * The phrase is fixed when the task is built, and an empty phrase means the full portal school
	 * list is returned unfiltered.
	 */
	private class GetSchoolTask extends AsyncTask<Void, Void, ArrayList<School>> {
		private String _phrase = "";

		public GetSchoolTask(String phrase) {
			_phrase = phrase;
		}

		@Override
		protected void onPreExecute() {
			// Checks the field rather than this. The field already refers to this task because it
			// is assigned before execute is called.
			if (_getSchoolTask.isCancelled()) {
				return;
			}

			FindTeamsActivity.this.onPreExecute();
		}

		@Override
		protected ArrayList<School> doInBackground(Void... params) {
			if (_getSchoolTask.isCancelled()) {
				return null;
			}

			ArrayList<School> modifiedSearchItems = new ArrayList<School>();
			// The full portal list is fetched even for a phrase search, because search hits are
			// mapped back to it.
			ArrayList<School> schools = School.getPortalSchools();

			if (_phrase.isEmpty()) {
				return schools;
			} else {
				// The search is narrowed by the sport id and gender of the current sport filter.
				ArrayList<TeamSearchItem> searchItems = TeamSearchItem.performSearch(_phrase, MyNewsApp.getSportFilter().getSportId(), MyNewsApp.getSportFilter().getGender());

				// Maps each hit to the portal school with the same id and adds each school once,
				// in hit order. Hits for schools 7, 3, 7 give [school 7, school 3]. A hit with no
				// matching portal school is dropped.
				for (int ndxT = 0; ndxT < searchItems.size(); ++ndxT) {
					for (int ndxS = 0; ndxS < schools.size(); ++ndxS) {
						if (searchItems.get(ndxT).getSchoolId() == schools.get(ndxS).getId()) {
							boolean found = false;
							for (int ndxC = 0; ndxC < modifiedSearchItems.size(); ++ndxC) {
								if (modifiedSearchItems.get(ndxC).getId() == searchItems.get(ndxT).getSchoolId()) {
									found = true;
									break;
								}
							}

							if (!found) {
								modifiedSearchItems.add(schools.get(ndxS));
							}

							// Stops at the first portal school with a matching id.
							break;
						}
					}
				}
			}

			return modifiedSearchItems;
		}

		@Override
		protected void onPostExecute(final ArrayList<School> result) {
			// A result is dropped if its task was cancelled or replaced by a newer one. For
			// example, a full-list reload that finishes after a later phrase search can't
			// overwrite that search's results.
			if (isCancelled() || _getSchoolTask != this) {
				return;
			}

			FindTeamsActivity.this.onPostExecute(result);
		}
	}

	/**
	 * Cancels logo downloads for the old rows, hides the list and shows the searching message.
	 */
	private void onPreExecute() {
		cancelImageFetch();

		_teamSearchList.setVisibility(View.GONE);
		_message.setText(R.string.Searching);
		_message.setVisibility(View.VISIBLE);
	}

	private void onPostExecute(final ArrayList<School> result) {
		// A null result, from a task cancelled before its work, is treated like an empty one. The
		// not-found message shows and the list stays hidden.
		if (result == null || result.isEmpty() || _teamSearchList == null) {
			_message.setText(R.string.NoTeamsWereFound);
			_message.setVisibility(View.VISIBLE);
		} else {
			_message.setVisibility(View.GONE);
			_teamSearchList.setVisibility(View.VISIBLE);

			// A new adapter is made for each result, and the letter index is rebuilt from it.
			_adapter = new SchoolAdapter(this, result);
			_teamSearchList.setAdapter(_adapter);

			createABCs();

			// Any change of scroll state hides the keyboard.
			_teamSearchList.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					_phraseText.clearFocus();
					InputMethodManager inputManager = (InputMethodManager) FindTeamsActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(_phraseText.getWindowToken(), 0);
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				}
			});

			_abcScroll.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					_phraseText.clearFocus();
					InputMethodManager inputManager = (InputMethodManager) FindTeamsActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(_phraseText.getWindowToken(), 0);
					// Returning false lets the scroll view still handle the touch.
					return false;
				}
			});

			_teamSearchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Uses the captured result, the same list the adapter shows, so the list
					// position indexes it directly.
					final long schoolId = result.get(position).getId();

					_phraseText.clearFocus();
					InputMethodManager inputManager = (InputMethodManager) FindTeamsActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(_phraseText.getWindowToken(), 0);

					// The chosen school's display name is kept in adSchoolName, and its id is
					// passed to MyTeamsActivity under the key "schoolId".
					adSchoolName = result.get(position).getDisplayAs();
					Bundle bundle = new Bundle();
					bundle.putLong("schoolId", schoolId);
					ActivityLauncher.launchWithBackstack(FindTeamsActivity.this, MyTeamsActivity.class, bundle);
				}
			});
		}
	}

	/**
	 * This method is called by several adapters to follow or unfollow a team.
	 *
	 * @param activity
	 *            The activity that invoked this call. Used for the sign-in and
	 *            notification prompts.
	 * @param adapter
	 *            The adapter that the inner class was called from. We'll
	 *            invalidate the adapter after following the team.
	 * @param teamId
	 *            The team we're following.
	 * @param followingText
	 *            The view that is displayed when the team is NOT followed.
	 * @param followingImage
	 *            The view that is displayed when the team IS followed.
	 */
	public static void toggleFollowTeam(final Activity activity, final BaseAdapter adapter, final long teamId, final TextView followingText, final ImageView followingImage) {
		// Passes a null follow, which means the follow state is toggled from the user's current
		// state.
		toggleFollowTeam(activity, adapter, teamId, followingText, followingImage, null);
	}

	/**
	 * When follow is null the current state is toggled, and when it is true the team is followed
	 * outright.
	 */
	private static void toggleFollowTeam(final Activity activity, final BaseAdapter baseAdapter, final long teamId, final TextView followingText, final ImageView followingImage, Boolean follow) {
		if (!User.isSignedIn()) {
			// When the user isn't signed in, this prompts for sign-in and returns. After a
			// successful sign-in it calls itself again with follow set to true, so the team is
			// followed rather than toggled, then refreshes the adapter.
			Utils.promptToSignIn(activity, success -> {
				if (success) {
					toggleFollowTeam(activity, baseAdapter, teamId, followingText, followingImage, true);

					if (baseAdapter != null) {
						baseAdapter.notifyDataSetChanged();
					}
				}
			});

			return;
		}

		// For example, with a null follow for a team already followed, followNow is false and the
		// team is unfollowed.
		final boolean followNow = (follow != null && follow) ? true : !User.isFollowing(teamId);

		// The follow call runs on a pool thread, and the adapter is refreshed only after it
		// finishes.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				Team.followTeam(teamId, followNow);
				return null;
			}

			@Override
			protected void onPostExecute(final Void result) {
				if (baseAdapter != null) {
					baseAdapter.notifyDataSetChanged();
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		// Asks the user to enable notifications when they haven't agreed yet and have no team
		// links.
		if (!Fcm.userOkayed() && !User.hasTeamLinks()) {
			Fcm.promptToEnable(activity, null);
		}

		// The two views switch at once, before the background call finishes, to show the state
		// being requested.
		if (!followNow) {
			if (followingImage != null) {
				followingImage.setVisibility(View.GONE);
			}

			if (followingText != null) {
				followingText.setVisibility(View.VISIBLE);
			}
		} else {
			if (followingText != null) {
				followingText.setVisibility(View.GONE);
			}

			if (followingImage != null) {
				followingImage.setVisibility(View.VISIBLE);
			}
		}
	}
}
