/*
 * Wraps the e-edition reader layout and holds a direct reference to each of its twenty named
 * views, so callers need no repeated findViewById lookups. A caller gets an instance from one of
 * the inflate methods, which build the layout and pass its root to bind, or calls bind directly on
 * a view tree that already exists. bind finds every view under the root and fails at the first one
 * that is absent, so every public field is non-null on any instance. getRoot hands back the root
 * so the caller can display or attach it.
 */
package com.quavazo.mynews360.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.quavazo.mynews360.R;
import com.quavazo.mynews360.logic.SmartImageView;

public final class ActivityEeditionReaderBinding implements ViewBinding {
  /**
   * Kept private and reached only through getRoot, which returns it typed as ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final View background;

  @NonNull
  public final SmartImageView calendarBtn;

  @NonNull
  public final TextView debugInfo;

  @NonNull
  public final ImageView doubleTapTip;

  @NonNull
  public final SmartImageView galleryBtn;

  /**
   * Guidelines draw nothing and only position other views inside the ConstraintLayout, so this
   * reference is mainly useful for moving them at run time.
   */
  @NonNull
  public final Guideline guideline;

  @NonNull
  public final Guideline guideline2;

  @NonNull
  public final Guideline guideline3;

  @NonNull
  public final View leftPageChangeBar;

  @NonNull
  public final ImageView navTip;

  @NonNull
  public final ImageView pageNotAvailable;

  @NonNull
  public final ViewPager2 pagesViewPager;

  @NonNull
  public final ImageView pinchZoomTip;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final View rightPageChangeBar;

  @NonNull
  public final TabLayout sectionTabLayout;

  @NonNull
  public final SmartImageView storiesBtn;

  @NonNull
  public final ImageView swipeTip;

  /**
   * A ConstraintLayout Group applies its visibility and elevation to every view it references, so
   * one change here shows or hides all of those views together.
   */
  @NonNull
  public final Group tipsOverlay;

  @NonNull
  public final View tipsOverlayBg;

  /**
   * Private, so instances come only from bind, which has already checked every argument; the
   * constructor stores the references without checking them again.
   */
  private ActivityEeditionReaderBinding(@NonNull ConstraintLayout rootView,
      @NonNull View background, @NonNull SmartImageView calendarBtn, @NonNull TextView debugInfo,
      @NonNull ImageView doubleTapTip, @NonNull SmartImageView galleryBtn,
      @NonNull Guideline guideline, @NonNull Guideline guideline2, @NonNull Guideline guideline3,
      @NonNull View leftPageChangeBar, @NonNull ImageView navTip,
      @NonNull ImageView pageNotAvailable, @NonNull ViewPager2 pagesViewPager,
      @NonNull ImageView pinchZoomTip, @NonNull ProgressBar progressBar,
      @NonNull View rightPageChangeBar, @NonNull TabLayout sectionTabLayout,
      @NonNull SmartImageView storiesBtn, @NonNull ImageView swipeTip, @NonNull Group tipsOverlay,
      @NonNull View tipsOverlayBg) {
    this.rootView = rootView;
    this.background = background;
    this.calendarBtn = calendarBtn;
    this.debugInfo = debugInfo;
    this.doubleTapTip = doubleTapTip;
    this.galleryBtn = galleryBtn;
    this.guideline = guideline;
    this.guideline2 = guideline2;
    this.guideline3 = guideline3;
    this.leftPageChangeBar = leftPageChangeBar;
    this.navTip = navTip;
    this.pageNotAvailable = pageNotAvailable;
    this.pagesViewPager = pagesViewPager;
    this.pinchZoomTip = pinchZoomTip;
    this.progressBar = progressBar;
    this.rightPageChangeBar = rightPageChangeBar;
    this.sectionTabLayout = sectionTabLayout;
    this.storiesBtn = storiesBtn;
    this.swipeTip = swipeTip;
    this.tipsOverlay = tipsOverlay;
    this.tipsOverlayBg = tipsOverlayBg;
  }

