/*
 * Searches story titles and bodies held in memory. On start, unless an earlier pull finished, it
 * clears and refills _stories. In legacy mode this is done at once from every subscribed
 * publication's pages; otherwise a cache pull streams batches, which are deduplicated by id and
 * sorted. The SearchView listener is attached once stories arrive: typed text waits one second on
 * a Timer, while a submitted query runs at once. search fills _results while holding locks on
 * _results and then _stories. showResults rebuilds the list on the UI thread under a count header,
 * and tapping a row opens the story reader over the results.
 */
package com.quavazo.mynews360;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;

import com.quavazo.mynews360.api.MyNews360Story;
import com.quavazo.mynews360.api.Page;
import com.quavazo.mynews360.api.Publication;
import com.quavazo.mynews360.api.Section;
import com.quavazo.mynews360.api.Story;
import com.quavazo.mynews360.api.Subscription;
import com.quavazo.mynews360.logic.ActivityLauncher;
import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.PopUps.OkayPopUpDialog;
import com.quavazo.mynews360.logic.Tracking;
import com.quavazo.mynews360.logic.User;
import com.quavazo.mynews360.logic.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

public class SearchActivity extends MyNewsActivity {

	//region ~~/**** FIELDS ****/
	private List<Story> _results = new ArrayList<Story>();
	/**
	 * The code guards this corpus by synchronizing on the list object itself.
	 */
	private List<Story> _stories = new ArrayList<Story>();
	private ViewGroup _searchList;
	private TextView _noResults;
	private CharSequence _lastNeedle;
	/**
	 * This is the pending one-second search for typed text, replaced on each keystroke.
	 */
	private Timer _onKeyTimer;
	private AsyncTask _cachePullTask;
	/**
	 * Once set, onStart skips reloading, so later starts reuse the stories already collected.
	 */
	private boolean _cachePullComplete;
	private String _loadingText = "Loading... Please wait.";
	/**
	 * This text is appended to a count, e.g. 120 gives "120 stories will be searched."
	 */
	private String _searchText = " stories will be searched.";
	private SearchView _searchView;
	private OkayPopUpDialog _loadingDialog;
	//endregion

	//region ~~/**** LIFE-CYCLE ****/
	@Override
	public void onStop() {
		if (_cachePullTask != null) {
			// A pull cancelled here never calls done, so _cachePullComplete stays false and the
			// next onStart clears the partial list and pulls again.
			_cachePullTask.cancel(true);
			_cachePullTask = null;
		}

		super.onStop();
	}

