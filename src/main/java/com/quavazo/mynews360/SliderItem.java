/*
 * Holds a slider entry's title, image URL and tag, and fills its image bytes on demand.
 * downloadBitmapData fetches from the URL while checking the disc, and checkCacheForBitmap looks
 * on disc only. Both keep bytes already loaded and report whether any are held. Equality and
 * hashing use only title, URL and tag, so loading the image changes neither.
 */
package com.quavazo.mynews360;

import com.quavazo.mynews360.logic.Download;
import com.quavazo.mynews360.logic.DownloadOptions;
import com.quavazo.mynews360.logic.Utils;

public class SliderItem {
	//region ~~ fields ~~
	public String Title;
	public String ImageUrl;
	public String Tag;
	public byte[] BitmapData;
	//endregion

	//region ~~ constructor ~~
	public SliderItem(String title, String imageUrl, String tag) {
		Title = title;
		ImageUrl = imageUrl;
		Tag = tag;
	}
	//endregion

	//region ~~ public[methods] ~~
	public boolean downloadBitmapData() {
		// The fetch is skipped when bytes are held or there is no URL; if stream returns null, a
		// later call tries again.
		if (BitmapData == null && ImageUrl != null) {
			BitmapData = Download.stream(ImageUrl, DownloadOptions.checkDisc());
		}
		return BitmapData != null;
	}

	public boolean checkCacheForBitmap() {
		if (BitmapData == null) {
			BitmapData = Download.stream(ImageUrl, DownloadOptions.discOnly());
		}
		return BitmapData != null;
	}
	//endregion

	// equals
	@Override
	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof SliderItem)) return false;

		SliderItem si = (SliderItem) obj;
		return Utils.safeEquals(Title, si.Title) &&
				Utils.safeEquals(ImageUrl, si.ImageUrl) &&
				Utils.safeEquals(Tag, si.Tag);
	}

	// hash-code
	@Override
	public int hashCode() {
		// Hashes the fields equals compares, so an item's hash stays the same once its image loads.
		int hash = 991;
		// 991 is both seed and multiplier, applied in order, so swapping Title and Tag values
		// gives a different hash.
		hash = 991 * hash + Utils.hashCode(Title);
		hash = 991 * hash + Utils.hashCode(ImageUrl);
		hash = 991 * hash + Utils.hashCode(Tag);
		return hash;
	}
}
