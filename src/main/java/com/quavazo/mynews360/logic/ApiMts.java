/*
 * Builder for MTS API requests. It mirrors Api360 with its own static base URL, portal id and key,
 * and it also adds portal_id to every query by default.
 */
package com.quavazo.mynews360.logic;

public final class ApiMts extends Api
{
    private static final String TAG = ":ApiMts:";
    /**
     * Holds the base URL handed to Api. initialize must set it before the first instance is built,
     * or Api falls back through Utils.isNEW.
     */
    private static String _apiPath;
    private static String _portalId;

    public static void initialize(String apiPath, String portalId)
    {
        _apiPath = apiPath;
        _portalId = portalId;
    }


    public ApiMts(String endPoint, int apiVersion, boolean isEncrypted, DownloadOptions options)
    {
        // endPoint is passed as the path under the static base.
        super(_apiPath, "LocalMtsStandInKey24Chrs", endPoint, apiVersion, isEncrypted, options);//TODO: Only use MTS T3Des key if enabled?

        _additionalParams.addParam("portal_id", _portalId);
    }

    public ApiMts(String endPoint, int apiVersion, boolean isEncrypted)
    {
        this(endPoint, apiVersion, isEncrypted, null);
    }

    public ApiMts(String endPoint, boolean isEncrypted)
    {
        // Uses version 1 and Api's default DownloadOptions.
        this(endPoint, 1, isEncrypted, null);
    }
}