	@Override
	public void onStart() {
		if (!_cachePullComplete) {
			// The list is cleared under the same lock that progressUpdate holds while appending.
			synchronized (_stories) {
				_stories.clear();
			}
			pullCache();
		}

		super.onStart();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.search_activity);
		_searchList = (ViewGroup) findViewById(R.id.searchList);
		_noResults = (TextView) findViewById(R.id.noResults);
		_searchView = (SearchView) findViewById(R.id.searchView);
	}
	//endregion

	//region ~~/**** SEARCH ****/
	private void pullLegacyCache() {
		_noResults.setText(_loadingText);

		// pull all stories for all subscriptions
		for (Subscription cloudSub : User.getSubscriptions()) {
			// Publications without sections are skipped, as are null sections or sections without
			// pages.
			Publication pub = MyNewsApp.getPublisher(true).getPublicationById(cloudSub.getPublicationId());
			if (pub == null || pub.getSections().size() == 0) {
				continue;
			}

			// cycle through all of the sections of the publication and add the stories of all their pages
			for (Section sec : pub.getSections()) {
				if (sec == null || sec.getPages().isEmpty()) {
					continue;
				}

				for (Page pg : sec.getPages()) {
					if (!pg.hasStories()) {
						continue;
					}

					// Legacy stories are appended as they come, with no deduplication or sorting.
					_stories.addAll(pg.getStories());
				}
			}
		}

		_noResults.setText(_stories.size() + _searchText);
		_cachePullComplete = true;
		enableSearch();
	}

	/**
	 * Any query already typed is run first, then the listener is installed. Legacy pulls call this
	 * after loading, and cache pulls call it on the first batch that finds the list empty.
	 */
	private void enableSearch() {
		// do initial search if search query is set
		if (_searchView.getQuery() != null && _searchView.getQuery().length() > 0) {
			searchOnUi(_searchView.getQuery().toString());
		}

		_searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				if (_onKeyTimer != null) {
					_onKeyTimer.cancel();
				}

				if (query != null) {
					searchOnUi(query);
				}

				// Returning false leaves the SearchView to carry out its default handling of the
				// submit.
				return false;
			}

			@Override
			public boolean onQueryTextChange(final String newText) {
				if (_onKeyTimer != null) {
					_onKeyTimer.cancel();
				}

				// A new Timer is made on each change because a cancelled Timer cannot schedule
				// again. Since each change cancels the last one, only text left unchanged for one
				// second is searched, and that search runs on the timer's thread.
				_onKeyTimer = new Timer();
				_onKeyTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						if (newText != null) {
							searchOnUi(newText);
						}
					}
				}, 1 * DateUtils.SECOND_IN_MILLIS);

				return false;
			}
		});
	}

	private void pullCache() {
		// legacy mode cache pull.
		if (MyNewsApp.inLegacyMode()) {
			pullLegacyCache();
			return;
		}

		// show the loading indicator, closing one left open by a pull cancelled on stop
		if (_loadingDialog != null) _loadingDialog.hide();
		// The dialog is captured locally, so this pull's callbacks update and close their own
		// dialog even after _loadingDialog points to a newer one.
		final OkayPopUpDialog dialog = OkayPopUpDialog.create(this);
		_loadingDialog = dialog;
		dialog.build(_loadingText);
		dialog.show();
		_noResults.setText(_loadingText);

		// pull all stories from the cache
		_cachePullTask = MyNews360Story.Companion.getAllFromCache(new MyNews360Story.AllCacheCallback() {
			@Override
			public void progressUpdate(final List<? extends MyNews360Story> stories) {
				if (stories == null || stories.size() == 0) {
					return;
				}

				// This is checked before adding, so the listener is installed when the first batch
				// reaches an empty list.
				if (_stories.size() == 0) {
					enableSearch();
				}

				// add the stories to the list, dropping nulls and duplicates
				synchronized (_stories) {
					_stories.addAll(stories);
					List<String> existing = new ArrayList<>();
					// Walking backwards keeps indexes valid after remove and keeps the last
					// occurrence of each id. For example, ids [a, b, a] become [b, a].
					for (int i = _stories.size() - 1; i >= 0; i--) {
						if (_stories.get(i) == null || existing.contains(_stories.get(i).getId())) {
							_stories.remove(i);
						}
						else {
							existing.add(_stories.get(i).getId());
						}
					}

					// Collections.sort uses the stories' natural ordering.
					Collections.sort(_stories);
				}

				// update the number of stories found in the loading indicator
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dialog.updateText(_loadingText + " " + _stories.size() + " stories collected so far.");
						_noResults.setText(_stories.size() + _searchText);
					}
				});
			}

			@Override
			public void done(List<? extends MyNews360Story> stories) {
				_cachePullComplete = true;

				// if no stories pulled, then let the user know
				if (_stories == null || _stories.size() == 0) {
					// With nothing loaded, the dialog stays open showing this message instead of
					// being hidden.
					dialog.updateText("No stories have been loaded.");
					return;
				}

				// kick-off existing search
				if (_searchView.getQuery() != null && _searchView.getQuery().length() > 0) {
					// The last needle is cleared so the search below is not skipped as a repeat.
					_lastNeedle = "";
					searchOnUi(_searchView.getQuery().toString());
				}

				// now close the loading indicator
				dialog.hide();
			}
		});
	}

	/**
	 * search runs on the caller's thread, which for typed text is the timer thread. Only the view
	 * rebuild is posted to the UI thread.
	 */
	private void searchOnUi(String needle) {
		search(needle);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showResults();
			}
		});
	}

	private void search(String needle) {
		// A blank needle returns early and leaves the previous _results in place.
		if (Utils.isNullEmptyOrWhiteSpace(needle)) {
			return;
		}

		// no new search necessary (backspace holding)
		if (needle.equals(_lastNeedle)) {
			return;
		}

		// Quoting makes the text match literally: "a.b" matches only "a.b", not "axb".
		// CASE_INSENSITIVE then ignores letter case.
		needle = Pattern.quote(needle);
		_lastNeedle = needle;

		synchronized (_results) {
			_results.clear();
			synchronized (_stories) {
				for (Story story : _stories) {
					// A story matches if the text appears anywhere in its title; the HTML-stripped
					// body is checked only when the title misses.
					if (Pattern.compile(needle, Pattern.CASE_INSENSITIVE).matcher(story.getTitle()).find() ||
							Pattern.compile(needle, Pattern.CASE_INSENSITIVE).matcher(story.getBodyNoHtml()).find()) {
						_results.add(story);
					}
				}
			}
		}
	}

	/**
	 * The header is added even with no results, so a count such as "0 stories found out of 120
	 * searched" still shows.
	 */
	private void showResults() {
		// create search results list
		_searchList.removeAllViews();

		// add header first
		_searchList.addView(createResult(null));

		// now add the stories.
		if (_results == null || _results.isEmpty()) {
			return;
		}

		synchronized (_results) {
			for (final Story story : _results) {
				_searchList.addView(createResult(story));
			}
		}
	}

	private View createResult(final Story story) {
		View sar = getLayoutInflater().inflate(R.layout.search_result, null);
		TextView title = ((TextView) sar.findViewById(R.id.title));
		TextView summary = ((TextView) sar.findViewById(R.id.summary));

		// if story null, then create a header
		if (story == null) {
			// For example, 3 matches in a corpus of 120 reads "3 stories found out of 120
			// searched".
			title.setText(_results.size() + " stories found out of " + _stories.size() + " searched");
			summary.setText("");
			return sar;
		}

		// title and summary
		title.setText(story.getTitle());
		summary.setText(story.getSummary());

		sar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// create a filter bundle
				Bundle filter = new Bundle();
				filter.putString("com.quavazo.mynews360.StoryId", story.getId());
				GTracker.for360(Tracking.Name360.STORY_READER).addTo(filter);
				synchronized (_results) {
					// The list is handed over under the results lock, so a search on the timer
					// thread cannot be refilling it at that moment.
					MyNewsApp.setCurrentStoryReaderList(_results);
				}
				ActivityLauncher.launchWithBackstack(SearchActivity.this, StoryActivity.class, filter);
			}
		});

		return sar;
	}
	//endregion

	@Override
	public GTracker getTrackingName() {
		return GTracker.for360(Tracking.Name360.SEARCH);
	}
}
