/*
 * Holds the static settings for one portal and decides which server and media URLs the app talks
 * to. setup stores the URLs and flags and enables the class. initialize first applies any URL
 * overrides kept in the "Urls" preferences. When enabled, it then downloads the main URL to
 * confirm it answers, follows a permanent redirect, moves the media URL to https when the main URL
 * uses https, and hands the result to Api360 and ApiMts. toggleBeta writes the beta URLs into
 * those preferences so the next initialize uses them. While the class is disabled, the media URL
 * getters defer to App360.
 */
package com.quavazo.mynews360.logic;

import android.content.SharedPreferences;

import com.quavazo.mynews360.InfoActivity;
import com.quavazo.mynews360.MyNewsApp;

import java.net.HttpURLConnection;
import java.net.URL;

public class AppMts
{
	
	private static final String TAG = ":AppMts:";
	/**
	 * Preference keys for the override URLs that toggleBeta writes and initialize reads, both in
	 * the PREFS file.
	 */
	private static final String PREFS_URL = "urlMts";
	private static final String PREFS_URL_MEDIA = "urlMediaMts";
	private static final String PREFS = "Urls";
	
	
	/**
	 * Must run before initialize. It is the only place that sets _enabled to true, so until it
	 * runs initialize skips the network check and the media getters return App360 values.
	 */
	public static void setup(long portalId, String url, String urlMedia, String urlBeta, String urlMediaBeta, String displayName, boolean facebookLoginEnabled)
	{
		_portalId = portalId;
		_url = url;
		_urlMedia = urlMedia;
		_urlBeta = urlBeta;
		_urlMediaBeta = urlMediaBeta;
		_displayName = displayName;
		_facebookLoginEnabled = facebookLoginEnabled; 
		_enabled = true;
	}
	
	/**
	 * Returns false only when the class is enabled and the main URL yields no bytes. The overrides
	 * are applied before the enabled check, so they change _url and _urlMedia even when disabled.
	 */
	public static boolean initialize()
	{
		
		//check for MTS - Url override
		if(Utils.isNEW(MyNewsApp.getSharedPreferences(PREFS).getString(PREFS_URL, _url)) == false)
		{
			_url = MyNewsApp.getSharedPreferences(PREFS).getString(PREFS_URL, _url); 
		}
		
		
		//check for MTS - Url Media Override
		if(Utils.isNEW(MyNewsApp.getSharedPreferences(PREFS).getString(PREFS_URL_MEDIA, _urlMedia)) == false)
		{
			_urlMedia = MyNewsApp.getSharedPreferences(PREFS).getString(PREFS_URL_MEDIA, _urlMedia);
		}
		
		if(_enabled == false)
		{
			return true;
		}
		
		DownloadOptions options = new DownloadOptions();
		byte[] data = Download.stream(Utils.formatUrl(_url), options);
		
		if(data == null || data.length == 0)
		{
			return false;
		}
		// Redirected pairs a status code with the target URL. Only a 301 replaces _url, so
		// temporary redirects keep the configured address.
		if(options.Redirected != null && options.Redirected.first.intValue() == HttpURLConnection.HTTP_MOVED_PERM)
		{
			_url = options.Redirected.second;
		}
		
		if(Utils.formatUrl(_url).toLowerCase().startsWith("https://"))
		{
			_urlMedia = Utils.formatUrl(_urlMedia).replaceFirst("(?i)^http://", "https://");
		}
		
		Api360.initialize(_url, Long.toString(_portalId));
		ApiMts.initialize(_url, Long.toString(_portalId));
		
		return true;
	}
	
	public static void excludePhotos()
	{
		_excludePhotos = true;
	}
	
	public static void excludeVideos()
	{
		_excludeVideos = true;
	}
	
	public static void setCoverageOnly()
	{
		_coverageOnly = true;
	}
	
	public static boolean PhotosExcluded()
	{
		return _excludePhotos;
	}
	
	public static boolean VideosExcluded()
	{
		return _excludeVideos;
	}
	
	public static boolean isCoverageOnly()
	{
		return _coverageOnly;
	}
	
	public static boolean isFacebookLoginEnabled()
	{
		return _facebookLoginEnabled;
	}
	
	public static boolean isEnabled()
	{
		return _enabled;
	}
	
