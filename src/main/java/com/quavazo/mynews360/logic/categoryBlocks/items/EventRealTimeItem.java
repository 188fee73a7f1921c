/*
 * Shows a prompt row about real-time scores that tells the user which setup step is still missing.
 * fill checks sign-in, then team links, then Fcm.userOkayed, and shows the text for the first
 * check that fails; when all of them pass, the row is hidden. The row consumes no stories, and its
 * click handler carries BlockData.realTime() instead of a story.
 */
package com.quavazo.mynews360.logic.categoryBlocks.items;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavazo.mynews360.R;
import com.quavazo.mynews360.logic.Dimensions;
import com.quavazo.mynews360.logic.User;
import com.quavazo.mynews360.logic.categoryBlocks.BlockData;
import com.quavazo.mynews360.logic.categoryBlocks.StoryItem;
import com.quavazo.mynews360.logic.fcm.Fcm;

public class EventRealTimeItem extends StoryItem {

	protected EventRealTimeItem(Dimensions layoutDims) {
		super(layoutDims);
	}

	/**
	 * No story is attached, so the only state is the context and the full-width, content-height
	 * size.
	 */
	public static EventRealTimeItem create(Context context) {
		EventRealTimeItem retVal = new EventRealTimeItem(new Dimensions(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		retVal._context = context;
		return retVal;
    }

	@Override
	public void inflate() {
		LayoutInflater inflater = LayoutInflater.from(_context);
		ViewGroup view = (ViewGroup)inflater.inflate(R.layout.events_activity_real_time_adapter, null);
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
		super.addOnClickToInflated(BlockData.realTime());
	}

    private void fill(ViewGroup viewGroup){
    	TextView tvSub = (TextView) viewGroup.findViewById(R.id.tvRealTimeScoresSub);

    	String text = null;

        if (!User.isSignedIn()) {
        	text = _context.getString(R.string.RealTimeScoresSubLoggedOut);
        }
        else if (!User.hasTeamLinks()) {
        	text = _context.getString(R.string.RealTimeScoresSubNoTeams);
        }
        else if (!Fcm.userOkayed()) {
        	text = _context.getString(R.string.RealTimeScoresSubNoNotes);
        }
        else {
        	// everything is set up; nothing to prompt for
        	viewGroup.setVisibility(View.GONE);
        }

        // In the hidden case, text is still null when it is set here.
        tvSub.setText(text);
    }

	@Override
	public ViewGroup getView() {
		if (_inflated == null)
			inflate();

		return _inflated;
	}

	@Override
	public void update() {
		// The user state is checked again on each call, so a change in sign-in or team links
		// changes the prompt text.
		if (_inflated == null)
			return;

		fill(_inflated);
	}

	@Override
	public void setOnClickListener(OnClickListener onClickListener) {
		super.setOnClickListener(onClickListener);
		super.addOnClickToInflated(BlockData.realTime());
	}

    @Override
    public int storiesConsumed() {
        return 0;
    }

}
