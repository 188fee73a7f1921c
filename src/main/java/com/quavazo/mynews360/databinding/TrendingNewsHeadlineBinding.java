/*
 * Binds a headline row made of a divider and a headline TextView. Unlike the other bindings, it
 * has no root of its own: inflate adds the layout's views to the given parent, and bind then
 * searches that parent, so getRoot returns the parent.
 */
package com.quavazo.mynews360.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.quavazo.mynews360.R;

public final class TrendingNewsHeadlineBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final View divider;

  @NonNull
  public final TextView headline;

  private TrendingNewsHeadlineBinding(@NonNull View rootView, @NonNull View divider,
      @NonNull TextView headline) {
    this.rootView = rootView;
    this.divider = divider;
    this.headline = headline;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * Takes no attach flag and requires parent, because the inflated views always go into parent and
   * parent becomes the bound root.
   */
  @NonNull
  public static TrendingNewsHeadlineBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // Turns a null parent into a NullPointerException naming "parent" before any inflation
    // happens.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches to parent and returns parent, so the return value is
    // ignored and parent is bound directly.
    inflater.inflate(R.layout.trending_news_headline, parent);
    return bind(parent);
  }

  @NonNull
  public static TrendingNewsHeadlineBinding bind(@NonNull View rootView) {
    // Each lookup records the view's name first so a failed lookup can report it.
    String missingId;
    missingId: {
      missingId = "divider";
      View divider = rootView.findViewById(R.id.divider);
      if (divider == null) {
        break missingId;
      }

      missingId = "headline";
      TextView headline = rootView.findViewById(R.id.headline);
      if (headline == null) {
        break missingId;
      }

      // rootView is stored as a plain View with no cast, so any view type is accepted as the root.
      return new TrendingNewsHeadlineBinding(rootView, divider, headline);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
