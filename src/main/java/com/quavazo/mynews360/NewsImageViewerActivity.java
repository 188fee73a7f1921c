/*
 * Shows a swipeable, pinch-zoomable gallery of a story's or album's images, with a caption, credit
 * and "n/total" counter for the current image. Once the first layout has run, it measures the
 * space left for an image, then loads the media off the main thread. The media comes from the
 * album download, the app's all-images list or the matching story's media, in that order. When a
 * gallery interstitial is set, null placeholders for ad pages are inserted into the shared
 * _mediaList. The inner adapter then builds one fragment per entry and updates the caption and
 * counter whenever the page changes.
 */
package com.quavazo.mynews360;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.quavazo.mynews360.api.Media;
import com.quavazo.mynews360.api.MyNews360Media;
import com.quavazo.mynews360.api.Story;
import com.quavazo.mynews360.logic.Ad;
import com.quavazo.mynews360.logic.AdSettings;
import com.quavazo.mynews360.logic.Device;
import com.quavazo.mynews360.logic.Dimensions;
import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.PinchableImage;
import com.quavazo.mynews360.logic.PinchableViewPager;
import com.quavazo.mynews360.logic.Tracking;
import com.quavazo.mynews360.logic.Utils;
import com.quavazo.mynews360.logic.iImageSliderOnClick;
import com.quavazo.mynews360.mtsapi.MtsMedia;

import java.util.ArrayList;
import java.util.List;

public class NewsImageViewerActivity extends MyNewsActivity {

