/*
 * Renders one sports event story as a scoreboard row. create wraps a MyNewsStoryEvent and caches
 * its PortalEvent, and getView inflates the row on its first call. inflate sizes the row, fills
 * it, stores it in _inflated and attaches a click handler carrying the story. fill writes team
 * names, scores, date, time, level and sport, and starts two asynchronous 64 by 64 logo downloads
 * whose callbacks set the away and home images when they arrive. update refills a row that is
 * already inflated and does nothing before the first inflate.
 */
package com.quavazo.mynews360.logic.categoryBlocks.items;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavazo.mynews360.R;
import com.quavazo.mynews360.api.MyNewsStoryEvent;
import com.quavazo.mynews360.logic.Dimensions;
import com.quavazo.mynews360.logic.Utils;
import com.quavazo.mynews360.logic.categoryBlocks.BlockData;
import com.quavazo.mynews360.logic.categoryBlocks.StoryItem;
import com.quavazo.mynews360.mtsapi.PortalEvent;
import com.quavazo.mynews360.mtsapi.Sport;
import com.quavazo.mynews360.mtsapi.TeamLevel;
import com.quavazo.mynews360.mtslogic.ITeamLogoDownloader;
import com.quavazo.mynews360.mtslogic.ImageHandler;

public class EventItem extends StoryItem {
	/**
	 * Set only by create; storiesConsumed reports 0 while this is null and 1 once it is set.
	 */
	protected MyNewsStoryEvent _story;
	/**
	 * Cached from _story at creation, and fill reads this copy; fill calls its getters directly,
	 * so it must be non-null by the time the row is inflated.
	 */
	protected PortalEvent	   _event;

	protected EventItem(Dimensions layoutDims) {
		super(layoutDims);
	}
	
	@Override
	public int storiesConsumed() {
		return _story == null ? 0 : 1;
	}

	/**
	 * Returns null for a null story, so callers must check the result. The row spans the parent's
	 * width and wraps its content height.
	 */
	public static EventItem create(Context context, MyNewsStoryEvent story) {
		if (story == null)
			return null;

		EventItem retVal = new EventItem(new Dimensions(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		retVal._context = context;
		retVal._story   = story;
		retVal._event   = story.getEvent();
		return retVal;
	}

	@Override
	public void inflate() {
		LayoutInflater inflater = LayoutInflater.from(_context);
		ViewGroup view = (ViewGroup)inflater.inflate(R.layout.events_activity_adapter, null);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();

		// Inflating with a null parent normally leaves the root without layout params, so they are
		// built from _layoutDims here; if the layout did supply params, they are resized instead.
		if (layoutParams == null) {
			layoutParams = new LinearLayout.LayoutParams(_layoutDims.getWidth(), _layoutDims.getHeight());
			view.setLayoutParams(layoutParams);
		}
		else {
			layoutParams.width  = _layoutDims.getWidth();
			layoutParams.height = _layoutDims.getHeight();
		}

		// Weight is applied only when the item is set to use it; otherwise the params keep
		// whatever weight they already had.
		if (_useLayoutWeight)
			layoutParams.weight = _layoutWeight;

		fill(view);

		// _inflated is assigned only after fill, so getView and update never see an unfilled view;
		// the click handler is then attached with the story as its block data.
		_inflated = view;
		super.addOnClickToInflated(BlockData.story(_story));
	}

    private void fill(ViewGroup viewGroup){
		final ImageView ivAwayTeam = (ImageView) viewGroup.findViewById(R.id.ivTeamLogoAwayTeam);
		final ImageView ivHomeTeam = (ImageView) viewGroup.findViewById(R.id.ivTeamLogoHomeTeam);
		TextView tvDate 		   = (TextView) viewGroup.findViewById(R.id.tvDate);
		TextView tvTime 		   = (TextView) viewGroup.findViewById(R.id.tvTime);
		TextView tvLevel	 	   = (TextView) viewGroup.findViewById(R.id.tvSportLevel);
		TextView tvAwayTeam 	   = (TextView) viewGroup.findViewById(R.id.tvAwayTeamName);
		TextView tvHomeTeam 	   = (TextView) viewGroup.findViewById(R.id.tvHomeTeamName);
		TextView tvHomeScore 	   = (TextView) viewGroup.findViewById(R.id.tvHomeScore);
		TextView tvAwayScore 	   = (TextView) viewGroup.findViewById(R.id.tvAwayScore);
		ImageView ivLiveCoverage   = (ImageView) viewGroup.findViewById(R.id.ivLiveCoverageIcon);
		LinearLayout llScoresLayout= (LinearLayout) viewGroup.findViewById(R.id.llScoresLayout);

        ImageHandler imageHandler = ImageHandler.newTeamLogoHandler(
                                            new Dimensions(64, 64), _event.getAwayTeamId(), _context);

		// The download is asynchronous, and the callback holds the final ImageView reference, so a
		// logo that arrives late still lands in this row. Errors are ignored, which leaves
		// whatever image the layout already had.
		imageHandler.download(new ITeamLogoDownloader() {
			@Override
			public void onSuccess(Bitmap bmp) {
				if(ivAwayTeam != null)
					ivAwayTeam.setImageBitmap(bmp);
			}

			@Override
			public void onError() {

			}
		});

        imageHandler = ImageHandler.newTeamLogoHandler(
                            new Dimensions(64, 64), _event.getHomeTeamId(), _context);
		imageHandler.download(new ITeamLogoDownloader() {
			@Override
			public void onSuccess(Bitmap bmp) {
				if(ivHomeTeam != null)
					ivHomeTeam.setImageBitmap(bmp);
			}

			@Override
			public void onError() {

			}
		});

        tvDate.setText(_event.getDisplayDate());

		String levelName = TeamLevel.getDisplayNameById(_event.getLevel());
		Sport sport = _event.getSport();
		// Joins the level name and sport name with a space; with no sport, the text is the level
		// name followed by a trailing space.
		tvLevel.setText(String.format("%s %s", levelName, sport != null ? sport.getName() : ""));

        tvAwayTeam.setText(_event.getAwayTeam());
        tvHomeTeam.setText(_event.getHomeTeam());
		// Concatenating with an empty string turns the score into text, so a final of 7 shows as
		// "7".
		tvAwayScore.setText( _event.getAwayFinal()+"");
		tvHomeScore.setText( _event.getHomeFinal()+"");
		tvTime.setText(_event.getDisplayTime());

		// The transparent drawable is set in the other branch so that a refilled row which has
		// lost live coverage stops showing the icon.
		if(_event.hasLiveCoverage()){
			ivLiveCoverage.setImageDrawable(Utils.getDrawable(_context, R.drawable.live_coverage_icon));
		}else {
			ivLiveCoverage.setImageDrawable(Utils.getDrawable(_context, R.drawable.px1_trans));
		}
    }

	@Override
	public ViewGroup getView() {
		// The first call inflates the view, and later calls return that same view.
		if (_inflated == null)
			inflate();

		return _inflated;
	}

	@Override
	public void update() {
		// Before inflation there is nothing to refresh; the first getView fills the view anyway.
		if (_inflated == null)
			return;

		fill(_inflated);
	}

	@Override
	public void setOnClickListener(OnClickListener onClickListener) {
		super.setOnClickListener(onClickListener);
		super.addOnClickToInflated(BlockData.story(_story));
	}

}
