/*
 * Holds the static configuration of the main portal: URLs for the API, media and MyNews, each with
 * a beta form, plus publisher details and a display name. setup stores the configured values, and
 * initialize then applies any overrides saved in the "Urls" preferences. initialize also probes
 * the MyNews URL and the main URL, follows redirects, saves the results and passes the base URL to
 * Api360 and ApiMts. While App360 is disabled, the media getters return AppMts values instead. The
 * beta checks cache their answers, and toggleBeta only writes preferences, which the next
 * initialize reads.
 */
package com.quavazo.mynews360.logic;

import android.content.SharedPreferences;

import com.quavazo.mynews360.InfoActivity;
import com.quavazo.mynews360.MyNewsApp;

import java.net.URL;

public class App360
{
    private static final String TAG = ":App360:";

    private static long _portalId;
    private static String _url;
    /**
     * The Boolean caches stay null until the matching urlIsBeta check first computes them.
     */
    private static Boolean _isUrlBeta;
    private static String _urlBeta;
    private static String _urlMedia;
    private static Boolean _isUrlMediaBeta;
    private static String _urlMediaBeta;
    private static String _displayName;
    private static String _urlMyNews;
    private static Boolean _isMyNewsBeta;
    private static String _urlMyNewsBeta;
    private static String _publisherCode;
    private static String _publisherId;
    /**
     * Becomes true only through setup; disable turns it off, after which several getters defer to
     * AppMts.
     */
    private static boolean _enabled;

    /**
     * Must run before initialize, which uses these values as defaults when no preference is saved.
     */
    public static void setup(long portalId,
                             String url, String urlMedia, String urlBeta, String urlMediaBeta,
                             String displayName,
                             String urlMyNews, String urlMyNewsBeta,
                             String publisherCode, String publisherId)
    {
        _portalId = portalId;
        _url = url;
        _urlMedia = urlMedia;
        _urlBeta = urlBeta;
        _urlMediaBeta = urlMediaBeta;
        _displayName = displayName;
        _urlMyNews = urlMyNews;
        _urlMyNewsBeta = urlMyNewsBeta;
        _publisherCode = publisherCode;
        _publisherId = publisherId;
        _enabled = true;
    }

    public static boolean initialize()
    {
        // A saved preference, written by a past redirect or by toggleBeta, takes the place of the
        // configured URL.
        String url = MyNewsApp.getSharedPreferences("Urls").getString("urlMts", _url);
        if(!Utils.isNEW(url))
            _url = url;
        String urlMedia = MyNewsApp.getSharedPreferences("Urls").getString("urlMediaMts", _urlMedia);
        if(!Utils.isNEW(urlMedia))
            _urlMedia = urlMedia;

        // A failed MyNews probe fails the whole initialization before the main URL is tried.
        if(!testMyNewsUrl())
            return false;

        // On this early return Api360 and ApiMts are not initialized here.
        if(Utils.isNEW(_url) || (!isEnabled() && AppMts.isEnabled()))//no url to check, or MTS is in charge
            return true;

        //check the url works and possibly update things if it got redirected
        DownloadOptions opts = new DownloadOptions();
        // opts is filled in by Download, including any redirect it followed.
        byte[] result = Download.stream(Utils.formatUrl(_url), opts);

        if(result == null || result.length == 0)
        {
            return false;
        }
        else
        {
            if(opts.Redirected != null && opts.Redirected.first == 301)
                _url = opts.Redirected.second;//if it was permanently redirected, the redirect target will be the new url

            //keep the other urls on https as well
            if(Utils.formatUrl(_url).toLowerCase().startsWith("https://"))
            {
                // When the main URL is on https, the media and beta URLs get the same scheme;
                // "(?i)" matches the http prefix in any letter case.
                _urlMedia = Utils.formatUrl(_urlMedia).replaceAll("(?i)http://", "https://");
                _urlMediaBeta = Utils.formatUrl(_urlMediaBeta).replaceAll("(?i)http://", "https://");
                _urlBeta = Utils.formatUrl(_urlBeta).replaceAll("(?i)http://", "https://");
            }

            //remember redirection for next time
            SharedPreferences.Editor edit = MyNewsApp.getSharedPreferences("Urls").edit();
            edit.putString("urlMts", _url);
            edit.putString("urlMediaMts", _urlMedia);
            edit.apply();

            // Both API builders share one base URL and the portal id as text.
            Api360.initialize(_url, Long.toString(_portalId));
            ApiMts.initialize(_url, Long.toString(_portalId));

            return true;
        }
    }