	/**
	 * Starts as the intent's index into the source list; once ad placeholders are inserted it is
	 * remapped to the same image's new position.
	 */
	private int _currentMediaIndex = 0;
	private PinchableViewPager mImageWrapper = null;
	private boolean mDetailsVisible = false;
	private iImageSliderOnClick mOnClick = null;
	private TextView _counter;
	private LinearLayout _detailsWrapper = null;
	/**
	 * Read directly by the adapter and its page listener; after ad insertion, null entries mark ad
	 * pages.
	 */
	private List<? extends Media> _mediaList = null;
	/**
	 * Space for each image: the pager's width, and its height less the details panel and, when
	 * present, the main banner.
	 */
	private Dimensions _pinchableDimensions = null;
	private boolean _forMts = false;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_image_viewer_activity);

		final View content = findViewById(android.R.id.content);
		final Intent intent = getIntent();
		final String currentStoryId = intent.getStringExtra("com.quavazo.mynews360.StoryId");
		_currentMediaIndex = intent.getIntExtra("com.quavazo.mynews360.MediaIdx", 0);
		final String currentAlbumId = intent.getStringExtra("com.quavazo.mynews360.Album");
		_forMts = intent.getBooleanExtra("com.quavazo.mynews360.ForMts", false);

		final TextView error = (TextView)findViewById(net.miningjournal.allaccess.R.id.storyError);
		final NewsImageViewerActivity context = this;

		// Deferred to the first global layout so measured sizes are non-zero; the listener removes
		// itself, so everything below runs once.
		content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				Utils.removeGlobalListener(content, this);
				_counter = (TextView)findViewById(net.miningjournal.allaccess.R.id.txtCount);
				final LinearLayout infoWrapper = (LinearLayout)findViewById(R.id.llInfoWrapper);
				_detailsWrapper = (LinearLayout)findViewById(R.id.llDetailsWrapper);
				final LinearLayout llDetails = (LinearLayout)findViewById(R.id.llDetails);
				final TextView tvCaptionOneLine = (TextView)findViewById(R.id.tvCaptionOneLine);
				final TextView tvCaption = (TextView)findViewById(R.id.tvCaption);
				final TextView tvByLine = (TextView)findViewById(net.miningjournal.allaccess.R.id.tvByLine);
				final ImageView ivArrow = (ImageView)findViewById(R.id.ivArrow);

				mImageWrapper = (PinchableViewPager)findViewById(R.id.vpImageSliderWrapper);

				// Example: pager 1000px tall, details 200px, banner 50 reported as 100px by
				// Device.getDIPInt gives 1000 - 200 - 100 = 700.
				int pinchableWrapperHeight = mImageWrapper.getMeasuredHeight() - _detailsWrapper.getHeight();

				Ad mainBanner = AdSettings.getMainBanner(null);

				if (mainBanner != null) {
					pinchableWrapperHeight -= Device.getDIPInt(mainBanner.getSize().getHeight());
				}

				_pinchableDimensions = new Dimensions(mImageWrapper.getMeasuredWidth(), pinchableWrapperHeight);

				infoWrapper.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						// Opening turns the arrow 0→180 and closing turns it 180→360. setFillAfter
						// keeps the end angle, so a closed arrow rests at 360, which looks the
						// same as its start.
						mDetailsVisible = !mDetailsVisible;

						RotateAnimation rotateAnimation;

						if (mDetailsVisible) {
							rotateAnimation = new RotateAnimation(
									0.0f,
									180.0f,
									Animation.RELATIVE_TO_SELF, 0.5f,
									Animation.RELATIVE_TO_SELF, 0.5f
							);
						} else {
							rotateAnimation = new RotateAnimation(
									180.0f,
									360.0f,
									Animation.RELATIVE_TO_SELF, 0.5f,
									Animation.RELATIVE_TO_SELF, 0.5f
							);
						}

						rotateAnimation.setDuration(250);
						rotateAnimation.setFillAfter(true);
						ivArrow.startAnimation(rotateAnimation);
						llDetails.setVisibility(mDetailsVisible ? View.VISIBLE : View.GONE);
						tvCaptionOneLine.setVisibility(mDetailsVisible ? View.GONE : View.VISIBLE);
					}
				});

				new AsyncTask<Void, Void, ArrayList<? extends Media>>() {

					@Override
					protected ArrayList<? extends Media> doInBackground(Void... params) {
						// A blank album id skips the download and yields null; otherwise _forMts
						// picks the MTS source or the MyNews360 source.
						return Utils.isNullEmptyOrWhiteSpace(currentAlbumId) ? null : _forMts ? MtsMedia.Companion.downloadAlbumContents(currentAlbumId) : MyNews360Media.Companion.downloadAlbumContents(currentAlbumId);
					}

					@Override
					protected void onPostExecute(ArrayList<? extends Media> albumList) {
						final ArrayList photoNumbers = new ArrayList();

						if (albumList != null) {
							_mediaList = albumList;
						} else {
							if (currentStoryId == null) {
								_mediaList = MyNewsApp.getAllImagesList();
							}

							if (_mediaList == null && currentStoryId != null) {
								for (int i = 0; i < MyNewsApp.getCurrentStoryReaderList().size(); i++) {
									if (MyNewsApp.getCurrentStoryReaderList().get(i) != null && currentStoryId.equals(
											((Story) MyNewsApp.getCurrentStoryReaderList().get(i)).getId())) {
										_mediaList = ((Story) MyNewsApp.getCurrentStoryReaderList().get(i)).getMedia();
										break;
									}
								}
							}

							if (_mediaList == null) {
								error.setVisibility(View.VISIBLE);
								return;
							}
						}

						// Captured before ad insertion so the image's id can be found again
						// afterwards. totalMedia counts only real images and is the counter's
						// denominator.
						Media firstMedia = _mediaList.size() > 0 ? _mediaList.get(_currentMediaIndex) : null;
						int totalMedia = _mediaList.size();

						if (_mediaList.size() > 0) {

							// Build _mediaList with null Objects as placeholders for ads

							if (AdSettings.getGalleryInterstitial(null) != null && AdSettings.getPhotosPerAdInPhotos() > 2) {
								int _photoNumber = 1;
								ArrayList<Media> newMediaList = new ArrayList<Media>();

								for (int i = 0; i < _mediaList.size(); i++) {

									if (i != 0 && i % AdSettings.getPhotosPerAdInPhotos() == 0) {
										photoNumbers.add(null);
										newMediaList.add(null);
									}

									photoNumbers.add(_photoNumber);
									newMediaList.add(_mediaList.get(i));
									_photoNumber++;
								}

								_mediaList = newMediaList;
							}

							// Relocates the starting image by id in the padded list; if ids
							// repeat, the last match wins.
							for (int i = 0; i < _mediaList.size(); i++) {
								if (_mediaList.get(i) != null && firstMedia != null && _mediaList.get(i).getId().equals(firstMedia.getId())) {
									_currentMediaIndex = i;
								}
							}
							tvCaptionOneLine.setText(_mediaList.get(_currentMediaIndex).getTitle());
							tvCaption.setText(_mediaList.get(_currentMediaIndex).getTitle());
							tvByLine.setText(_mediaList.get(_currentMediaIndex).getCredit());

							// With ads, photoNumbers maps the padded index back to the photo
							// number (index 4 → "5/7"); without ads photoNumbers is empty and
							// index + 1 is used.
							String txtCount = String.valueOf(photoNumbers.size() > 0 ? (int) photoNumbers.get(_currentMediaIndex) : _currentMediaIndex + 1) + "/" + String.valueOf(totalMedia);
							_counter.setText(txtCount);

							// The whole details panel is hidden only when both title and credit
							// are blank.
							if (Utils.isNullEmptyOrWhiteSpace(_mediaList.get(_currentMediaIndex).getTitle())
									&& Utils.isNullEmptyOrWhiteSpace(_mediaList.get(_currentMediaIndex).getCredit())) {
								_detailsWrapper.setVisibility(View.GONE);
							} else {
								_detailsWrapper.setVisibility(View.VISIBLE);
							}
							mImageWrapper.setId(ViewCompat.generateViewId());

							// Receives totalMedia rather than the padded size, so the counter
							// never includes ad pages.
							ImageSliderAdapter adapter = new ImageSliderAdapter(context, getSupportFragmentManager(), totalMedia, photoNumbers);
							mImageWrapper.setVisibility(View.VISIBLE);
							mImageWrapper.setAdapter(adapter);
							mImageWrapper.setCurrentItem(_currentMediaIndex);
							mImageWrapper.addOnPageChangeListener(adapter);

							getResources();
							return;
						} else {
							error.setVisibility(View.VISIBLE);
						}
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});
	}

	@Override
	public GTracker getTrackingName() {
		return _forMts ? GTracker.for360(Tracking.Name360.STORY_IMAGE) : GTracker.forMyNews(Tracking.NameMyNews.STORY_IMAGE);
	}

	/**
	 * Adapter for the pager and listener for its page changes, both reading the activity's
	 * _mediaList, _counter and _detailsWrapper.
	 */
	private class ImageSliderAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {


		private NewsImageViewerActivity mContext;
		private int mLastPosition = -1;
		private int mTotalImages = 0;
		private ArrayList _photonumbers;
		private int adCount = 0;

		public ImageSliderAdapter(NewsImageViewerActivity context, FragmentManager fm, int totalImages, ArrayList photoNumbers) {
			super(fm);
			mTotalImages = totalImages;
			mContext = context;
			_photonumbers = photoNumbers;
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int pos) {

			TextView caption = (TextView)findViewById(R.id.tvCaptionOneLine);
			TextView fcaption = (TextView)findViewById(R.id.tvCaption);
			TextView byline = (TextView)findViewById(net.miningjournal.allaccess.R.id.tvByLine);
			LinearLayout infoLayout = (LinearLayout)findViewById(R.id.llInfoWrapper);

			// A null entry is an ad placeholder, so the info bar is hidden instead of showing a
			// caption.
			if (_mediaList != null && _mediaList.size() > pos) {
				Media item = _mediaList.get(pos);

				if (item != null) {
					caption.setText(item.getTitle());
					fcaption.setText(item.getTitle());
					byline.setText(item.getCredit());
					// Same counter rule as the first display: use the stored photo number if ads
					// were inserted, else position + 1.
					String txtCount = String.valueOf(_photonumbers.size() > 0 ? (int) _photonumbers.get(pos) : pos + 1) + "/" + String.valueOf(mTotalImages);
					_counter.setText(txtCount);
					infoLayout.setVisibility(View.VISIBLE);

					if (Utils.isNullEmptyOrWhiteSpace(_mediaList.get(pos).getTitle())
							&& Utils.isNullEmptyOrWhiteSpace(_mediaList.get(pos).getCredit())) {
						_detailsWrapper.setVisibility(View.GONE);
					} else {
						_detailsWrapper.setVisibility(View.VISIBLE);
					}

				} else {
					infoLayout.setVisibility(View.GONE);
				}
			}
		}

		@Override
		public Fragment getItem(final int position) {
			// Calls disable on the pager each time a page fragment is created.
			mImageWrapper.disable();

			// Every fragment receives the whole list plus its position, and the same pinchable
			// size computed at layout.
			ImageSliderFragment mImageSlider = ImageSliderFragment.newInstance(
					_mediaList,
					position,
					_pinchableDimensions.getWidth(),
					_pinchableDimensions.getHeight()
			);

			// Counts ad placeholders too, so an edge swipe can move onto an ad page.
			final int total = _mediaList != null ? _mediaList.size() : 0;

			// When a zoomed image is scrolled past its edge, the pager moves one page. Moves past
			// the first or last page are ignored, and nothing happens if the pager is gone.
			mImageSlider.setOnImageScrollEnd(new PinchableImage.iImageScrollEnd() {
				@Override
				public void swipeFromLeft() {
					if (mImageWrapper == null) {
						return;
					} else if (position + 1 < total) {
						mImageWrapper.setCurrentItem(position + 1);
					}
				}

				@Override
				public void swipeFromRight() {
					if (mImageWrapper == null) {
						return;
					} else if ((position - 1) >= 0 && total > 0) {
						mImageWrapper.setCurrentItem(position - 1);
					}
				}
			});

			return mImageSlider;
		}

		@Override
		public int getCount() {
			// Includes ad placeholders, so each ad slot becomes its own page.
			return _mediaList == null ? 0 : _mediaList.size();
		}

		@Override
		public Parcelable saveState() {
			// Adds a Crashlytics breadcrumb whenever the pager's fragment state is saved.
			FirebaseCrashlytics.getInstance().log("NewsImageViewerActivity: ImageSliderAdapter SaveState");
			return super.saveState();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
		}

	}

	private class OrderedMedia {
		public OrderedMedia(Media _media, int pos) {
		}
	}
}
