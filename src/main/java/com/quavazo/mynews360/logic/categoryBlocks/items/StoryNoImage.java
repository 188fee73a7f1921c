/*
 * Renders a text-only story card in a fixed square cell: headline, summary capped at six lines,
 * post date and, for a MyNews360Story, the author name. create returns null for a null story, and
 * getView inflates the card lazily. inflate sizes the card, fills it and attaches a click handler
 * carrying the story. fill also decides the breaking-news mark from the isBreaking flag, whether
 * the story's id is in the app's read list, and whether the story has a source link. update
 * refills a card that is already inflated.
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
import com.quavazo.mynews360.api.MyNews360Story;
import com.quavazo.mynews360.api.Story;
import com.quavazo.mynews360.logic.Device;
import com.quavazo.mynews360.logic.Dimensions;
import com.quavazo.mynews360.logic.SmartImageView;
import com.quavazo.mynews360.logic.StoryReadInfo;
import com.quavazo.mynews360.logic.categoryBlocks.BlockData;
import com.quavazo.mynews360.logic.categoryBlocks.StoryItem;

public class StoryNoImage extends StoryItem {
	protected Story   _story;
	/**
	 * Set once by create; the mark is shown only while the story is also unread, unless a source
	 * link forces it on.
	 */
	protected boolean isBreaking;

	protected StoryNoImage(Dimensions layoutDims) {
		super(layoutDims);
	}

	public static StoryNoImage create(Context context, Story story, boolean isBreaking) {
		if (story == null)
			return null;

		StoryNoImage retVal = new StoryNoImage(new Dimensions(Device.getDIPInt(250), Device.getDIPInt(250)));
		retVal._context = context;
		retVal._story = story;
		retVal.isBreaking = isBreaking;
		return retVal;
	}

	@Override
	public int storiesConsumed() {
		return _story == null ? 0 : 1;
	}

	@Override
	public void inflate() {
		LayoutInflater inflater = LayoutInflater.from(_context);
		ViewGroup view = (ViewGroup)inflater.inflate(R.layout.category_block_story_no_image, null);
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

    private void fill(ViewGroup viewGroup){
		TextView headline  = (TextView) viewGroup.findViewById(R.id.storyTitle);
		TextView author    = (TextView) viewGroup.findViewById(R.id.storyBy);
		TextView date      = (TextView) viewGroup.findViewById(R.id.storyDate);
		TextView summary   = (TextView) viewGroup.findViewById(R.id.storySummary);
		View breakingNewsMark = viewGroup.findViewById(R.id.breakingNewsMark);
		SmartImageView cornerMark = (SmartImageView) viewGroup.findViewById(R.id.cornerMark);

		headline.setText(_story.getTitle());
		summary.setMaxLines(6);
		summary.setText(_story.getSummary());

		// The read list is scanned in order, stopping at the first entry with a matching id. For
		// example, isBreaking true with no match shows the mark, and any match hides it.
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

		// This runs after the read check, so a story with a source link always shows the mark with
		// the half-globe image, even when it is read or not breaking.
		if(_story.hasSourceLink()) {
			cornerMark.setImageResource(R.drawable.half_globe_green);
			breakingNewsMark.setVisibility(View.VISIBLE);
		}

		if (_story instanceof MyNews360Story) {
			MyNews360Story myNewsStory = (MyNews360Story)_story;

			// The author line is hidden when the author info or its name is null, or when the
			// story is not a MyNews360Story.
			if (myNewsStory.getAuthorInfo() != null && myNewsStory.getAuthorInfo().getName() != null) {
				author.setText(myNewsStory.getAuthorInfo().getName());
				author.setVisibility(View.VISIBLE);
			}
			else {
				author.setVisibility(View.GONE);
			}
		}
		else {
			author.setVisibility(View.GONE);
		}

		date.setText(_story.getPostDate("MMM d, yyy h:mm a"));
    }

	@Override
	public ViewGroup getView() {
		if (_inflated == null)
			inflate();

		return _inflated;
	}

	@Override
	public void update() {
		if (_inflated == null)
			return;

		fill(_inflated);
	}

	@Override
	public void setOnClickListener(OnClickListener onClickListener) {
		// Reattaches the handler with the story data after replacing the listener, so a listener
		// set after inflation still takes effect.
		super.setOnClickListener(onClickListener);
		super.addOnClickToInflated(BlockData.story(_story));
	}

}
