/*
 * Shows photo albums as category blocks. It hands the root content view and the fragment manager
 * to a BlockActivityHelper, then gives the helper a SubCategoryAlbum. The helper is created in
 * onCreate, and onResume and onPause are forwarded to it only when it exists.
 */
package com.quavazo.mynews360;

import android.content.Intent;
import android.os.Bundle;

import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.SubCategoryAlbum;
import com.quavazo.mynews360.logic.Tracking;
import com.quavazo.mynews360.logic.categoryBlocks.BlockActivityHelper;

public class PhotosBlockActivity extends MyNewsActivity
{
  private BlockActivityHelper _helper;

  @Override
  public void onResume()
  {
    if (_helper != null)
      _helper.onResume();

    super.onResume();
  }

  @Override
  public void onPause()
  {
    if (_helper != null)
      _helper.onPause();
    super.onPause();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.category_block_activity);

    Intent intent = getIntent();
    // The ForMts extra defaults to false when absent and decides which album set SubCategoryAlbum
    // is built for.
    boolean for_mts = intent.getBooleanExtra("com.quavazo.mynews360.ForMts", false);

    _helper = new BlockActivityHelper(this);
    _helper.onCreate(findViewById(android.R.id.content), getSupportFragmentManager());
    _helper.setSubCategories(new SubCategoryAlbum(for_mts));
  }

  @Override
  public GTracker getTrackingName()
  {
    return GTracker.for360(Tracking.Name360.PHOTOS);
  }
}