  /**
   * Returns the same ConstraintLayout bind received, narrowed from the interface's View return
   * type so callers need no cast.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Passes no parent, so the root gets no layout params from a container and nothing is attached;
   * the caller decides where the root goes.
   */
  @NonNull
  public static ActivityEeditionReaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEeditionReaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when attaching, so the inflater still uses parent only to build
    // the root's layout params and returns the layout's own root instead of parent.
    View root = inflater.inflate(R.layout.activity_eedition_reader, parent, false);
    if (attachToParent) {
      // Adds the root as parent's last child; this branch dereferences parent, so attachToParent
      // true needs a non-null parent.
      parent.addView(root);
    }
    // Binding runs after the add, so a missing view throws only after root is already inside
    // parent.
    return bind(root);
  }

  @NonNull
  public static ActivityEeditionReaderBinding bind(@NonNull View rootView) {
    // Each lookup records the view's name first so a failed lookup can report it.
    String missingId;
    // Any failed lookup breaks out of this block, skipping the remaining lookups and the return,
    // so control reaches the throw with missingId naming the first view not found; for example, if
    // calendarBtn is absent the message ends in "calendarBtn" and debugInfo onward are never
    // searched.
    missingId: {
      missingId = "background";
      // findViewById searches rootView and all its descendants and returns the first match or
      // null; its generic result is cast to the variable's type, so a view of another class under
      // this id fails with ClassCastException, not the message below.
      View background = rootView.findViewById(R.id.background);
      if (background == null) {
        break missingId;
      }

      missingId = "calendarBtn";
      SmartImageView calendarBtn = rootView.findViewById(R.id.calendarBtn);
      if (calendarBtn == null) {
        break missingId;
      }

      missingId = "debugInfo";
      TextView debugInfo = rootView.findViewById(R.id.debugInfo);
      if (debugInfo == null) {
        break missingId;
      }

      missingId = "doubleTapTip";
      ImageView doubleTapTip = rootView.findViewById(R.id.doubleTapTip);
      if (doubleTapTip == null) {
        break missingId;
      }

      missingId = "galleryBtn";
      SmartImageView galleryBtn = rootView.findViewById(R.id.galleryBtn);
      if (galleryBtn == null) {
        break missingId;
      }

      missingId = "guideline";
      Guideline guideline = rootView.findViewById(R.id.guideline);
      if (guideline == null) {
        break missingId;
      }

      missingId = "guideline2";
      Guideline guideline2 = rootView.findViewById(R.id.guideline2);
      if (guideline2 == null) {
        break missingId;
      }

      missingId = "guideline3";
      Guideline guideline3 = rootView.findViewById(R.id.guideline3);
      if (guideline3 == null) {
        break missingId;
      }

      missingId = "leftPageChangeBar";
      View leftPageChangeBar = rootView.findViewById(R.id.leftPageChangeBar);
      if (leftPageChangeBar == null) {
        break missingId;
      }

      missingId = "navTip";
      ImageView navTip = rootView.findViewById(R.id.navTip);
      if (navTip == null) {
        break missingId;
      }

      missingId = "pageNotAvailable";
      ImageView pageNotAvailable = rootView.findViewById(R.id.pageNotAvailable);
      if (pageNotAvailable == null) {
        break missingId;
      }

      missingId = "pagesViewPager";
      ViewPager2 pagesViewPager = rootView.findViewById(R.id.pagesViewPager);
      if (pagesViewPager == null) {
        break missingId;
      }

      missingId = "pinchZoomTip";
      ImageView pinchZoomTip = rootView.findViewById(R.id.pinchZoomTip);
      if (pinchZoomTip == null) {
        break missingId;
      }

      missingId = "progressBar";
      ProgressBar progressBar = rootView.findViewById(R.id.progressBar);
      if (progressBar == null) {
        break missingId;
      }

      missingId = "rightPageChangeBar";
      View rightPageChangeBar = rootView.findViewById(R.id.rightPageChangeBar);
      if (rightPageChangeBar == null) {
        break missingId;
      }

      missingId = "sectionTabLayout";
      TabLayout sectionTabLayout = rootView.findViewById(R.id.sectionTabLayout);
      if (sectionTabLayout == null) {
        break missingId;
      }

      missingId = "storiesBtn";
      SmartImageView storiesBtn = rootView.findViewById(R.id.storiesBtn);
      if (storiesBtn == null) {
        break missingId;
      }

      missingId = "swipeTip";
      ImageView swipeTip = rootView.findViewById(R.id.swipeTip);
      if (swipeTip == null) {
        break missingId;
      }

      missingId = "tipsOverlay";
      Group tipsOverlay = rootView.findViewById(R.id.tipsOverlay);
      if (tipsOverlay == null) {
        break missingId;
      }

      missingId = "tipsOverlayBg";
      View tipsOverlayBg = rootView.findViewById(R.id.tipsOverlayBg);
      if (tipsOverlayBg == null) {
        break missingId;
      }

      // Reached only when all twenty lookups succeed; rootView must be a ConstraintLayout, or this
      // cast throws ClassCastException.
      return new ActivityEeditionReaderBinding((ConstraintLayout) rootView, background,
          calendarBtn, debugInfo, doubleTapTip, galleryBtn, guideline, guideline2, guideline3,
          leftPageChangeBar, navTip, pageNotAvailable, pagesViewPager, pinchZoomTip, progressBar,
          rightPageChangeBar, sectionTabLayout, storiesBtn, swipeTip, tipsOverlay, tipsOverlayBg);
    }
    // Every break follows an assignment, so missingId always holds a real view name here.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
