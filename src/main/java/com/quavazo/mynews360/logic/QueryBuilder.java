/*
 * Holds URL query parameters as an insertion-ordered map from key to a list of values, so a key
 * may repeat. splitQuery parses an encoded query string into this form, the add, overwrite and
 * remove methods edit it fluently, and toString or appendTo serialise it back, URL-encoding each
 * value. Equality and hashing depend on the parameter map alone.
 */
package com.quavazo.mynews360.logic;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class QueryBuilder {
    /////////////////////////////////////////////////
    // CLASS METHODS
    /////////////////////////////////////////////////
	@Override
	public boolean equals(Object o)
	{
		if(o != null && o instanceof QueryBuilder) {
			QueryBuilder item = (QueryBuilder)o;
			return Utils.safeEquals(mParams, item.mParams);
		}

		return false;
	}

	@Override
	public int hashCode()
	{
		// Derived only from the map, matching equals so equal builders hash alike.
		return -248185415 + ((mParams == null) ? 0 : mParams.hashCode());
	}

	/**
	 * Expects only the query part: everything before a pair's first '=' becomes its key, so a full
	 * URL would leave the path inside the first key. Returns null for null input or when fewer
	 * than 3 characters remain after stripping leading '?' and '&'.
	 */
	public static QueryBuilder splitQuery(String fullUrl)
    {
        QueryBuilder query = new QueryBuilder();

        if(fullUrl == null)
            return null;

        // Trim off intro
        while(fullUrl.startsWith("?") || fullUrl.startsWith("&"))
            fullUrl = fullUrl.substring(1);

        // Basic check
        if(fullUrl.length() < 3)
            return null;

        // Split fullUrl into parts
        String[] parts = fullUrl.split("&");
        for(String part : parts)
        {
            // Find separator
            int nIndex = part.indexOf("=");
            // Pairs with no '=', a leading '=', or under 3 characters are dropped: "=x" and "a="
            // are skipped, "a=b" is kept.
            if(nIndex < 1 || part.length() < 3)
                continue;

            // Add to our list
            try
            {
                // Decode key, and value
                String key = URLDecoder.decode(part.substring(0, nIndex), "UTF-8").trim();
                String val = "";
                // A trailing '=' as in "ab=" leaves val empty, since the substring after the last
                // character is "".
                if(nIndex < part.length())
                    val = URLDecoder.decode(part.substring(nIndex + 1), "UTF-8").trim();

                // Add our param
                if(!query.mParams.containsKey(key))
                    query.mParams.put(key, new ArrayList<String>());

                // Repeated keys accumulate, so "t=1&t=2" yields ["1","2"] under "t".
                query.mParams.get(key).add(val);
            }
            catch (UnsupportedEncodingException e)
            { /* UTF-8 is always supported */ }
            catch (IllegalArgumentException e)
            { /* Malformed escape sequence; skip this pair */ }
        }

        return query;
    }

    /////////////////////////////////////////////////
    // PRIVATE INSTANCE VALUES
    /////////////////////////////////////////////////
	private Map<String, ArrayList<String>> mParams = null;

    /////////////////////////////////////////////////
    // CONSTRUCTORS
    /////////////////////////////////////////////////
    public QueryBuilder()
    {
        // LinkedHashMap keeps keys in first-insertion order, which toString reproduces.
        mParams = new LinkedHashMap<String, ArrayList<String>>();
    }

    /////////////////////////////////////////////////
    // BASIC ACCESSORS
    /////////////////////////////////////////////////
    public boolean containsKey(String key)
    {
    	if(mParams == null)
			return false;

    	return mParams.containsKey(key);
    }

	/**
	 * Unlike containsKey, also needs at least one value; a key holds an empty list after addParams
	 * or overwriteParams with an empty list.
	 */
	public boolean containsParam(String key)
	{
		if(mParams == null)
			return false;

		if(!mParams.containsKey(key))
			return false;

		return mParams.get(key).size() > 0;
	}

    /**
     * Returns only the first value; a key mapped to an empty list makes get(0) throw
     * IndexOutOfBoundsException.
     */
    public String getParam(String key)
    {
    	if(mParams == null)
    		return null;

    	if(!mParams.containsKey(key))
    		return null;

    	return mParams.get(key).get(0);
    }

    /**
     * keySet is a live view, so removing from it removes parameters.
     */
    public Set<String> getKeys()
    {
    	if(mParams == null)
    		return null;

    	return mParams.keySet();
    }

	/**
	 * Returns the stored list itself; changing it changes this builder.
	 */
	public ArrayList<String> getParams(String key)
	{
		if(mParams == null)
			return null;

		if(!mParams.containsKey(key))
			return null;

		return mParams.get(key);
	}

    /**
     * True when any key exists, even one whose empty list prints nothing.
     */
    public boolean hasParams()
    {
    	return mParams.size() > 0;
    }

    /////////////////////////////////////////////////
    // MODIFICATION METHODS
    /////////////////////////////////////////////////
	public QueryBuilder addParam(String key, Long val)
	{
		// A null Long throws NullPointerException when unboxed for Long.toString.
		return addParam(key, Long.toString(val));
	}

	public QueryBuilder addParam(String key, int val)
	{
		return addParam(key, Integer.toString(val));
	}

    /**
     * Appends rather than replaces, so adding the same key twice produces two pairs.
     */
    public QueryBuilder addParam(String key, String val)
    {
		if(!mParams.containsKey(key))
			mParams.put(key, new ArrayList<String>());

		mParams.get(key).add(val);

        return this;
    }

	public QueryBuilder addParams(String key, ArrayList<String> vals)
	{
		if(!mParams.containsKey(key))
			mParams.put(key, new ArrayList<String>());

		for(String val : vals)
			mParams.get(key).add(val);

		return this;
	}

	public QueryBuilder overwriteParams(String key, String val)
	{
		mParams.put(key, new ArrayList<String>());
		mParams.get(key).add(val);

		return this;
	}

	/**
	 * Stores the caller's list itself, so later additions under this key change that list too.
	 */
	public QueryBuilder overwriteParams(String key, ArrayList<String> vals)
	{
		mParams.put(key, vals);

		return this;
	}

	public QueryBuilder removeParams(String key)
	{
		mParams.remove(key);
		return this;
	}

	public String appendTo(String url)
    {
    	if(url == null)
    		return null;

		StringBuilder sb = new StringBuilder();
		if(!url.startsWith("http://") && !url.startsWith("https://"))
			sb.append("http://");

		sb.append(url);

    	// Determine how we should attach the query
    	if(url.contains("?"))
			sb.append("&");
		else
		{
        	if(!url.endsWith("/"))
        		sb.append("/");

			sb.append("?");
		}

    	// Append query, and return
    	sb.append(toString());
    	return sb.toString();
    }

	@Override
	public String toString()
	{
		// Emits one key=value per stored value in key insertion order; keys go in as given and
		// only values pass through URLEncoder, so "a b" becomes "a+b".
		Iterator<Map.Entry<String, ArrayList<String>>> iter = mParams.entrySet().iterator();
		StringBuilder sb = new StringBuilder();
		boolean bFirst = true;

		while(iter.hasNext())
		{
			Map.Entry<String, ArrayList<String>> e = iter.next();
			for(int f = 0; f < e.getValue().size(); f++)
			{
				sb.append(bFirst ? "" : "&");
				sb.append(e.getKey());
				sb.append("=");
				try
				{
					sb.append(URLEncoder.encode(e.getValue().get(f), "utf-8"));
				}
				catch(Exception ee)
				{
					// A null value makes URLEncoder throw and lands here, where the text "null" is
					// appended.
					sb.append(e.getValue().get(f));
				}

				bFirst = false;
			}
		}

		return sb.toString();
	}
} // end class
