/*
 * Builds the media URL of a school's logo for the current portal and downloads it as a thumbnail
 * bitmap of the team-logo image type. The path template gets both ids filled in and is then
 * appended to the formatted media base URL.
 */
package com.quavazo.mynews360.mtslogic;

import android.graphics.Bitmap;

import com.quavazo.mynews360.logic.AppMts;
import com.quavazo.mynews360.logic.Dimensions;
import com.quavazo.mynews360.logic.DownloadOptions;
import com.quavazo.mynews360.logic.Image;
import com.quavazo.mynews360.logic.ImageSize;
import com.quavazo.mynews360.logic.ImageType;

public class SchoolLogo extends Image
{
    private static final String SCHOOL_LOGO_PATH = "logo/{schoolId}/school/{portalId}/";

    /**
     * Example: school 42 on portal 7 gives the media base followed by logo/42/school/7/.
     */
    private static String getSchoolBitmapPath(long schoolId){
        return AppMts.getUrlMediaFormatted() + SCHOOL_LOGO_PATH
                .replace("{schoolId}", Long.toString(schoolId))
                .replace("{portalId}", Long.toString(AppMts.getPortalId()));
    }

    public static Bitmap downloadBitmap(long schoolId, Dimensions maxBounds)
    {
        Bitmap bp = download360Bitmap(String.valueOf(schoolId), ImageSize.THUMB_10, ImageType.TEAM_LOGO, maxBounds, getSchoolBitmapPath(schoolId), false, DownloadOptions.checkDisc());
        if (bp == null) {
            return null;
        }
        return bp;
    }
}
