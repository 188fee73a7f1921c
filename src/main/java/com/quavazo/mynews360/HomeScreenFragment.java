/*
 * Holds the state that all home tiles share: the click listener, taken from the host in onAttach
 * and cleared in onDetach; the column count; and the size and margin values written into the
 * argument bundle. The left margin is applied in onViewStateRestored, after subclasses have set
 * their own layout params.
 */
package com.quavazo.mynews360;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * Base of the home screen tiles. A tile spans one or two columns of a row, is sized through its
 * "width" and "height" arguments, and reports clicks to the hosting activity.
 */
public abstract class HomeScreenFragment extends Fragment {

    public interface OnBlockClickedListener {
        void onBlockClicked(Bundle data);

        /**
         * Default no-ops let hosts that show only plain blocks implement just onBlockClicked.
         */
        default void onEEditionBlockClicked(String publicationId, String rundate) {
        }

        default void onWeatherBlockClicked(boolean blockActive) {
        }
    }

    protected OnBlockClickedListener listener;

    // 1 spans the whole row, 2 takes half of it.
    private int _numberOfColumns = 2;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnBlockClickedListener) {
            listener = (OnBlockClickedListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a detached tile cannot call back into an activity that is gone.
        listener = null;
    }

    /**
     * Must be called before the fragment is added, since subclasses read their size from the
     * arguments when they are created.
     */
    public void setSize(int height, int width) {
        // requireArguments throws if the fragment was created without arguments rather than
        // through a newInstance.
        requireArguments().putInt("height", height);
        requireArguments().putInt("width", width);
    }

    /**
     * Gives the tile the block spacing as its left margin, for the second tile of a row.
     */
    public void setSetLeftMargin(boolean leftMargin) {
        requireArguments().putBoolean("leftMargin", leftMargin);
    }

    public int getNumberOfColumns() {
        return _numberOfColumns;
    }

    public void setNumberOfColumns(int numberOfColumns) {
        _numberOfColumns = numberOfColumns;
    }

    // Subclasses set their own layout params in onViewCreated, so the margin goes on afterwards.
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (requireArguments().getBoolean("leftMargin", false)) {
            View view = requireView();
            // The cast holds for the LinearLayout.LayoutParams that the tiles set on themselves.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            // getDimension gives pixels as a float, and the cast drops the fraction.
            params.leftMargin = (int) getResources().getDimension(R.dimen.home_screen_block_spacing);
            view.setLayoutParams(params);
        }
    }
}
