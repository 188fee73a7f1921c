/*
 * Builder for MyNews API requests. It takes its base URL from App360's MyNews URL and adds
 * publisher_id instead of portal_id to every query.
 */
package com.quavazo.mynews360.logic;

public final class ApiMyNews extends Api
{
    private static final String TAG = ":ApiMyNews:";

    /**
     * Read once, when the class is first loaded. If App360.initialize rewrites the MyNews URL
     * after that, this constant keeps the old value, so App360 must be initialized first.
     */
    private static final String MNOTG_API_PATH = App360.getUrlMyNews();


    public ApiMyNews(String endPoint, int apiVersion, boolean isEncrypted, DownloadOptions options)
    {
        super(MNOTG_API_PATH, "Local360StandInKey24Char", endPoint, apiVersion, isEncrypted, options);

        // The value is read from App360 on each construction, unlike the base URL.
        _additionalParams.addParam("publisher_id", App360.getPublisherId());
    }

    public ApiMyNews(String endPoint, boolean isEncrypted, DownloadOptions options)
    {
        // Uses version 1 and keeps the caller's options.
        this(endPoint, 1, isEncrypted, options);
    }

    public ApiMyNews(String endPoint, boolean isEncrypted)
    {
        this(endPoint, 1, isEncrypted, null);
    }
}
