/*
 * Builder for main portal API requests. The base URL and portal id live in statics that initialize
 * sets, which App360.initialize does after it checks its URL, and every instance adds portal_id as
 * a default parameter.
 */
package com.quavazo.mynews360.logic;

public final class Api360 extends Api
{
    private static final String TAG = ":Api360:";
    /**
     * Used as the base URL that Api receives as its url argument, not as the endpoint path. It
     * stays null until initialize runs.
     */
    private static String _apiPath;
    private static String _portalId;

    public static void initialize(String apiPath, String portalId)
    {
        _apiPath = apiPath;
        _portalId = portalId;
    }


    public Api360(String endPoint, int apiVersion, boolean isEncrypted, DownloadOptions options)
    {
        // endPoint becomes Api's apiPath; the static _apiPath is the base.
        super(_apiPath, "Local360StandInKey24Char", endPoint, apiVersion, isEncrypted, options);

        _additionalParams.addParam("portal_id", _portalId);
    }

    public Api360(String endPoint, int apiVersion, boolean isEncrypted)
    {
        this(endPoint, apiVersion, isEncrypted, null);
    }

    public Api360(String endPoint, boolean isEncrypted)
    {
        // Uses API version 1 and Api's default DownloadOptions.
        this(endPoint, 1, isEncrypted, null);
    }
}
