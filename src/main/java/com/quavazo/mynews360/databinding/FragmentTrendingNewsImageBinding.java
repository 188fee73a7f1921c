/*
 * Binds the single-image trending-news layout, whose FrameLayout root holds one ImageView. With
 * only one view to find, bind checks it directly and throws with its name if it is absent, with no
 * labeled block to track which lookup failed.
 */
package com.quavazo.mynews360.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.quavazo.mynews360.R;

public final class FragmentTrendingNewsImageBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView storyImage;

  private FragmentTrendingNewsImageBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView storyImage) {
    this.rootView = rootView;
    this.storyImage = storyImage;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTrendingNewsImageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTrendingNewsImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching keeps the returned view the layout's own root; addView then
    // attaches it only when asked, which needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_trending_news_image, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTrendingNewsImageBinding bind(@NonNull View rootView) {
    // Searches rootView and its descendants and takes the first view with this id.
    ImageView storyImage = rootView.findViewById(R.id.storyImage);
    if (storyImage == null) {
      throw new NullPointerException("Missing required view with ID: ".concat("storyImage"));
    }
    // rootView must be a FrameLayout, or this cast throws ClassCastException.
    return new FragmentTrendingNewsImageBinding((FrameLayout) rootView, storyImage);
  }
}
