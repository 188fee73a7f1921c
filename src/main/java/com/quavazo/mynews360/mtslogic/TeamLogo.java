/*
 * Downloads a team's logo as a thumbnail bitmap of the team-logo image type, from a URL built out
 * of the media base, the team id and the current portal id.
 */
package com.quavazo.mynews360.mtslogic;

import android.graphics.Bitmap;

import com.quavazo.mynews360.logic.AppMts;
import com.quavazo.mynews360.logic.Dimensions;
import com.quavazo.mynews360.logic.DownloadOptions;
import com.quavazo.mynews360.logic.Image;
import com.quavazo.mynews360.logic.ImageSize;
import com.quavazo.mynews360.logic.ImageType;

public class TeamLogo extends Image
{
    private final static String MTS_LOGO_PATH = "logo/{teamId}/{portalId}/";

    public static Bitmap downloadBitmap(long teamId, Dimensions maxBounds)
    {
        Bitmap bp = download360Bitmap(String.valueOf(teamId), ImageSize.THUMB_10, ImageType.TEAM_LOGO, maxBounds, getBitmapPath(teamId), false, DownloadOptions.checkDisc());
        if (bp == null) {
            return null;
        }
        return bp;
    }

    private static String getBitmapPath(long teamId)
    {
        // Example: team 15 on portal 7 yields the media base followed by logo/15/7/.
        return AppMts.getUrlMediaFormatted() + MTS_LOGO_PATH
                .replace("{teamId}", Long.toString(teamId))
                .replace("{portalId}", Long.toString(AppMts.getPortalId()));
    }
}