	public static void disable()
	{
		_enabled = false;
	}
	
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
		if(!_enabled)
		{
			return App360.getUrlMedia();
		}
		return _urlMedia;
	}
	
	public static String getUrlMediaFormatted()
	{
		if(!_enabled)
		{
			return App360.getUrlMediaFormatted();
		}
		return Utils.formatUrl(_urlMedia);
	}
	
	
	/**
	 * Both beta getters throw IllegalArgumentException unless given the fixed constant that the
	 * callers in this class pass. Unlike the media variant, this one has no App360 fallback.
	 */
	private static String getUrlBetaFormatted(int password)
	{
		if (password != 0x93F471)
		{
			throw new IllegalArgumentException("No, this is bad idea!");
		}
		return Utils.formatUrl(_urlBeta);
	}
	
	public static String getUrlMediaBetaFormatted(final int password)
	{
		if (password != 0x93F471)
		{
			throw new IllegalArgumentException("No, this is bad idea!");
		}
		if(!_enabled)
		{
			return App360.getUrlMediaBetaFormatted(0x93F471);
		}
		return Utils.formatUrl(_urlMediaBeta);
	}

	/**
	 * Computed once and cached in _isUrlBeta, and no method here resets it. It matches when the
	 * hosts or the authorities (host plus port) are equal and the paths are equal, ignoring case.
	 * For example, the same host on a different port with the same path gives true.
	 */
	public static boolean urlIsBeta()
	{
		if(_isUrlBeta != null)
			return _isUrlBeta;
		
		if(_urlBeta == null)
			return false;
		
		try
		{
			URL url = new URL(getUrlFormatted());
			URL betaUrl = new URL(getUrlBetaFormatted(0x93F471));
			
			return _isUrlBeta = (url.getHost().equalsIgnoreCase(betaUrl.getHost()) || url.getAuthority().equalsIgnoreCase(betaUrl.getAuthority())) 
					&& url.getPath().equalsIgnoreCase(betaUrl.getPath());
		}
		catch(Exception e)
		{
			Utils.log_e(TAG, "Beta Url Error: " +e.getMessage(), false);
			// A malformed URL makes the check fall back to exact equality of the two formatted
			// strings, and that answer is cached too.
			return _isUrlBeta = Utils.formatUrl(_url).equals(Utils.formatUrl(_urlBeta));
		}
	}
	
	public static boolean urlMediaIsBeta()
	{
		if(_isUrlMediaBeta != null)
			return _isUrlMediaBeta;
		
		try
		{
			URL url = new URL(getUrlMediaFormatted());
			URL betaUrl = new URL(getUrlMediaBetaFormatted(0x93F471));
			
			return _isUrlMediaBeta =  (url.getHost().equalsIgnoreCase(betaUrl.getHost()) || url.getAuthority().equalsIgnoreCase(betaUrl.getAuthority())) 
					&& url.getPath().equalsIgnoreCase(betaUrl.getPath());
		}
		catch(Exception e)
		{
			Utils.log_e(TAG, "Media Beta Url Error: " +e.getMessage(), false);
			return _isUrlMediaBeta =  Utils.formatUrl(_urlMedia).equals(Utils.formatUrl(_urlMediaBeta));
		}
	}
	
	public static void toggleBeta(final InfoActivity a, boolean betaOn)
	{
		if(a == null)
		{
			throw new IllegalArgumentException("No, this is bad idea!");
		}
		
		if(!_enabled)
		{
			return;
		}
		
		// These writes only take effect at the next initialize. On Android, putString with null
		// removes the key, so getString then returns the configured URL. commit writes
		// synchronously.
		SharedPreferences.Editor e = MyNewsApp.getSharedPreferences(PREFS).edit();
		
		if(betaOn)
		{
			e.putString(PREFS_URL, _urlBeta);
			e.putString(PREFS_URL_MEDIA, _urlMediaBeta);
		}
		else
		{
			e.putString(PREFS_URL, null);
			e.putString(PREFS_URL_MEDIA, null);
		}
		e.commit();
	}
	
	public static String getDisplayName()
	{
		if(Utils.isNEW(PortalSettings.getDisplayName()) == false)
		{
			return PortalSettings.getDisplayName();
		}
		return _displayName;
	}
	public static String getStatus()
	{
		return 
		"---------- AppMTS Status ----------\n" +
		"Enabled: " + _enabled + "\n" +
		"PortalId: " + _portalId + "\n" +
		"\nMain\n" +
		"\tActive-\n" +
		"\t\t" + getUrlFormatted() + "\n" +
		"\tBeta-\n" + 
		"\t\t" + getUrlBetaFormatted(0x93F471) + "\n" +
		"\nMedia\n" +
		"\tActive-\n" +
		"\t\t" + getUrlMediaFormatted() + "\n" +
		"\tBeta-\n" + 
		"\t\t" + getUrlMediaBetaFormatted(0x93F471) + "\n" +
		"\n\n"
		;
	}
	//dynamic properties:
	private static String _url, _urlBeta, _urlMedia, _urlMediaBeta, _displayName;
	private static Boolean _isUrlBeta, _isUrlMediaBeta;
	private static long _portalId;
	private static boolean _enabled, _excludePhotos, _excludeVideos, _coverageOnly, _facebookLoginEnabled;
}
