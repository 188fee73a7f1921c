/*
 * Builds and fetches requests to a versioned REST endpoint. A subclass constructor supplies the
 * base URL, encryption key, endpoint path, version and default parameters, and callers then chain
 * addParam and call a download or cache method. Each of those calls first runs buildFullUrl, which
 * joins the base, the versioned path and the query. It also writes a second, timestamp-free form
 * of the same request into the DownloadOptions CacheString, and both then go to Download. The
 * query state in _queryBuilder is shared and changes with every build.
 */
package com.quavazo.mynews360.logic;


import java.util.Calendar;

public abstract class Api
{
    private static final String TAG = ":Api:";

    protected QueryBuilder _queryBuilder;
    /**
     * Per-subclass defaults such as portal_id. They are merged into _queryBuilder only at build
     * time, and only for keys the caller has not already set.
     */
    protected QueryBuilder _additionalParams;
    protected String _baseUrl;
    protected String _encryptionKey;
    protected String _apiPath;
    protected int _version;
    /**
     * Set by the constructor; overrideEncryptionKey and buildParams can only switch it on, and
     * nothing shown switches it back off.
     */
    protected boolean _encrypted;
    protected DownloadOptions _dlOptions;


    // - - - Setup - - -

    protected Api(String url, String encryptionKey, String apiPath, int version, boolean encrypted, DownloadOptions options)
    {
        // When Utils.isNEW rejects the given url, the base falls back to the AppMts URL if AppMts
        // is enabled, and otherwise to the App360 URL.
        if(Utils.isNEW(url))
        {
            if(AppMts.isEnabled())
                url = AppMts.getUrl();
            else
                url = App360.getUrl();
        }

        _queryBuilder = new QueryBuilder();
        _additionalParams = new QueryBuilder();
        _baseUrl = Utils.formatUrl(url);
        _encryptionKey = encryptionKey;
        _apiPath = apiPath;
        _version = version;
        _encrypted = encrypted;
        // A null options argument is replaced so that buildFullUrl can always write CacheString
        // without a null check.
        _dlOptions = (options == null ? new DownloadOptions() : options);
    }

    public String getBaseUrl()
    {
        return _baseUrl;
    }


    // - - - Build Url - - -

    protected static String buildPath(String path, int version)
    {
        // Example: path "/news/list?" with version 2 loses its leading slash and trailing question
        // mark, gains the prefix "api/v2/", and ends with a slash, giving "api/v2/news/list/".
        StringBuilder sb = new StringBuilder();
        while(path.startsWith("/"))
            path = path.substring(1);
        while(path.endsWith("?"))
            path = path.substring(0, path.length() - 1);

        if(version > 0)
            sb = sb.append("api/v" + version + "/");

        sb = sb.append(path);
        if(!path.endsWith("/"))
            sb = sb.append("/");

        return sb.toString();
    }

    private String buildParams(boolean forCacheKey)
    {
        if(!_queryBuilder.hasParams() && !_additionalParams.hasParams())
            return "";

        // Caller-set keys win. If addParam already put portal_id, the default from
        // _additionalParams is skipped.
        for(String k : _additionalParams.getKeys())
        {
            if(!_queryBuilder.containsKey(k))
                _queryBuilder.addParams(k, _additionalParams.getParams(k));
        }

        if(forCacheKey)
        {
            // Dropping ts keeps the cache key stable, so two requests made seconds apart share one
            // cache entry even though their encrypted URLs differ.
            _queryBuilder.removeParams("ts");
            return "?" + _queryBuilder.toString();
        }
        else
        {
            if(!_encrypted && contentsSensitive())
                _encrypted = true;

            if(_encrypted)
            {
                // The current time in Windows ticks replaces any earlier ts on every encrypted
                // build, so no two encrypted URLs are alike.
                _queryBuilder.overwriteParams("ts", String.valueOf(Utils.getWindowsTicks(Calendar.getInstance())));
                // The whole plain query is encrypted into one Base64 string. Slashes are escaped
                // and line breaks are removed so the result stays a single query segment.
                return "?" + TripleDes.encryptToBase64(_queryBuilder.toString(), _encryptionKey).replace("/", "%2F").replace("\r", "").replace("\n", "").trim();
            }
            else
            {
                return "?" + _queryBuilder.toString();
            }
        }
    }

