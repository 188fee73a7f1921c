/*
 * Renders one story as a 500 by 250 dip block with an image, title, summary, author line, post
 * date and two marker views. The static create method rejects stories that have no image, then
 * stores the context, story and breaking flag on a new instance. getView inflates on first use;
 * inflate sizes the root and hands it to fill, and update re-runs fill on the same view. The
 * inflated root is kept in _inflated, which getView, update and the click binding all rely on.
 */
package com.quavazo.mynews360.logic.categoryBlocks.items;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavazo.mynews360.MyNewsApp;
import com.quavazo.mynews360.R;
import com.quavazo.mynews360.api.Media;
import com.quavazo.mynews360.api.MyNews360Story;
import com.quavazo.mynews360.api.Story;
import com.quavazo.mynews360.logic.BitmapCache;
import com.quavazo.mynews360.logic.Device;
import com.quavazo.mynews360.logic.Dimensions;
import com.quavazo.mynews360.logic.DownloadOptions;
import com.quavazo.mynews360.logic.ImageSize;
import com.quavazo.mynews360.logic.SmartImageView;
import com.quavazo.mynews360.logic.SmartImageViewDl;
import com.quavazo.mynews360.logic.StoryReadInfo;
import com.quavazo.mynews360.logic.categoryBlocks.BlockData;
import com.quavazo.mynews360.logic.categoryBlocks.StoryItem;

import java.lang.ref.SoftReference;

public class StoryRightImage extends StoryItem {
	protected Story _story;
	protected boolean isBreaking;

	protected StoryRightImage(Dimensions dims) {
		super(dims);
	}


	@Override
	public int storiesConsumed() {
		// create never builds a block without a story, so any created block reports 1.
		return (_story == null) ? 0 : 1;
	}
	
	
	/**
	 * Returns null instead of a block when there is nothing to show: no story, a MyNews360Story
	 * with an empty image id list, or another story whose media list is null or empty. Callers
	 * must check for null.
	 */
	public static StoryRightImage create(Context context, Story story, boolean isBreaking) {
		if (story == null) {
			return null;
		} else if (story instanceof MyNews360Story) {
			MyNews360Story mstory = (MyNews360Story)story;
			if (mstory.getImageIds().isEmpty()) {
				return null;
			}
		} else if (story.getMedia() == null || story.getMedia().size() == 0) {
			return null;
		}
		
		StoryRightImage block = new StoryRightImage( new Dimensions(Device.getDIPInt(500), Device.getDIPInt(250)));
		block._context = context;
		block._story = story;
		block.isBreaking = isBreaking;
		return block;
	}
	
	@Override
	public void inflate() {
		ViewGroup root = (ViewGroup) LayoutInflater.from(_context).inflate(R.layout.category_block_story_right_of_image, null);
		

		// Inflating with a null parent can leave the root without layout params, so new
		// LinearLayout params are built from _layoutDims; otherwise the existing ones are resized
		// in place.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) root.getLayoutParams();
		if (lp == null) {
			lp = new LinearLayout.LayoutParams(_layoutDims.getWidth(), _layoutDims.getHeight());
			root.setLayoutParams(lp);
		} else {
			lp.width = _layoutDims.getWidth();
			lp.height = _layoutDims.getHeight();
		}
		if (_useLayoutWeight) lp.weight = _layoutWeight;
		
		//work with inflated layout
		fill(root);
		
		// _inflated is set only after fill returns, and the click binding is added once it holds
		// the new root.
		_inflated = root;
		
		super.addOnClickToInflated( BlockData.story(_story) );
	}
	
