/*
 * Carries the settings for one download request: four flags for disc checking, response saving,
 * disc-only fetches and parsing, plus request headers, an optional POST body and several public
 * text and long fields. Each static factory builds an instance with one setting changed. addHeader
 * and setPostData return the same instance, so calls can be chained onto a factory.
 */
package com.quavazo.mynews360.logic;

import android.util.Pair;

import java.util.HashMap;

public class DownloadOptions {
	public String	PrestelError;
	public String	LogString;
	public String   CacheString;
	public long		DlStartTime,
	                DlResponseDur,
					DlStreamDur,
					DlCacheDur;
	public Pair<Integer, String> Redirected;
	public HashMap<String, String> Headers = new HashMap<String, String>();
	public byte[]	PostData;
	public boolean	DelayFin;

	private Boolean	_checkDisk  = false;
	private boolean _saveResponse = true;
	private boolean _discOnly     = false;
	private boolean	_dontParse    = false;

	/**
	 * Equality and the hash use only the four private flags, so options that differ only in
	 * headers, post data or the public fields are equal.
	 */
	@Override
	public boolean equals (Object o) {
		if (o == null || !(o instanceof DownloadOptions))
			return false;

		final DownloadOptions that = ((DownloadOptions) o);

		if (this._checkDisk != that._checkDisk)
			return false;

		if (this._saveResponse != that._saveResponse)
			return false;

		if (this._discOnly != that._discOnly)
			return false;

		if (this._dontParse != that._dontParse)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = 1476234425;

		result = result + ((this._checkDisk != null) ? this._checkDisk.hashCode() : 0);
		result = 6819947 * result + (_saveResponse ? 1 : 0);
		result = 6819947 * result + (_discOnly ? 1 : 0);
		result = 6819947 * result + (_dontParse ? 1 : 0);

		return result;
	}

	public void setPrestelError (String error) {
		PrestelError = error;
	}

	public void setCheckDisk (boolean check) {
		_checkDisk = check;
	}
	
	public Boolean CheckDisk() {
		return _checkDisk;
	}

	public void setSaveResponse (boolean doSave) {
		_saveResponse = doSave;
	}

	public boolean saveResponse() {
		return _saveResponse;
	}

	/**
	 * Calling setSaveResponse after this overrides the default it sets, while calling it before is
	 * undone.
	 */
	public void setDiscOnly (boolean discOnly) {
		_discOnly = discOnly;
		_saveResponse = (discOnly) ? false : true; // If "Only Disc" is TRUE, the response isn't saved by default
	}

	public boolean discOnlySet() {
		return _discOnly;
	}

	public void setDontParse (boolean dontParse) {
		_dontParse = dontParse;
	}

	public boolean dontParseSet() {
		return _dontParse;
	}
	
    public static DownloadOptions checkDisc() {
        final DownloadOptions dlo = new DownloadOptions();

        dlo.setCheckDisk(true);

        return dlo;
    }
    
    public static DownloadOptions saveResponse (boolean save) {
        final DownloadOptions dlo = new DownloadOptions();

        dlo.setSaveResponse(save);

        return dlo;
    }
    
    public static DownloadOptions discOnly() {
        final DownloadOptions dlo = new DownloadOptions();

        dlo.setDiscOnly(true);
        // Disc-only requests also turn on the disc check, and setDiscOnly leaves saving off.
        dlo.setCheckDisk(true);

        return dlo;
    }
    
    public static DownloadOptions dontParse() {
    	final DownloadOptions dlo = new DownloadOptions();

        dlo.setDontParse(true);
    	
    	return dlo;
    }

	public static DownloadOptions withHeaders(String... pairs) {
		// An odd count throws before any instance is built. Names and values alternate, so
		// ("Accept", "text/html") adds one header.
		if (pairs.length % 2 != 0) {
			throw new IllegalArgumentException("Paris must be pairs!");
		}

		final DownloadOptions opts = new DownloadOptions();
		for (int i = 0; i < pairs.length; i += 2) {
			opts.addHeader(pairs[i], pairs[i + 1]);
		}
		return opts;
	}

	public DownloadOptions addHeader(String name, String value) {
		// A repeated name replaces the earlier value, since Headers is a HashMap.
		Headers.put(name, value);
		return this;
	}

	public DownloadOptions setPostData(byte[] data) {
		PostData = data;
		return this;
	}
}