    private static boolean testMyNewsUrl()
    {
        // Same override pattern as the main URL, under its own key.
        String url = MyNewsApp.getSharedPreferences("Urls").getString("urlMyNews", _urlMyNews);
        if(!Utils.isNEW(url))
            _urlMyNews = url;

        // An empty MyNews URL counts as success, because there is nothing to check.
        if(Utils.isNEW(_urlMyNews))
            return true;

        //check the url works and possibly update things if it got redirected
        DownloadOptions opts = new DownloadOptions();
        byte[] result = Download.stream(Utils.formatUrl(_urlMyNews), opts);

        if(result == null || result.length == 0)
        {
            return false;
        }
        else
        {
            URL oldUrl, newUrl;
            // Unlike the main URL, both 301 and 302 are considered here, but only when the scheme
            // changes.
            if(opts.Redirected != null && (opts.Redirected.first == 301 || opts.Redirected.first == 302))
            {
                try
                {
                    oldUrl = new URL(Utils.formatUrl(_urlMyNews));
                    newUrl = new URL(opts.Redirected.second);

                    // A redirect to another host is ignored and leaves _urlMyNews as it was.
                    if(oldUrl.getHost().equalsIgnoreCase(newUrl.getHost()))//Just Protocol redirect change
                    {
                        if(!oldUrl.getProtocol().equalsIgnoreCase(newUrl.getProtocol()))
                        {
                            // Keeps the old host, port and file and takes only the new protocol.
                            // For example, an http URL redirected to https on the same host
                            // becomes the https form of the same path.
                            _urlMyNews = new URL(newUrl.getProtocol(), oldUrl.getHost(), oldUrl.getPort(), oldUrl.getFile()).toString();
                            SharedPreferences.Editor edit = MyNewsApp.getSharedPreferences("Urls").edit();
                            edit.putString("urlMyNews", _urlMyNews);
                            edit.apply();
                        }
                    }
                }
                catch(Exception ex) /*MalformedUrlException*/
                {
                    // A URL that cannot be parsed fails the initialization, even though the probe
                    // itself returned data.
                    return false;
                }
            }

            return true;
        }
    }

    public static boolean isEnabled() { return _enabled; }
    public static void disable() { _enabled = false; }

    public static long getPortalId()
    {
        return _portalId;
    }

    public static String getUrl()
    {
        return _url;
    }
    public static String getUrlFormatted()
    {
        return Utils.formatUrl(_url);
    }

    public static String getUrlMedia()
    {
        // While disabled, the media URL comes from AppMts.
        return (!_enabled ? AppMts.getUrlMedia() : _urlMedia);
    }
    public static String getUrlMediaFormatted()
    {
        return (!_enabled ? AppMts.getUrlMediaFormatted() : Utils.formatUrl(_urlMedia));
    }

    private static String getUrlBetaFormatted(int toggle)
    {
        // Private, and guarded so that only calls passing this exact toggle value succeed; any
        // other value throws.
        if(toggle != 9696369) throw new IllegalArgumentException("No, this is bad idea!");

        return Utils.formatUrl(_urlBeta);
    }
    public static String getUrlMediaBetaFormatted(int toggle)
    {
        if(toggle != 9696369) throw new IllegalArgumentException("No, this is bad idea!");

        return (!_enabled ? AppMts.getUrlMediaBetaFormatted(toggle) : Utils.formatUrl(_urlMediaBeta));
    }

    public static boolean urlIsBeta()
    {
        if(!_enabled) return false;

        // Computed once and then kept; later changes to the URLs do not reset it.
        if(_isUrlBeta != null)
            return _isUrlBeta.booleanValue();

        try
        {
            URL newUrl = new URL(getUrlFormatted());
            URL betaUrl = new URL(getUrlBetaFormatted(9696369));

            // The active URL counts as beta when its host or its authority (host plus port)
            // matches the beta one and the paths are equal, all compared without regard to case.
            return (_isUrlBeta =
                        (newUrl.getHost().equalsIgnoreCase(betaUrl.getHost()) || newUrl.getAuthority().equalsIgnoreCase(betaUrl.getAuthority())) &&
                        newUrl.getPath().equalsIgnoreCase(betaUrl.getPath())
                    );
        }
        catch(Exception ex)
        {
            Utils.log_e(TAG, "Beta Url Error: " + ex.getMessage(), false);
            // If either URL cannot be parsed, the check falls back to exact string equality of the
            // formatted forms.
            return (_isUrlBeta = Utils.formatUrl(_url).equals(Utils.formatUrl(_urlBeta)));
        }
    }

    public static boolean urlMediaIsBeta()
    {
        // Unlike urlIsBeta there is no enabled check, but the media getters already defer to
        // AppMts while disabled.
        if(_isUrlMediaBeta != null)
            return _isUrlMediaBeta.booleanValue();

        try
        {
            URL newMetaUrl = new URL(getUrlMediaFormatted());
            URL betaMetaUrl = new URL(getUrlMediaBetaFormatted(9696369));

            return (_isUrlMediaBeta =
                        (newMetaUrl.getHost().equalsIgnoreCase(betaMetaUrl.getHost()) || newMetaUrl.getAuthority().equalsIgnoreCase(betaMetaUrl.getAuthority())) &&
                        newMetaUrl.getPath().equalsIgnoreCase(betaMetaUrl.getPath())
                    );
        }
        catch(Exception ex)
        {
            Utils.log_e(TAG, "Media Beta Url Error: " + ex.getMessage(), false);
            return (_isUrlMediaBeta = Utils.formatUrl(_urlMedia).equals(Utils.formatUrl(_urlMediaBeta)));
        }
    }