	private void fill(ViewGroup root) {
		//Populate fields...
		// 1. Image
		if (_story instanceof MyNews360Story) {
			String imageUrlLink = ((MyNews360Story)_story).getImageLinks().get(0);
			final ImageSize size = ImageSize.MEDIUM_96;
			
			SmartImageViewDl imgView = (SmartImageViewDl) root.findViewById(R.id.image);
			// A MyNews360Story's image is set from the first slideshow link, loaded by URL.
			imgView.setUrl(((MyNews360Story)_story).getImageLinksSlideshow().get(0), true);
		} else {
			// Other stories load their first media item at MEDIUM_96 through two callbacks: a
			// cache check and a network download.
			final Media media = _story.getMedia().get(0);
			final ImageSize size = ImageSize.MEDIUM_96;
			
			SmartImageViewDl imgView = (SmartImageViewDl) root.findViewById(R.id.image);
			imgView.setInterfaces(new SmartImageViewDl.iCheckCache() {
				@Override
				public Bitmap checkCache() {
					// Memory cache first, keyed by media id and size; the soft reference may be
					// absent or cleared, and then the disc is tried. If both miss, null is
					// returned.
					SoftReference<Bitmap> ref = BitmapCache.getBitmap(String.valueOf(media.getId()), size);
					Bitmap loadedImage = ref == null ? null : ref.get();
					if (loadedImage == null) { //Try disc...
						loadedImage = media.downloadAsBitmap(size.toInt(), DownloadOptions.discOnly());
					}
					return loadedImage;
				}
			}, new SmartImageViewDl.iDownload() {
				@Override
				public Bitmap download() {
					return media.downloadAsBitmap(size.toInt(), null); //pull from net
				}
			}, true);
		}
		
		// 2. Title
		TextView titleText = (TextView) root.findViewById(R.id.storyTitle);
		TextView authorText = (TextView) root.findViewById(R.id.storyBy);
		TextView dateText = (TextView) root.findViewById(R.id.storyDate);
		TextView txt = (TextView) root.findViewById(R.id.storySummary);
		View breakingMark = root.findViewById(R.id.breakingNewsMark);
		SmartImageView cornerMark =(SmartImageView) root.findViewById(R.id.cornerMark);
		
		titleText.setText(_story.getTitle());
		// 3. Summary
		
		int maxLines = 8;
		
		txt.setMaxLines(maxLines);
		txt.setText(_story.getSummary());
		
		if (_story instanceof MyNews360Story) {
			MyNews360Story ns = (MyNews360Story) _story;
			//Determine if story is new or read
			boolean read = false;
			for (StoryReadInfo info: MyNewsApp.getListOfReadStories()) {
				if (info.getStoryId() == ns.getIdNum()) {
					read = true;
					break;
				}				
			}
			// Visible only for a breaking story whose numeric id is not found in the app-wide read
			// list; other story types hide it at this step.
			breakingMark.setVisibility((this.isBreaking && !read) ? View.VISIBLE : View.GONE);
		} else {
			breakingMark.setVisibility( View.GONE );
		}
		
		
		// Runs after the read check, so a source link forces the breaking mark visible and sets
		// the green corner icon, even for a read or non-breaking story.
		if (_story.hasSourceLink() ) {
			cornerMark.setImageResource(R.drawable.half_globe_green);
			breakingMark.setVisibility(View.VISIBLE);
		}
		
		//4. Author
		if ((_story instanceof MyNews360Story) && ((MyNews360Story)_story).getAuthorInfo() != null && ((MyNews360Story)_story).getAuthorInfo().getName() != null ) {
			MyNews360Story nesStory = (MyNews360Story)_story;
			authorText.setText(nesStory.getAuthorInfo().getName());
			authorText.setVisibility(View.VISIBLE);
		} else {
			// The author line stays only when a MyNews360Story has author info with a non-null
			// name.
			authorText.setVisibility(View.GONE);
		}
		
		//5. Date
		dateText.setText(_story.getPostDate("MMM d, yyy h:mm a"));
	}

	@Override
	public ViewGroup getView() {
		if (_inflated == null) inflate();
		return _inflated;
	}

	
	@Override
	public void update() {
		// Before inflation there is nothing to refresh. Afterward, fill rewrites every field on
		// the existing view, so the breaking mark can disappear once the story is in the read
		// list.
		if (_inflated == null) return;
		fill(_inflated);
	}
	
	@Override
	public void setOnClickListener(StoryItem.OnClickListener listener) {
		// Repeats the click binding after the listener is stored, so it also runs when the view
		// already exists.
		super.setOnClickListener(listener);
		super.addOnClickToInflated( BlockData.story(_story) );
	}
}
