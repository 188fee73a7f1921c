/*
 * Renders a story card with an optional lead image across the full width. inflate picks a layout
 * with or without a media area: for a MyNews360Story by whether its slideshow links are empty, and
 * for other stories by hasMedia. fill loads the first slideshow link, or the first media item's
 * MEDIUM_96 bitmap path, into the image view. It then sets headline and summary, decides the
 * breaking-news mark from isBreaking, the read list and any source link, and puts the author name
 * before the date. getView inflates lazily, and update refills an inflated card.
 */
package com.quavazo.mynews360.logic.categoryBlocks.items;

import android.content.Context;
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
import com.quavazo.mynews360.logic.Dimensions;
import com.quavazo.mynews360.logic.ImageSize;
import com.quavazo.mynews360.logic.SmartImageView;
import com.quavazo.mynews360.logic.SmartImageViewDl;
import com.quavazo.mynews360.logic.StoryReadInfo;
import com.quavazo.mynews360.logic.categoryBlocks.BlockData;
import com.quavazo.mynews360.logic.categoryBlocks.StoryItem;

public class StoryOnImage extends StoryItem {

	/**
	 * create sets this only to a non-null story, which storiesConsumed then counts as one.
	 */
	protected Story _story;
	protected boolean isBreaking;
	
	protected StoryOnImage(Dimensions layoutDims) {
		super(layoutDims);
	}

    @Override
    public int storiesConsumed() {
        return _story == null ? 0 : 1;
    }

    public static StoryOnImage create(Context context, Story story, boolean isBreaking) {
        if (story == null)
            return null;

        // Full width and content height, unlike the fixed square cells used for text-only cards.
        StoryOnImage retVal = new StoryOnImage(new Dimensions(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        retVal._context = context;
        retVal._story = story;
        retVal.isBreaking = isBreaking;
        return retVal;
    }

	@Override
	public void inflate() {
		LayoutInflater inflater = LayoutInflater.from(_context);
		ViewGroup view = null;

		if (_story instanceof MyNews360Story) {
			MyNews360Story mn360Story = (MyNews360Story)_story;

			// The slideshow list is used directly, so getImageLinksSlideshow must return a list
			// rather than null.
			if (!mn360Story.getImageLinksSlideshow().isEmpty()) {
				view = (ViewGroup)inflater.inflate(R.layout.category_block_story_on_image, null);
			}
			else {
				view = (ViewGroup)inflater.inflate(R.layout.category_block_story_on_image_no_media, null);
			}
		}
		else {
			if (_story.hasMedia())
				view = (ViewGroup)inflater.inflate(R.layout.category_block_story_on_image, null);
			else
				view = (ViewGroup)inflater.inflate(R.layout.category_block_story_on_image_no_media, null);
		}

		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();

		if (layoutParams == null) {
			layoutParams = new LinearLayout.LayoutParams(_layoutDims.getWidth(), _layoutDims.getHeight());
			view.setLayoutParams(layoutParams);
		}
		else {
			layoutParams.width  = _layoutDims.getWidth();
			layoutParams.height = _layoutDims.getHeight();
		}

		if (_useLayoutWeight)
			layoutParams.weight = _layoutWeight;

		fill(view);

		_inflated = view;
		super.addOnClickToInflated(BlockData.story(_story));
	}

	private void fill(ViewGroup viewGroup) {
		SmartImageViewDl image = (SmartImageViewDl)viewGroup.findViewById(R.id.image);

		// findViewById returns null when the inflated layout has no image view, and in that case
		// the whole image step is skipped.
		if (image != null) {
			boolean hasImage = false;

			if (_story instanceof MyNews360Story) {
				MyNews360Story myNewsStory = (MyNews360Story) _story;

				if (!myNewsStory.getImageLinksSlideshow().isEmpty()) {
					hasImage = true;
					image.useTopCrop(true);
					image.setVisibility(View.VISIBLE);
					image.setMaxHeight(_layoutDims.getWidth()); // HACK: change max height to width.
					// Only the first slideshow link is shown.
					image.setUrl(myNewsStory.getImageLinksSlideshow().get(0), true);
				}

				// A MyNews360Story with an empty slideshow hides the image even if it has media,
				// because the media branch below is never reached for it.
				if (hasImage == false)
					image.setVisibility(View.GONE);
			}
			else if (_story.getMedia() != null && _story.getMedia().size() > 0) {
				// Other stories show their first media item at the MEDIUM_96 size.
				Media m = _story.getMedia().get(0);
				ImageSize bigBitmap = ImageSize.MEDIUM_96;
				hasImage = true;
				image.useTopCrop(true);
				image.setVisibility(View.VISIBLE);
				image.setMaxHeight(_layoutDims.getWidth()); // HACK: change max height to width.
				image.setUrl(m.getBitmapPath(bigBitmap), true);
			}
			else {
				image.setVisibility(View.GONE);
			}
		}

		TextView headline = (TextView) viewGroup.findViewById(R.id.storyTitle);
		TextView date     = (TextView) viewGroup.findViewById(R.id.storyDate);
		TextView summary  = (TextView) viewGroup.findViewById(R.id.storySummary);
		View breakingNewsMark = viewGroup.findViewById(R.id.breakingNewsMark);
		SmartImageView cornerMark = (SmartImageView) viewGroup.findViewById(R.id.cornerMark);

		headline.setText(_story.getTitle());
		summary.setText(_story.getSummary());

		if (_story instanceof MyNews360Story) {
			MyNews360Story mn360Story = (MyNews360Story)_story;
			boolean read = false;

			for (StoryReadInfo si : MyNewsApp.getListOfReadStories()) {
				if (si.getStoryId() == mn360Story.getIdNum()) {
					read = true;
					break;
				}
			}

			breakingNewsMark.setVisibility(isBreaking && read == false ? View.VISIBLE : View.GONE);
		}
		else
			breakingNewsMark.setVisibility(View.GONE);

		// This runs after the read check, so a source link forces the mark visible with the
		// half-globe image even for read or non-breaking stories.
		if(_story.hasSourceLink()) {
			cornerMark.setImageResource(R.drawable.half_globe_green);
			breakingNewsMark.setVisibility(View.VISIBLE);
		}

		// Stays empty unless a MyNews360Story has author info with a name; for example, the name
		// "A" gives "A - " followed by the post date.
		String authorString = "";

		if (_story instanceof MyNews360Story) {
			MyNews360Story myNewsStory = (MyNews360Story)_story;

			if (myNewsStory.getAuthorInfo() != null && myNewsStory.getAuthorInfo().getName() != null) {
				authorString = myNewsStory.getAuthorInfo().getName() + " - ";
			}
		}

		date.setText(authorString + _story.getPostDate("MMM d, yyy h:mm a"));
	}

	@Override
	public ViewGroup getView() {
		if (_inflated == null)
			inflate();

		return _inflated;
	}

	@Override
	public void update() {
		// There is nothing to refresh before the first inflate; refilling calls setUrl again and
		// checks the read list again.
		if (_inflated == null)
			return;

		fill(_inflated);
	}

	@Override
	public void setOnClickListener(OnClickListener onClickListener) {
		// Reattaches the click handler with the story so that a listener set after inflation
		// reaches the view.
		super.setOnClickListener(onClickListener);
		super.addOnClickToInflated(BlockData.story(_story));
	}

}
