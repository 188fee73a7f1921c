/*
 * Fetches HTTP resources into byte arrays, backed by an on-disk cache, and offers helpers that
 * parse the bytes as JSON. A request goes from stream(String) to stream(URL), which merges
 * concurrent requests for the same cache key through the shared _downloading map. It then calls
 * streamThrow, which may read the disk cache, performs the HTTP call, follows some redirects and
 * undoes Content-Encoding. Successful responses are deflated and saved through the static
 * DiscCacher under the SHA-256 hex of the cache key. On network failure that cached entry is
 * returned instead, and a global offline flag is flipped that notifies the activity and registered
 * listeners.
 */
package com.quavazo.mynews360.logic;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Log;
import android.util.Pair;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.quavazo.mynews360.MyNewsActivity;
import com.quavazo.mynews360.MyNewsApp;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class Download
{
    // System Vars ------------------------------------------------------
    private static final String TAG = ":Download";
    /**
     * In-flight requests keyed by cache string (CacheString if set, else the URL text). Every read
     * and write, including those inside Downloading, synchronizes on this map itself, so it
     * doubles as the lock for the subscriber counts.
     */
    private static Map<String, Downloading> _downloading = new HashMap<String, Downloading>();
    /**
     * Shared by the response cache (hashed, deflated names) and the plain file helpers cacheFile,
     * getFile and deleteFile; created once in the static block below.
     */
    private static DiscCacher _cache = null;
    /**
     * Global offline flag. setNetworkStatus flips it both ways, while isOffline(Context) can only
     * set it to true.
     */
    private static boolean _isOffline = false;
    // End System Vars --------------------------------------------------
    // Static Constructor -----------------------------------------------
    static { _cache = new DiscCacher("download", 200); }
    // End Static Constructor -------------------------------------------
    public interface iOnNetworkStateChanged {
        void onNetworkStateChanged(boolean isOffline);
    }
    public interface iOnDownloadComplete {
        void onDownloadStarted();
        void onComplete(byte[] response, boolean isDisk);
    }

    /**
     * Returns null when the address cannot be parsed as a URL; otherwise the result is whatever
     * stream(URL, ...) produces, including cached data on failure.
     */
    public static byte[] stream(String webAddress, DownloadOptions dlOptions)
    {
        try
        {
            URL url = new URL(webAddress);
            return stream(url, dlOptions);
        }
        catch(MalformedURLException ex) {
            Utils.log_e(TAG, ex.getMessage(), ex, false);
            return null;
        }
    }
    /**
     * Returns fresh, cached or null data; exceptions are caught here and never reach the caller.
     * The first thread for a key registers a Downloading entry and performs the request. Later
     * threads for the same key subscribe to that entry and poll for its result instead of issuing
     * a second request.
     */
    private static byte[] stream(URL url, DownloadOptions dlOptions)
    {
        byte[] ret = null;

        // Is transaction in progress?
        String loopCacheString = (dlOptions != null && !Utils.isNEW(dlOptions.CacheString)) ? dlOptions.CacheString : url.toString();
        // Used only for logs; the cache key stays loopCacheString so the lookup here, the save in
        // cacheData and the fallback read all use one key.
        String loopLogString = url.toString();
        if(MyNewsApp.DEBUG && dlOptions != null && !Utils.isNEW(dlOptions.CacheString))
            loopLogString += " (" + dlOptions.CacheString + ")";

        try
        {
            Downloading loopItem;
            boolean isWaiting;
            // Looking up, creating and subscribing happen under one lock, so two threads cannot
            // both believe they are first. Example: thread A creates the entry (Count 1); thread B
            // finds it and subscribes (Count 2).
            synchronized (_downloading) {
                loopItem = _downloading.get(loopCacheString);
                isWaiting = (loopItem != null);
                if(!isWaiting) {
                    // Add to download list
                    loopItem = new Downloading(loopCacheString);
                    _downloading.put(loopCacheString, loopItem);
                }
                loopItem.subscribe();
            }
            if(isWaiting)
            {
                Utils.log_i(TAG + ":Resource", "Waiting on another thread to finish: " + loopLogString, false);
                long readStart = System.currentTimeMillis();
                long readEnd = readStart + (1000 * 120); // Wait at most 2 minutes
                // Polls every 500 ms for up to 120 s. If the owner finishes and the entry is
                // removed, or time runs out, the waiter falls through and performs its own request
                // below.
                while(System.currentTimeMillis() < readEnd && (loopItem = getDownloading(loopCacheString)) != null)
                {
                    // ReturnNull tells a finished request with no data apart from one still
                    // running, since Data is null in both cases. Continuing the example: A stores
                    // its result and unsubscribes (Count 1); B reads it and unsubscribes (Count
                    // 0), which removes the entry.
                    if (loopItem.Data != null || loopItem.ReturnNull) {
                        ret = loopItem.Data;
                        loopItem.unsubscribe();
                        Utils.log_i(TAG + ":Resource", "Using data from another thread: " + loopLogString, false);
                        return ret;
                    }
                    Thread.sleep(500);
                }
            }

            ret = streamThrow(url, dlOptions);
            // Disk-cache hits inside streamThrow clear saveResponse, so cached bytes are neither
            // written back nor taken as proof of being online. A null dlOptions counts as saving,
            // which matches the defaults streamThrow builds for itself.
            if(dlOptions == null || dlOptions.saveResponse())
            {
                setNetworkStatus(false); // Going Online
                // cacheData picks the same key rule as loopCacheString (CacheString first), so
                // passing the URL text here still stores under the key later read by
                // checkCacheForData.
                if(ret != null)
                    cacheData(url.toString(), dlOptions, ret);
            }
        }
        catch (UnknownHostException ex) {
            Utils.log_e(TAG, "" + ex.getMessage(), ex, false);
            // DNS failure is treated as no connectivity: serve the last saved copy, which may be
            // null, and mark the app offline.
            ret = checkCacheForData(loopCacheString);
            setNetworkStatus(true); // Going Offline
        }
        catch (InterruptedIOException ex) {
            Utils.log_e(TAG, "" + ex.getMessage(), ex, false);
            // Timeouts get one retry after a pause: 1000 ms for a socket timeout and 100 ms for
            // other interruptions. A successful retry returns its data without caching it or
            // changing the network status.
            long waitFor = (ex instanceof SocketTimeoutException ) ? 1000 : 100;
            try
            {
                Thread.sleep(waitFor);
                ret = streamThrow(url, dlOptions);
            }
            catch (Exception ex2) {
                ret = checkCacheForData(loopCacheString);
                setNetworkStatus(true); // Going Offline

            }
        }
        catch (Exception ex) {
            Utils.log_e(TAG, "" + ex.getMessage(), ex, false);
            ret = checkCacheForData(loopCacheString);
            setNetworkStatus(true); // Going Offline
        }

        // Publishes the result to waiters and drops this thread's subscription. The entry is
        // looked up again by key because it may already have been removed, for example after a
        // waiter timed out and unsubscribed.
        synchronized (_downloading) {
            Downloading doneItem = _downloading.get(loopCacheString);
            if(doneItem != null)
            {
                doneItem.Data = ret;
                doneItem.ReturnNull = (ret == null);
                doneItem.unsubscribe();
            }
        }

        return ret;
    }
    /**
     * Performs one request with no retry and no offline handling; errors propagate to stream(URL,
     * ...). It also fills dlOptions with timings, LogString, the X-Quavazo-Error value and any
     * redirect, which the JSON helpers read afterwards.
     */
    private static byte[] streamThrow(URL url, DownloadOptions dlOptions) throws Exception
    {
        // Option Check
        if(dlOptions == null)
            dlOptions = new DownloadOptions();
        // The Dl* fields mark start times in milliseconds and are later overwritten with
        // durations. The JSON helpers compute TotDur from DlStartTime.
        dlOptions.DlStartTime = System.currentTimeMillis(); // Begin timer

        String cacheString = (dlOptions != null && !Utils.isNEW(dlOptions.CacheString)) ? dlOptions.CacheString : url.toString();
        byte[] ret = null;
        dlOptions.LogString = url.toString();
        if(MyNewsApp.DEBUG && !Utils.isNEW(dlOptions.CacheString))
            dlOptions.LogString += " (" + dlOptions.CacheString + ")";

        // Support disk caching
        if (dlOptions.CheckDisk())
        {
            // The disk lookup is timed the same way: the start time is stored, then replaced by
            // the elapsed milliseconds.
            dlOptions.DlCacheDur = System.currentTimeMillis();
            ret = checkCacheForData(cacheString);
            dlOptions.DlCacheDur = System.currentTimeMillis() - dlOptions.DlCacheDur;
            if (ret != null) {
                // Marks the result as coming from disk so the caller skips re-saving and does not
                // report the network as online.
                dlOptions.setSaveResponse(false);
                return ret;
            }

            // In disc-only mode a cache miss returns null without touching the network.
            if(dlOptions.discOnlySet()) // User only wanted to check disc cache
                return ret;
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        InputStream is = null;
        OutputStream os = null;
        HttpURLConnection connection = null;

        try{
            Utils.log_i(TAG + ":Resource", dlOptions.LogString, false);
            connection = (HttpURLConnection)url.openConnection();
            // Connect timeout 8000 ms, read timeout 15000 ms. Either one raises
            // SocketTimeoutException, which stream(URL, ...) retries once.
            connection.setConnectTimeout(1000 * 8); // 8 seconds
            connection.setReadTimeout(1000 * 15); // 15 seconds
            // Redirects are handled by hand below so that only some of them are followed.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod((dlOptions.PostData != null) ? "POST" : "GET");
            connection.setRequestProperty("Accept", "text/json,application/json,application/xml;q=0.9,application/xhtml+xml;q=.8,text/html;q=.7,image/webp;q=.6,*/*;q=0.5");
            connection.setRequestProperty("Accept-Encoding", "gzip, x-gzip, deflate");

            // Support Custom Headers
            for(String key : dlOptions.Headers.keySet())
                connection.setRequestProperty(key, dlOptions.Headers.get(key));

            // Support Data Posting
            if(dlOptions.PostData != null)
            {
                // setDoOutput must come before getOutputStream; writing the body makes this a POST
                // request.
                connection.setDoOutput(true);
                os = connection.getOutputStream();
                os.write(dlOptions.PostData);
                if(os != null) os.close();
            }

            dlOptions.DlResponseDur = System.currentTimeMillis();
            // Blocks until the status line arrives, so DlResponseDur measures the server's time to
            // first response.
            int statusCode = connection.getResponseCode();
            dlOptions.DlResponseDur = System.currentTimeMillis() - dlOptions.DlResponseDur;

            // Check for custom headers to inspect
            String errMsg = connection.getHeaderField("X-Quavazo-Error");
            // Stored whatever the status; the header's presence decides below how a 400 response
            // is treated.
            dlOptions.setPrestelError(errMsg);

            String redirStr;
            Pair<Integer, String> redir;

            // Support Redirect
            if (statusCode > 99)
            {
                if(statusCode == 302 || statusCode == 301)
                {
                    redirStr = connection.getHeaderField("Location");
                    String redirHost = new URL(redirStr).getHost().toLowerCase();
                    String urlHost = url.getHost().toLowerCase();
                    if(redirHost.startsWith("www.") && !urlHost.startsWith("www.")) {
                        urlHost = "www." + urlHost;
                    }
                    else if(!redirHost.startsWith("www.") && urlHost.startsWith("www.")) {
                        redirHost = "www." + redirHost;
                    }

                    // A 301 is always followed; a 302 only when the hosts match or the target host
                    // contains "rackcdn.com". A 302 that is not followed reaches the status check
                    // below and throws, because 302 / 100 is 3.
                    if (statusCode == 301 || redirHost.equals(urlHost) || redirHost.contains("rackcdn.com"))
                    {
                        // Followup Redirect
                        redir = new Pair<Integer, String>(statusCode, redirStr);
                        dlOptions.Redirected = redir;

                        // The target goes through stream(URL, ...), with its own in-flight entry
                        // and cache fallback, but without saving the response. The original caller
                        // may still cache the returned bytes under its own key.
                        byte[] blankRet = stream(redir.second, DownloadOptions.saveResponse(false));
                        return blankRet;
                    }
                }

                // Integer division: any code from 200 to 299 counts as success.
                if(statusCode / 100 == 2) {
                    // Status Code is OK!
                    is = connection.getInputStream();
                    // Support Explicit Inflation
                    if(!Utils.isNEW(connection.getContentEncoding()))
                    {
                        // Encodings are listed in the order they were applied, so decoders are
                        // wrapped from the last entry to the first. For "gzip, base64", Base64
                        // decoding wraps the raw stream first, then gzip reads from it. Unknown
                        // tokens are skipped.
                        String[] encodes = connection.getContentEncoding().split(",");
                        for(int i = encodes.length-1; i > -1; i--)
                        {
                            encodes[i] = encodes[i].trim();
                            if(encodes[i].equalsIgnoreCase("gzip") || encodes[i].equalsIgnoreCase("x-gzip"))                            {
                                is = new GZIPInputStream(is);
                            }
                            else if(encodes[i].equalsIgnoreCase("deflate")) {
                                is = new InflaterInputStream(is);
                            }
                            else if(encodes[i].equalsIgnoreCase("base64")) {
                                is = new Base64InputStream(is, Base64.DEFAULT);
                            }
                        }
                    }

                    int readVal;
                    // Both the read buffer and the BufferedInputStream use 140 KiB (143360 bytes).
                    byte[] buffer = new byte[1024 * 140];
                    dlOptions.DlStreamDur = System.currentTimeMillis();
                    BufferedInputStream bis = new BufferedInputStream(is, 1024 * 140);
                    // Stops at end of stream (-1); a read returning 0 also stops the loop.
                    while((readVal = bis.read(buffer)) > 0) {
                        bos.write(buffer, 0, readVal);
                    }
                    dlOptions.DlStreamDur = System.currentTimeMillis() - dlOptions.DlStreamDur;

                    // The JSON helpers set DelayFin, so this timing line is logged only for
                    // callers of plain stream; otherwise the helper logs it with its parse times.
                    if(!dlOptions.DelayFin)
                    {
                        long totalDlDur = System.currentTimeMillis() - dlOptions.DlStartTime;
                        Utils.log_i(TAG + ":Fin", dlOptions.LogString + " | " +
                            "Start:" + dlOptions.DlStartTime + " " +
                            "CacheDur:" + dlOptions.DlCacheDur + " " +
                            "RespDur:" + dlOptions.DlResponseDur + " " +
                            "StreamDur:" + dlOptions.DlStreamDur + " " +
                            "TotDur:" + totalDlDur, false
                        );
                    }
                }
                // Look for API 400 Response (header: X-Quavazo-Error)
                else if(statusCode == 400)
                {
                    // A 400 that carries the API error header returns null without an exception.
                    // stream(URL, ...) then records ReturnNull, saves nothing and leaves the
                    // offline flag unchanged.
                    if(errMsg != null) {
                        // Eat the message
                        Utils.log_i(TAG + ":Resource", "400 Bad Response. X-Quavazo-Error: " + errMsg  + " | " + dlOptions.LogString, false);
                        ret = null;
                        return ret;
                    }
                    else
                        throw new RuntimeException("Network Error! 400 Bad Response. | " + dlOptions.LogString);
                }
                else {
                    Utils.log_i(TAG + ":Resource", "Error Detected! Status Code: " + connection.getResponseCode() +  " | " + dlOptions.LogString, false);
                    throw new RuntimeException("Network Error! Status Code: " + connection.getResponseCode() +  " | " + dlOptions.LogString);
                }
            }
            else {
                Utils.log_i(TAG + ":Resource", "Invalid Status Code | " + dlOptions.LogString, false);
                throw new RuntimeException("Invalid Status Code: " + connection.getResponseCode() +  " | " + dlOptions.LogString);
            }

            // Only reached on a 2xx response; every other branch has already returned or thrown.
            ret = (bos != null) ? bos.toByteArray() : null;
        }
        finally
        {
            // Runs on every path, including redirects and thrown errors, so the stream and
            // connection are released even when the result is discarded.
            if(is != null) {
                try { is.close(); } catch (IOException ex) {
                    Utils.log_e(TAG, "" + ex.getMessage(), ex, false);
                }
            }
            if(os != null) {
                try { os.close(); } catch (IOException ex2) {
                    Utils.log_e(TAG + "Out:", "" + ex2.getMessage(), ex2, false);
                }
            }
            if(connection != null) connection.disconnect();
        }

        return ret;
    }

    /**
     * Looks up a saved response by cache key; the file name on disk is the SHA-256 hex of that
     * key. Returns null on a miss or on any read error.
     */
    private static byte[] checkCacheForData(String url)
    {
        Hasher h = Hasher.sha256(url);
        byte[] d;

        Utils.log_i(TAG, "Checking Response. FileName: " + h.asHex() + " | URL: " + url, false);
        try
        {
            byte[] file = _cache.getDownloadedData(h.asHex());
            if(file == null) return null;

            // Entries are normally stored deflated by cacheData. If the bytes do not inflate,
            // inflateToBytes returns null and the raw bytes are returned as they are, so entries
            // that were not deflated still work.
            byte[] fileInflated = inflateToBytes(file);
            d = (fileInflated != null) ? fileInflated : file;
        }
        catch (Exception ex)
        {
            Utils.log_e(TAG, "" + ex.getMessage(), ex, false);
            d = null;
        }

        return d;
    }

    /**
     * The counterpart of checkCacheForData, with the same key rule: CacheString if present, else
     * url. Any existing entry under the same hashed name is passed to the cacher again.
     */
    public static void cacheData(String url, DownloadOptions dlOptions, byte[] data)
    {
        String cacheString = (dlOptions != null && !Utils.isNEW(dlOptions.CacheString)) ? dlOptions.CacheString : url;
        String logString = url;
        if(MyNewsApp.DEBUG && dlOptions != null && !Utils.isNEW(dlOptions.CacheString))
            logString += " (" + dlOptions.CacheString + ")";

        // If deflating fails, deflate returns null and the raw bytes are saved; checkCacheForData
        // handles both forms.
        byte[] deflated = deflate(data);
        if(deflated != null) data = deflated;

        Hasher h = Hasher.sha256(cacheString);
        Utils.log_i(TAG, "Saving Response: Size: " + data.length + " | FileName: " + h.asHex() + " | URL: " + logString, false);
        _cache.saveDownloadedData(data, h.asHex());
    }

    /**
     * Stores under the given name as is, without hashing or deflating, unlike cacheData. Read it
     * back with getFile, not checkCacheForData.
     */
    public static void cacheFile(byte[] file, String fileName)
    {
        Utils.log_i(TAG, "Caching file: " + fileName, false);
        _cache.saveFile(file, fileName);
    }
    public static File getFile(String fileName)
    {
        return _cache.getFile(fileName);
    }
    public static void deleteFile(String fileName)
    {
        _cache.deleteFile(fileName);
    }

    /**
     * Downloads the resource and hands a Jackson parser over its bytes to the given parser. The
     * result is cast unchecked to T, so a wrong type only fails at the caller's assignment.
     * Returns null on no data, dontParse, or a parse error.
     */
    public static <T> T streamAsJackson(iJackson jackson, String webAddress, DownloadOptions dlOptions)
    {
        if(dlOptions == null)
            dlOptions = new DownloadOptions();

        // Set before the download so streamThrow skips its own timing line and the line below can
        // include the parse time.
        dlOptions.DelayFin = true; // For better diagnostic logging
        byte[] data = stream(webAddress, dlOptions);
        Object obj = null;

        // No timing line is logged when there is no data or parsing is turned off.
        if (data != null && !dlOptions.dontParseSet())
        {
            int parseDur = 0;
            JsonFactory f = new JsonFactory();
            long startStream = System.currentTimeMillis();
            try
            {
                JsonParser jp = f.createParser(data);
                obj = jackson.parseFromJackson(jp);
            }
            catch (Exception ex) {
                Utils.log_e(TAG, "Jackson Error: " + ex.getMessage(), ex, false);
            }
            parseDur = (int)(System.currentTimeMillis() - startStream);

            long totalDlDur = System.currentTimeMillis() - dlOptions.DlStartTime;
            Utils.log_i(TAG + ":Fin", dlOptions.LogString + " | " +
                "Start:" + dlOptions.DlStartTime + " " +
                "CacheDur:" + dlOptions.DlCacheDur + " " +
                "RespDur:" + dlOptions.DlResponseDur + " " +
                "StreamDur:" + dlOptions.DlStreamDur + " " +
                "ParseDur:" + parseDur + " " +
                "DecodeDur:" + 0 + " " +
                "ParseDur2:" + 0 + " " +
                "TotDur:" + totalDlDur, false
            );
        }

        return (T) obj;
    }

    /**
     * Parses the response as a JsonArray. If plain text does not parse, it retries on the
     * assumption that the body is zlib-deflated Base64 text. Returns null when there is no data,
     * parsing is turned off, the bytes cannot be turned into a string, or both parses fail.
     */
    public static JsonArray streamAsJsonArray(String webAddress, DownloadOptions dlOptions)
    {
        if(dlOptions == null)
            dlOptions = new DownloadOptions();

        dlOptions.DelayFin = true; // For better diagnostic logging
        byte[] data = stream(webAddress, dlOptions);
        // Each early return still logs the timing line, because DelayFin stopped streamThrow from
        // logging it.
        if(data == null || dlOptions.dontParseSet()) {
            long totalDlDur = System.currentTimeMillis() - dlOptions.DlStartTime;
            Utils.log_i(TAG + ":Fin", dlOptions.LogString + " | " +
                    "Start:" + dlOptions.DlStartTime + " " +
                    "CacheDur:" + dlOptions.DlCacheDur + " " +
                    "RespDur:" + dlOptions.DlResponseDur + " " +
                    "StreamDur:" + dlOptions.DlStreamDur + " " +
                    "TotDur:" + totalDlDur, false
            );
            return null;
        }

        int parseDur = 0;
        int decodeDur = 0;
        int parseDur2 = 0;
        long startStream = 0;

        String json = Utils.convertBytesToString(data);
        if(json == null) {
            long totalDlDur = System.currentTimeMillis() - dlOptions.DlStartTime;
            Utils.log_i(TAG + ":Fin", dlOptions.LogString + " | " +
                    "Start:" + dlOptions.DlStartTime + " " +
                    "CacheDur:" + dlOptions.DlCacheDur + " " +
                    "RespDur:" + dlOptions.DlResponseDur + " " +
                    "StreamDur:" + dlOptions.DlStreamDur + " " +
                    "TotDur:" + totalDlDur, false
            );
            return null;
        }

        startStream = System.currentTimeMillis();
        JsonArray array = Utils.convertStringToJsonArray(json);
        parseDur = (int)(System.currentTimeMillis() - startStream);

        // A null parse is the only sign that the payload is encoded. The decode path works on the
        // original bytes, not on the string that failed.
        if(array == null) // Need to decode data
        {
            startStream = System.currentTimeMillis();
            json = inflateAndDecode(data, webAddress);
            decodeDur = (int)(System.currentTimeMillis() - startStream);

            startStream = System.currentTimeMillis();
            array = Utils.convertStringToJsonArray(json);
            parseDur2 = (int)(System.currentTimeMillis() - startStream);
        }

        long totalDlDur = System.currentTimeMillis() - dlOptions.DlStartTime;
        Utils.log_i(TAG + ":Fin", dlOptions.LogString + " | " +
            "Start:" + dlOptions.DlStartTime + " " +
            "CacheDur:" + dlOptions.DlCacheDur + " " +
            "RespDur:" + dlOptions.DlResponseDur + " " +
            "StreamDur:" + dlOptions.DlStreamDur + " " +
            "ParseDur:" + parseDur + " " +
            "DecodeDur:" + decodeDur + " " +
            "ParseDur2:" + parseDur2 + " " +
            "TotDur:" + totalDlDur, false
        );

        return array;
    }

    /**
     * Same flow as streamAsJsonArray, producing a JsonObject: plain parse first, then inflate,
     * Base64 decode and parse again if that fails.
     */
    public static JsonObject streamAsJsonObject(String webAddress, DownloadOptions dlOptions)
    {
        if(dlOptions == null)
            dlOptions = new DownloadOptions();

        dlOptions.DelayFin = true; // For better diagnostic logging
        byte[] data = stream(webAddress, dlOptions);
        if(data == null || dlOptions.dontParseSet()){
            long totalDlDur = System.currentTimeMillis() - dlOptions.DlStartTime;
            Utils.log_i(TAG + ":Fin", dlOptions.LogString + " | " +
                "Start:" + dlOptions.DlStartTime + " " +
                "CacheDur:" + dlOptions.DlCacheDur + " " +
                "RespDur:" + dlOptions.DlResponseDur + " " +
                "StreamDur:" + dlOptions.DlStreamDur + " " +
                "TotDur:" + totalDlDur, false
            );
            return null;
        }

        int parseDur = 0;
        int decodeDur = 0;
        int parseDur2 = 0;
        long startStream = 0;

        String json = Utils.convertBytesToString(data);
        if(json == null) {
            long totalDlDur = System.currentTimeMillis() - dlOptions.DlStartTime;
            Utils.log_i(TAG + ":Fin", dlOptions.LogString + " | " +
                    "Start:" + dlOptions.DlStartTime + " " +
                    "CacheDur:" + dlOptions.DlCacheDur + " " +
                    "RespDur:" + dlOptions.DlResponseDur + " " +
                    "StreamDur:" + dlOptions.DlStreamDur + " " +
                    "TotDur:" + totalDlDur, false
            );
            return null;
        }

        startStream = System.currentTimeMillis();
        JsonObject obj = Utils.convertStringToJsonObject(json);
        parseDur = (int)(System.currentTimeMillis() - startStream);

        if(obj == null) // Need to decode data
        {
            startStream = System.currentTimeMillis();
            json = inflateAndDecode(data, webAddress);
            decodeDur = (int)(System.currentTimeMillis() - startStream);

            startStream = System.currentTimeMillis();
            obj = Utils.convertStringToJsonObject(json);
            parseDur2 = (int)(System.currentTimeMillis() - startStream);
        }

        long totalDlDur = System.currentTimeMillis() - dlOptions.DlStartTime;
        Utils.log_i(TAG + ":Fin", dlOptions.LogString + " | " +
                "Start:" + dlOptions.DlStartTime + " " +
                "CacheDur:" + dlOptions.DlCacheDur + " " +
                "RespDur:" + dlOptions.DlResponseDur + " " +
                "StreamDur:" + dlOptions.DlStreamDur + " " +
                "ParseDur:" + parseDur + " " +
                "DecodeDur:" + decodeDur + " " +
                "ParseDur2:" + parseDur2 + " " +
                "TotDur:" + totalDlDur, false
        );

        return obj;
    }

    /**
     * Turns zlib-deflated Base64 text back into a UTF-8 string. If Base64 decoding or charset
     * conversion fails, the inflated text is returned rather than null. The url argument is only
     * written to the log.
     */
    public static String inflateAndDecode(byte[] data, String url)
    {
        Log.e("stopMe", url);

        String s = null;
        try
        {
            s = inflate(data);
            byte[] decodedData = Base64.decode(s, Base64.DEFAULT);
            s = new String(decodedData, "UTF-8");
        }
        catch (Exception e) {
            Utils.log_e(TAG, "Unable to inflate and decode stream", false);
        }

        return s;
    }

    /**
     * Inflates zlib data to a String in 64-byte chunks, each converted with the platform default
     * charset. Errors are logged and whatever was read so far is returned, which may be an empty
     * string but never null.
     */
    public static String inflate(byte[] data) {
        StringBuilder sb = new StringBuilder();
        ByteArrayInputStream bais = null;
        InflaterInputStream iis = null;

        try
        {
            bais = new ByteArrayInputStream(data);
            iis = new InflaterInputStream(bais, new Inflater());

            byte[] buffer = new byte[64];
            int readVal;
            while ((readVal = iis.read(buffer)) != -1)
            {
                sb.append(new String(buffer, 0, readVal));
            }
        }
        catch(Exception e) {
            Utils.log_e(TAG, "Unable to inflate stream: " + e.getMessage(), false);
        }
        finally {
            try {
                if(iis != null) iis.close();
                if(bais != null) bais.close();
            }
            catch (Exception e2) {}
        }
        return sb.toString();
    }

    /**
     * Inflates zlib data into an exact-size byte array. Returns null when the input is not valid
     * zlib data, which checkCacheForData relies on to tell raw entries from deflated ones.
     */
    public static byte[] inflateToBytes(byte[] data) {
        ByteArrayInputStream bais = null;
        InflaterInputStream iis = null;
        byte[] retVal = null;

        try
        {
            bais = new ByteArrayInputStream(data);
            iis = new InflaterInputStream(bais, new Inflater(), 1024);

            retVal = readStream(iis, 1024);
        }
        catch(Exception e) {
            Utils.log_e(TAG, "Unable to inflate to bytes: " + e.getMessage(), e, false);
        }
        finally {
            try {
                if(iis != null) iis.close();
                if(bais != null) bais.close();
            }
            catch (Exception e2) {}
        }
        return retVal;
    }

    /**
     * Compresses into the zlib format that Inflater reads by default, matching inflate and
     * inflateToBytes. finish() must come before toByteArray, or the trailing compressed block
     * would be missing. Returns null on failure, including null input.
     */
    public static byte[] deflate(byte[] data) {
        ByteArrayOutputStream out = null;
        DeflaterOutputStream dos = null;

        try
        {
            out = new ByteArrayOutputStream();
            dos = new DeflaterOutputStream(out);
            dos.write(data, 0, data.length);
            dos.finish();
            return out.toByteArray();
        }
        catch(Exception e) {
            Utils.log_e(TAG, "Unable to deflate stream: " + e.getMessage(), e, false);
        }
        finally {
            try {
                if(dos != null) dos.close();
                if(out != null) out.close();
            }
            catch (Exception e2) {}
        }

        return null;
    }

    /**
     * Same as deflate but writes the gzip format, which only inflateGzip can reverse; the zlib
     * inflaters here do not accept it.
     */
    public static byte[] deflateGzip(byte[] data) {
        ByteArrayOutputStream out = null;
        GZIPOutputStream dos = null;

        try
        {
            out = new ByteArrayOutputStream();
            dos = new GZIPOutputStream(out);
            dos.write(data, 0, data.length);
            dos.finish();
            return out.toByteArray();
        }
        catch(Exception e) {
            Utils.log_e(TAG, "Unable to deflate Gzip stream: " + e.getMessage(), e, false);
        }
        finally {
            try {
                if(dos != null) dos.close();
                if(out != null) out.close();
            }
            catch (Exception e2) {}
        }

        return null;
    }

    /**
     * GZIPInputStream reads and checks the gzip header in its constructor, so non-gzip input fails
     * there and this returns null.
     */
    public static byte[] inflateGzip(byte[] data) {
        ByteArrayInputStream bais = null;
        GZIPInputStream iis = null;

        try
        {
            bais = new ByteArrayInputStream(data);
            iis = new GZIPInputStream(bais, 1024);
            return readStream(iis, 1024);
        }
        catch(Exception e) {
            Utils.log_e(TAG, "Unable to inflate Gzip stream: " + e.getMessage(), e, false);
        }
        finally {
            try {
                if(iis != null) iis.close();
                if(bais != null) bais.close();
            }
            catch (Exception e2) {}
        }
        return null;
    }

    /**
     * Accepts any InflaterInputStream, which includes GZIPInputStream. The result grows by one
     * copy per chunk read; for example, three full 1024-byte reads build arrays of 1024, 2048 and
     * 3072 bytes.
     */
    private static byte[] readStream(InflaterInputStream iis, int buffSize) throws java.io.IOException {
        byte[] retVal = new byte[0];
        int readVal;
        byte[] buffer = new byte[buffSize];

        while ((readVal = iis.read(buffer, 0, buffer.length)) != -1)
        {
            byte[] temp = new byte[retVal.length + readVal];
            System.arraycopy(retVal, 0, temp, 0, retVal.length);
            System.arraycopy(buffer, 0, temp, retVal.length, readVal);
            retVal = temp;
        }
        return retVal;
    }

    /**
     * Once the flag is true it stays true until a successful request calls
     * setNetworkStatus(false). When the system reports no active connected network, this sets the
     * flag and shows the no-connection message directly, without notifying the listeners. Errors
     * while asking the system are ignored and the current flag is returned.
     */
    public static boolean isOffline(Context ctx)
    {
        if (_isOffline) return true;

        try
        {
            ConnectivityManager cm = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if(ni == null || !ni.isConnected()) {
                _isOffline = true;
                MyNewsActivity.showNoConnectionMessage();
            }
        }
        catch(Exception ex) {}

        return _isOffline;
    }

    /**
     * Listener ids are handed out in increasing order and never reused, so removing one listener
     * cannot affect another.
     */
    private static int _networkCallbacksCounter = 0;
    private static Map<Integer, iOnNetworkStateChanged> _networkCallbacks = new HashMap<Integer, iOnNetworkStateChanged>();
    private static Timer _networkTimer = null;
    public static int addOnNetworkStateChangedListener(iOnNetworkStateChanged listener) {
        _networkCallbacks.put(_networkCallbacksCounter, listener);
        return _networkCallbacksCounter++;
    }
    public static void removeOnNetworkStateChangedListener(int cbIndex) {
        // The int is boxed to an Integer, so this removes by key; an unknown id does nothing.
        _networkCallbacks.remove(cbIndex);
    }

    /**
     * Does nothing unless the state actually changes, so repeated failures or successes do not
     * re-show the message or re-notify listeners.
     */
    private static void setNetworkStatus(boolean isOffline)
    {
        if(_isOffline == isOffline) return; // No Change
        Utils.log_d(TAG, "Network status changed from " + ((_isOffline) ? "Offline" : "Online") + " to " + ((isOffline) ? "Offline" : "Online"), false);
        _isOffline = isOffline;

        if(_networkTimer != null)
            _networkTimer.cancel();

        if(_isOffline) {
            MyNewsActivity.showNoConnectionMessage();
        } else {
            MyNewsActivity.hideNoConnectionMessage();
        }

        // Listeners are called on whatever thread ran the request. A listener that throws does not
        // stop the others from being called.
        for(iOnNetworkStateChanged onNetworkStateChanged : _networkCallbacks.values())
        {
            if(onNetworkStateChanged == null) continue; // Skip
            try
            {
                onNetworkStateChanged.onNetworkStateChanged(_isOffline);
            }
            catch(Exception ex) {}
        }
    }

    /**
     * May call onComplete twice: first at once with disk data (isDisk true), then with the network
     * result (isDisk false). In disc-only mode only the first call can happen. The network request
     * runs on AsyncTask's thread pool, so onPreExecute and onPostExecute run on the thread
     * AsyncTask posts callbacks to.
     */
    public static void stream(final String webAddress, final DownloadOptions dlOptions, final iOnDownloadComplete onDownloadCompleteListener)
    {
        // Pull out data if needed
        byte[] diskData = null;
        if(dlOptions != null && dlOptions.CheckDisk()) {
            // This disk read runs on the calling thread, before any background work starts.
            diskData = stream(webAddress, DownloadOptions.discOnly());
        }

        if(diskData != null) {
            onDownloadCompleteListener.onComplete(diskData, true);
        }

        if(dlOptions != null &&  dlOptions.discOnlySet())
            return; // Data was disk only

        // Handle download
        new AsyncTask<Void, Void, byte[]>() {

            @Override
            protected void onPreExecute() {
                onDownloadCompleteListener.onDownloadStarted();
            }

            @Override
            protected byte[] doInBackground(Void... voids) {

                // Handle save response
                DownloadOptions tmpDlOptions = null;
                // Only the saveResponse flag is carried over; CacheString, headers, post data and
                // the other options in dlOptions are not passed to this request.
                if(dlOptions != null)
                    tmpDlOptions = DownloadOptions.saveResponse(dlOptions.saveResponse());

                // Download data
                return stream(webAddress, tmpDlOptions);
            }

            @Override
            protected void onPostExecute(byte[] data) {
                // Callback to on complete
                onDownloadCompleteListener.onComplete(data, false);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reads under the same lock as writers so the polling loop sees entries being added and
     * removed consistently.
     */
    private static Downloading getDownloading(String key) {
        synchronized (_downloading) {
            return _downloading.get(key);
        }
    }

    /**
     * One shared request. Count is the number of threads waiting on it, including the one
     * downloading. Data and ReturnNull are volatile because waiters poll them outside the lock
     * while the owner writes them.
     */
    private static class Downloading
    {
        public String Key = "";
        public int Count = 0;
        public volatile byte[] Data = null;
        public volatile boolean ReturnNull = false;
        public Downloading(String key) {
            Key = key;
        }
        public void subscribe() {
            synchronized (_downloading) {
                Count++;
            }
        }
        public void unsubscribe() {
            synchronized (_downloading) {
                // The count is clamped at zero, and the entry is removed when the last subscriber
                // leaves. Later requests for the key then start a new download instead of reusing
                // an old result.
                if(--Count < 0) Count = 0;
                if(Count == 0) _downloading.remove(Key);
            }
        }
    }
}
