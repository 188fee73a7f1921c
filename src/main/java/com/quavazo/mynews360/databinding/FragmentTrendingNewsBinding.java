/*
 * Binds the trending-news layout: a header TextView, a LinearLayout of headlines and a ViewPager2
 * for images, under a ConstraintLayout root. inflate builds the layout and delegates to bind,
 * which finds the three views in order and throws naming the first missing one. Because of that
 * check, no field is ever null on a constructed instance.
 */
package com.quavazo.mynews360.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewpager2.widget.ViewPager2;

import com.quavazo.mynews360.R;

public final class FragmentTrendingNewsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView header;

  @NonNull
  public final LinearLayout headlineList;

  /**
   * The binding sets no adapter or other state on the pager; it only stores the reference.
   */
  @NonNull
  public final ViewPager2 imagesViewPager;

  private FragmentTrendingNewsBinding(@NonNull ConstraintLayout rootView, @NonNull TextView header,
      @NonNull LinearLayout headlineList, @NonNull ViewPager2 imagesViewPager) {
    this.rootView = rootView;
    this.header = header;
    this.headlineList = headlineList;
    this.imagesViewPager = imagesViewPager;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTrendingNewsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTrendingNewsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the layout's own root is returned and bound, with parent supplying
    // only layout params until the addView below.
    View root = inflater.inflate(R.layout.fragment_trending_news, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTrendingNewsBinding bind(@NonNull View rootView) {
    // Each lookup records the view's name first so a failed lookup can report it.
    String missingId;
    // If header is missing, the break skips the lookups of headlineList and imagesViewPager and
    // the thrown message ends in "header".
    missingId: {
      missingId = "header";
      TextView header = rootView.findViewById(R.id.header);
      if (header == null) {
        break missingId;
      }

      missingId = "headlineList";
      LinearLayout headlineList = rootView.findViewById(R.id.headlineList);
      if (headlineList == null) {
        break missingId;
      }

      missingId = "imagesViewPager";
      ViewPager2 imagesViewPager = rootView.findViewById(R.id.imagesViewPager);
      if (imagesViewPager == null) {
        break missingId;
      }

      // rootView must be a ConstraintLayout, or this cast throws ClassCastException.
      return new FragmentTrendingNewsBinding((ConstraintLayout) rootView, header, headlineList,
          imagesViewPager);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