    public static boolean urlMyNewsIsBeta()
    {
        if(!_enabled) return false;

        if(_isMyNewsBeta != null)
            return _isMyNewsBeta;

        try
        {
            URL newMetaUrl = new URL(getUrlMyNewsFormatted());
            URL betaMetaUrl = new URL(getUrlMyNewsBetaFormatted(9696369));

            return (_isMyNewsBeta =
                        (newMetaUrl.getHost().equalsIgnoreCase(betaMetaUrl.getHost()) || newMetaUrl.getAuthority().equalsIgnoreCase(betaMetaUrl.getAuthority())) &&
                        newMetaUrl.getPath().equalsIgnoreCase(betaMetaUrl.getPath())
                    );
        }
        catch(Exception ex)
        {
            Utils.log_e(TAG, "MyNews Beta Url Error: " + ex.getMessage(), false);
            // The fallback uses the formatted forms, including the publisher code suffix.
            return (_isMyNewsBeta = getUrlMyNewsFormatted().equals(getUrlMyNewsBetaFormatted(9696369)));
        }
    }

    /**
     * Only writes preferences; the change takes effect at the next initialize, and the cached beta
     * flags stay as they are.
     */
    public static void toggleBeta(InfoActivity activity, boolean isUrlBeta)
    {
        if(activity == null) throw new IllegalArgumentException("No, this is bad idea!");
        if(!_enabled) return;

        SharedPreferences.Editor editor = MyNewsApp.getSharedPreferences("Urls").edit();
        if(isUrlBeta)
        {
            editor.putString("urlMts", _urlBeta);
            editor.putString("urlMediaMts", _urlMediaBeta);
        }
        else
        {
            // On Android, putting null removes the key, so getString returns the configured
            // default again.
            editor.putString("urlMts", null);
            editor.putString("urlMediaMts", null);
        }
        // commit writes synchronously, unlike the apply calls in initialize.
        editor.commit();
    }

    public static void toggleBetaMyNews(InfoActivity activity, boolean isUrlBeta)
    {
        if(activity == null) throw new IllegalArgumentException("No, this is bad idea!");

        SharedPreferences.Editor editor = MyNewsApp.getSharedPreferences("Urls").edit();
        if(isUrlBeta)
        {
            editor.putString("urlMyNews", _urlMyNewsBeta);
        }
        else
        {
            editor.putString("urlMyNews", null);
        }
        editor.commit();
    }

    public static String getDisplayName()
    {
        // A display name from PortalSettings takes precedence over the configured one.
        return (!Utils.isNEW(PortalSettings.getDisplayName()) ? PortalSettings.getDisplayName() : _displayName);
    }

    public static String getUrlMyNews()
    {
        return _urlMyNews;
    }
    public static String getUrlMyNewsFormatted()
    {
        // Adds the publisher code as a final path segment, so the MyNews base ends with
        // "<publisherCode>/".
        return Utils.formatUrl(_urlMyNews) + _publisherCode + "/";
    }
    private static String getUrlMyNewsBetaFormatted(int toggle)
    {
        if(toggle != 9696369) throw new IllegalArgumentException("No, this is bad idea!");

        return Utils.formatUrl(_urlMyNewsBeta) + _publisherCode + "/";
    }

    public static String getPublisherCode()
    {
        return _publisherCode;
    }

    public static String getPublisherId()
    {
        return _publisherId;
    }


    public static String getStatus()
    {
        // A multi-line diagnostic text. It calls the private beta getters with the toggle value.
        return "---------- App360 Status ----------" +
                "\nEnabled: " + _enabled +
                "\nPortalId: " + _portalId +
                "\nPubCode: " + _publisherCode +
                "\nPubId: " + _publisherId +
                "\n\nMain" +
                "\n\tActive-" +
                "\n\t\t" + getUrlFormatted() +
                "\n\tBeta-" +
                "\n\t\t" + getUrlBetaFormatted(9696369) +
                "\n\nMedia" +
                "\n\tActive-" +
                "\n\t\t" + getUrlMediaFormatted() +
                "\n\tBeta-" +
                "\n\t\t" + getUrlMediaBetaFormatted(9696369) +
                "\n\nMyNews" +
                "\n\tActive-" +
                "\n\t\t" + getUrlMyNewsFormatted() +
                "\n\tBeta-" +
                "\n\t\t" + getUrlMyNewsBetaFormatted(9696369) +
                "\n\n" +
                "\n";
    }
}
