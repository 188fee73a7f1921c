/*
 * Renders one story as a slim block that spans the parent's width at a fixed 100 dip height. It
 * shows an optional small cropped image, title, summary, date and two marker views. create accepts
 * any non-null story; inflate sizes and fills the view once and keeps it in _inflated, and update
 * re-runs fill on it.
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

public class StorySquarePhotoSlim extends StoryItem {
	protected Story _story;
	protected boolean isBreaking;

	protected StorySquarePhotoSlim(Dimensions dims) {
		super(dims);
	}


	@Override
	public int storiesConsumed() {
		// Returns 1 for any created block, since create rejects a null story.
		return (_story == null) ? 0 : 1;
	}
	
	
	public static StorySquarePhotoSlim create(Context context, Story story, boolean isBreaking) {
		if (story == null) {
			return null;
		} 
		
		// A width of -1 equals LinearLayout.LayoutParams.MATCH_PARENT once inflate copies it into
		// the params, so the block fills the parent's width; only the height is fixed.
		StorySquarePhotoSlim block = new StorySquarePhotoSlim( new Dimensions(-1, Device.getDIPInt(100)));
		block._context = context;
		block._story = story;
		block.isBreaking = isBreaking;
		return block;
	}
	
	@Override
	public void inflate() {
		ViewGroup root = (ViewGroup) LayoutInflater.from(_context).inflate(R.layout.category_block_story_square_photo_slim, null);
		

		// Params are created when the inflated root has none, otherwise overwritten with
		// _layoutDims; weight is set only when enabled.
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
		
		// _inflated is assigned after fill, and the click binding is added after that.
		_inflated = root;
		
		super.addOnClickToInflated( BlockData.story(_story) );
	}
	
	private void fill(ViewGroup root) {
		//Populate fields...
		// 1. Image
		SmartImageViewDl imgView = (SmartImageViewDl) root.findViewById(R.id.image);
		
		// Missing or empty media only hides the image view; unlike the portrait block, scroll
		// state changes are left enabled.
		if (_story.getMedia() == null || _story.getMedia().size() == 0) {
			imgView.setVisibility(View.GONE);
		} else {
			final Media media = _story.getMedia().get(0);
			final ImageSize size = ImageSize.SMALL_48;
			imgView.setInterfaces(new SmartImageViewDl.iCheckCache() {
				@Override
				public Bitmap checkCache() {
					// Tries the memory cache by media id and SMALL_48 first, falling back to disc
					// only when the soft reference is absent or cleared.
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
					// Network path, called with no download options.
					return media.downloadAsBitmap(size.toInt(), null); //pull from net
				}
			}, false);
			// Crop mode is turned on only when an image is set.
			imgView.useMtsCrop(true);
		}
		
		// 2. Title
		TextView titleText = (TextView) root.findViewById(R.id.storyTitle);
		TextView dateText = (TextView) root.findViewById(R.id.storyDate);
		TextView txt = (TextView) root.findViewById(R.id.storySummary);
		View breakingMark = root.findViewById(R.id.breakingNewsMark);
		SmartImageView cornerMark =(SmartImageView) root.findViewById(R.id.cornerMark);
		
		titleText.setText(_story.getTitle());
		// 3. Summary
		txt.setText(_story.getSummary());
		
		if (_story instanceof MyNews360Story) {
			MyNews360Story ns = (MyNews360Story) _story;
			//Determine if story is new or read
			boolean read = false;
			// A numeric id match against the app-wide read list decides whether the story was
			// read.
			for (StoryReadInfo info: MyNewsApp.getListOfReadStories()) {
				if (info.getStoryId() == ns.getIdNum()) {
					read = true;
					break;
				}				
			}
			// Visible only for an unread breaking MyNews360Story.
			breakingMark.setVisibility((this.isBreaking && !read) ? View.VISIBLE : View.GONE);
		} else {
			breakingMark.setVisibility( View.GONE );
		}
		
		
		// Runs after the read check, so a source link shows the breaking mark and the green corner
		// icon whatever the read state.
		if (_story.hasSourceLink() ) {
			cornerMark.setImageResource(R.drawable.half_globe_green);
			breakingMark.setVisibility(View.VISIBLE);
		}
		
		
		
		dateText.setText(_story.getPostDate("MMM d, yyy h:mm a"));
	}

	@Override
	public ViewGroup getView() {
		if (_inflated == null) inflate();
		return _inflated;
	}

	
	@Override
	public void update() {
		// Nothing to refresh before inflation; afterward, fill rewrites the existing view in
		// place.
		if (_inflated == null) return;
		fill(_inflated);
	}
	
	@Override
	public void setOnClickListener(StoryItem.OnClickListener listener) {
		// Repeats the click binding once the listener is stored.
		super.setOnClickListener(listener);
		super.addOnClickToInflated( BlockData.story(_story) );
	}
}