    public String buildFullUrl()
    {
        // The non-cache pass must run first: it merges the defaults and adds ts, and the cache
        // pass then strips ts from the same builder. As a result, CacheString holds the path plus
        // the plain query even when the real URL is encrypted.
        String queryUrl = _baseUrl + buildPath(_apiPath, _version);

        _dlOptions.CacheString = queryUrl;
        queryUrl += buildParams(false);

        _dlOptions.CacheString += buildParams(true);

        return queryUrl;
    }

    public String buildFullURLNoVersion()
    {
        // Identical to buildFullUrl except that version 0 makes buildPath leave out the "api/vN/"
        // prefix.
        String queryUrl = _baseUrl + buildPath(_apiPath, 0);

        _dlOptions.CacheString = queryUrl;
        queryUrl += buildParams(false);

        _dlOptions.CacheString += buildParams(true);

        return queryUrl;
    }


    // - - - Sensitivity - - -

    private boolean contentsSensitive()
    {
        return false;
    }


    // - - - Other Setters - - -

    public Api addParam(String key, Number value)
    {
        return addParam(key, String.valueOf(value));
    }

    /**
     * Returns this so calls can be chained before a download.
     */
    public Api addParam(String key, String value)
    {
        _queryBuilder.addParam(key, value);
        return this;
    }

    public void overrideEncryptionKey(String key)
    {
        // Always switches encryption on as well, so a plain request becomes encrypted from the
        // next build.
        _encryptionKey = key;
        _encrypted = true;
    }

    public void setDlOptions(DownloadOptions options)
    {
        _dlOptions = (options == null ? new DownloadOptions() : options);
    }


    // - - - Downloads - - -

    public byte[] download()
    {
        // The URL is rebuilt on every call, so an encrypted request gets a fresh ts each time.
        return Download.stream(buildFullUrl(), _dlOptions);
    }

    public byte[] downloadWithoutAPIVersion()
    {
        return Download.stream(buildFullURLNoVersion(), _dlOptions);
    }

    public <T> T downloadAsJackson(iJackson ij)
    {
        // The cast is unchecked: T comes from the call site, and a mismatch shows up as a
        // ClassCastException there, not here.
        return (T)Download.streamAsJackson(ij, buildFullUrl(), _dlOptions);
    }

    public JsonArray downloadAsJsonArray()
    {
        return Download.streamAsJsonArray(buildFullUrl(), _dlOptions);
    }

    public JsonObject downloadAsJsonObject()
    {
        return Download.streamAsJsonObject(buildFullUrl(), _dlOptions);
    }


    // - - - Caching - - -

    public void cacheData(String data)
    {
        // buildFullUrl runs here to refresh CacheString. The string is turned into bytes with the
        // platform default charset.
        Download.cacheData(buildFullUrl(), _dlOptions, data.getBytes());
    }


    // - - - Object Symantics - - -

    @Override
    public boolean equals(Object o)
    {
        // Compares every configuration field. buildParams changes _queryBuilder and can set
        // _encrypted, so the result may differ before and after a build.
        if(o == null || !(o instanceof Api)) return false;
        final Api apiObj = (Api)o;

        if(!Utils.safeEquals(_queryBuilder, apiObj._queryBuilder)) return false;
        if(!Utils.safeEquals(_additionalParams, apiObj._additionalParams)) return false;
        if(!Utils.safeEquals(_baseUrl, apiObj._baseUrl)) return false;
        if(!Utils.safeEquals(_encryptionKey, apiObj._encryptionKey)) return false;
        if(!Utils.safeEquals(_apiPath, apiObj._apiPath)) return false;
        if(_version != apiObj._version) return false;
        if(_encrypted != apiObj._encrypted) return false;
        if(!Utils.safeEquals(_dlOptions, apiObj._dlOptions)) return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        // Folds the same fields that equals uses, treating null as 0 and multiplying after each
        // step, so the order of the fields changes the result.
        int hash = -1677996055;
        hash = (hash + (this._queryBuilder != null ? this._queryBuilder.hashCode() : 0)) * 6818771;
        hash = (hash + (this._additionalParams != null ? this._additionalParams.hashCode() : 0)) * 6818771;
        hash = (hash + (this._baseUrl != null ? this._baseUrl.hashCode() : 0)) * 6818771;
        hash = (hash + (this._encryptionKey != null ? this._encryptionKey.hashCode() : 0)) * 6818771;
        hash = (hash + (this._apiPath != null ? this._apiPath.hashCode() : 0)) * 6818771;
        hash = (hash + this._version) * 6818771;
        hash = (hash + (this._encrypted ? 1 : 0)) * 6818771;
        hash = hash + (this._dlOptions != null ? this._dlOptions.hashCode() : 0);
        return hash;
    }
}
