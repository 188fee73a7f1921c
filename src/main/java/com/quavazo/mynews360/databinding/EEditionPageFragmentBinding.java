/*
 * Binds the e-edition page layout: two EEditionPageImageView instances, a placeholder image and a
 * progress bar under a FrameLayout root. The inflate methods build the layout and pass its root to
 * bind, which looks up the four views in order and throws naming the first one missing. As a
 * result, every field on a constructed instance is non-null.
 */
package com.quavazo.mynews360.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.quavazo.mynews360.R;
import com.quavazo.mynews360.logic.EEditionPageImageView;

public final class EEditionPageFragmentBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final EEditionPageImageView jpegView;

  @NonNull
  public final ImageView pageNotAvailable;

  @NonNull
  public final EEditionPageImageView pdfView;

  @NonNull
  public final ProgressBar progressBar;

  private EEditionPageFragmentBinding(@NonNull FrameLayout rootView,
      @NonNull EEditionPageImageView jpegView, @NonNull ImageView pageNotAvailable,
      @NonNull EEditionPageImageView pdfView, @NonNull ProgressBar progressBar) {
    this.rootView = rootView;
    this.jpegView = jpegView;
    this.pageNotAvailable = pageNotAvailable;
    this.pdfView = pdfView;
    this.progressBar = progressBar;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EEditionPageFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A null parent with attachToParent false inflates without container layout params;
   * attachToParent true needs a non-null parent because addView is called on it.
   */
  @NonNull
  public static EEditionPageFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the returned view is the layout's root, not parent, while parent
    // still supplies its layout params.
    View root = inflater.inflate(R.layout.e_edition_page_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EEditionPageFragmentBinding bind(@NonNull View rootView) {
    // Each lookup records the view's name first so a failed lookup can report it.
    String missingId;
    // A null lookup breaks out with missingId holding that view's name; for example, a layout
    // lacking pdfView stops there, progressBar is never searched, and the message ends in
    // "pdfView".
    missingId: {
      missingId = "jpegView";
      EEditionPageImageView jpegView = rootView.findViewById(R.id.jpegView);
      if (jpegView == null) {
        break missingId;
      }

      missingId = "pageNotAvailable";
      ImageView pageNotAvailable = rootView.findViewById(R.id.pageNotAvailable);
      if (pageNotAvailable == null) {
        break missingId;
      }

      missingId = "pdfView";
      EEditionPageImageView pdfView = rootView.findViewById(R.id.pdfView);
      if (pdfView == null) {
        break missingId;
      }

      missingId = "progressBar";
      ProgressBar progressBar = rootView.findViewById(R.id.progressBar);
      if (progressBar == null) {
        break missingId;
      }

      // The root must be a FrameLayout; any other type fails at this cast with ClassCastException.
      return new EEditionPageFragmentBinding((FrameLayout) rootView, jpegView, pageNotAvailable,
          pdfView, progressBar);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
