/*
 * Static helpers used across the app: blank-string checks, path joining, JSON array conversion,
 * reading numbers from a Bundle, Java serialization to and from hex, date parsing and tick
 * conversion, resource lookup by reflection, a time-limited in-memory cache, logging, launching a
 * sign-in screen and setting Crashlytics custom data. The only mutable shared state is the cache
 * map, which is locked on itself. The log methods are synchronized on the class and are also
 * called by Deserialize, Serialize and getResourceId when they fail. isNEW is the blank check
 * reused by decodeAndUnescape, fromHex and the sign-in launchers.
 */
package com.quavazo.mynews360.logic;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.LongSparseArray;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.quavazo.mynews360.InfoActivity;
import com.quavazo.mynews360.MyNewsApp;
import com.quavazo.mynews360.PianoSignInActivity;
import com.quavazo.mynews360.R;
import com.quavazo.mynews360.SignInActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

@SuppressWarnings("DeprecatedIsStillUsed")
public class Utils {

    /**
     * Offset added by getWindowsTicks after the millisecond count is scaled, so an instant of 0 ms
     * maps to exactly this value.
     */
    private static final long WINDOWS_TICKS_TO_EPOCH = 621355968000000000L;
    /**
     * Each millisecond becomes 10000 ticks, so one second adds 10,000,000.
     */
    private static final long TICKS_PER_MILLISECOND = 10000;

    /**
     * Accepts a local part of letters, digits and ._%+-, then one or more dot-terminated labels,
     * then a final label of 2 to 4 letters, ignoring case; a final label of five or more letters
     * fails.
     */
    private static final Pattern EMAIL_PATTERN = Pattern.compile(
            "^[A-Z0-9._%+-]+@(?:[A-Z0-9-]+\\.)+[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE);
    private static final AtomicInteger NEXT_GENERATED_ID = new AtomicInteger(1);

    /**
     * Used by tryParseDate: the first of these date patterns that parses is combined with each
     * separator and then each time pattern, in array order.
     */
    private static final String[] DATE_FORMATS = { "yyyy-M-d", "yyyy/M/d", "M/d/yyyy", "M-d-yyyy" };
    private static final String[] DATE_TIME_SEPARATORS = { "'T'" };
    private static final String[] TIME_FORMATS = { "H:m:s.SSSSSSSSSSz", "H:m:ssz", "H:m:sz", "H:m:s.S", "H:m:s" };

    /**
     * True for null, for an empty sequence and for one made only of whitespace, so "  \t" gives
     * true and " a " gives false.
     */
    public static boolean isNEW(@Nullable CharSequence cs) {
        if (cs == null)
            return true;
        for (int i = 0; i < cs.length(); i++) {
            if (!Character.isWhitespace(cs.charAt(i)))
                return false;
        }
        return true;
    }

    /**
     * @deprecated Use {@link #isNEW(CharSequence)} instead
     */
    @Deprecated
    public static boolean isNullEmptyOrWhiteSpace(@Nullable CharSequence cs) {
        if (cs == null)
            return true;
        for (int i = 0; i < cs.length(); i++) {
            if (!Character.isWhitespace(cs.charAt(i)))
                return false;
        }
        return true;
    }

    /**
     * Joins the parts with single slashes and skips null parts, e.g. (true, "api", "/news/",
     * "img.png") gives "/api/news/img.png"; leadingSlash must be non-null because it is unboxed.
     */
    public static String combinePaths(Boolean leadingSlash, Object... paths){
        StringBuilder path = new StringBuilder(leadingSlash ? "/" : "");
        for(int i = 0; i< paths.length; i++){
            if(paths[i] != null){
                String p = paths[i].toString();
                // Only the final part, and only if it contains a dot, is treated as a file name:
                // it gets no trailing slash and ends the loop.
                if(i == paths.length - 1 && p.contains(".")){
                    path.append(p.substring(p.startsWith("/") ? 1 : 0));
                    break;
                }
                // Every other part ends with a slash, so a result whose last part has no dot, or
                // whose last part is null, ends in "/".
                if(!p.endsWith("/")){
                    p = p + "/";
                }
                // Only one leading slash is removed, so "//x" still adds "/x/".
                path.append(p.substring(p.startsWith("/") ? 1 : 0));
            }
        }
        return path.toString();
    }

    /**
     * All-or-nothing: if any element cannot be read as a long the whole result is null, never a
     * partial list.
     */
    public static ArrayList<Long> jsonArrayToLongList(JSONArray jsonArray){
        ArrayList<Long> longs = new ArrayList<>();

        for(int i = 0; i < jsonArray.length(); i++){
            try{
                longs.add(jsonArray.getLong(i));
            }
            catch(Exception e){
                return null;
            }
        }

        return longs;
    }

    /**
     * Returns null when the text does not parse as a JSON array; otherwise the same rules as the
     * JSONArray overload apply.
     */
    public static ArrayList<Long> jsonArrayToLongList(String jsonArrayStr){
        JSONArray jsonArray;

        try {
            jsonArray = new JSONArray(jsonArrayStr);
        }
        catch(JSONException jsone){
            return null;
        }

        return jsonArrayToLongList(jsonArray);
    }

    public static ArrayList<String> jsonArrayToStringList(JSONArray jsonArray){
        return jsonArrayToStringList(jsonArray, null, true);
    }

    public static ArrayList<String> jsonArrayToStringList(JSONArray jsonArray, ArrayList<String> onError){
        return jsonArrayToStringList(jsonArray, onError, false);
    }

    /**
     * With alwaysThrow a null array throws NullPointerException and an unreadable element throws
     * RuntimeException; without it a null array returns onError and unreadable elements are
     * skipped, so the list can be shorter than the array.
     */
    public static ArrayList<String> jsonArrayToStringList(JSONArray jsonArray, @Nullable ArrayList<String> onError, boolean alwaysThrow){
        ArrayList<String> strings = new ArrayList<>();

        if(jsonArray == null){
            if(alwaysThrow)
                throw new NullPointerException("jsonArray == null");
            else
                return onError;
        }

        for(int i = 0; i < jsonArray.length(); i++){
            try{
                strings.add(jsonArray.getString(i));
            }
            catch(Exception e){
                if(alwaysThrow)
                    throw new RuntimeException("" + e.getMessage());
            }
        }

        return strings;
    }

    /**
     * Decodes the bytes as UTF-8 and returns null if decoding throws, for example when bytes is
     * null.
     */
    @Nullable
    public static String convertBytesToString(byte[] bytes){
        String strBytes = null;
        try {
            strBytes = new String(bytes, "UTF-8");
        } catch (Exception e){
            e.printStackTrace();
        }
        return strBytes;
    }

    /**
     * Returns null whenever the JsonArray constructor throws, after printing the stack trace.
     */
    @Nullable
    public static JsonArray convertStringToJsonArray(String str){
        try {
            return new JsonArray(str);
        } catch (JSONException e){
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null for a null list. Because the array is created before the loop, an exception
     * from toJson returns the elements added so far.
     */
    @Nullable
    public static JSONArray buildJsonArray(ArrayList<? extends IJsonable> list){
        if(list == null)
            return null;
        JSONArray json = null;
        try{
            json = new JSONArray();
            for(int i = 0; i < list.size(); i++){
                json.put(list.get(i).toJson());
            }
        }
        catch(Exception e){ }
        return json;
    }

    @Nullable
    public static JsonObject convertStringToJsonObject(String str){
        try {
            return new JsonObject(str);
        } catch (JSONException e){
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    @NonNull
    public static String decodeAndUnescape(CharSequence charSequence){
        return decodeAndUnescape(charSequence, false);
    }

    /**
     * Blank input gives "". Otherwise the text is URL-decoded, backslash-escaped quotes become
     * plain quotes, and the HtmlEntities replacement runs last.
     */
    @NonNull
    public static String decodeAndUnescape(CharSequence charSequence, boolean keepLineBreaks){
        if(isNEW(charSequence))
            return "";
        charSequence = Uri.decode(charSequence.toString())
                .replace("\\\'", "\'")
                .replace("\\\"", "\"")
                .replace("\\\"", "\"");
        // The HTML pass turns markup into plain text; in HTML rendering raw line breaks collapse
        // to spaces, so callers that need them pass keepLineBreaks to skip this pass.
        if(!keepLineBreaks)
            charSequence = HtmlCompat.fromHtml(charSequence.toString(), 0).toString();
        return HtmlEntities.replace(charSequence.toString());
    }

    /**
     * Returns "" when the text is not an integer.
     */
    public static String getCardinal(String c){
        try {
            return getCardinal(Integer.parseInt(c));
        }
        catch(Exception e){
            return "";
        }
    }

    /**
     * Returns the English ordinal suffix; 11, 12 and 13 modulo 100 are checked first, so 111 gives
     * "th" while 21 gives "st" and 102 gives "nd".
     */
    public static String getCardinal(int c){
        switch(c % 100){
            case 11: case 12: case 13: return "th";
        }
        switch(c % 10){
            case 1: return "st";
            case 2: return "nd";
            case 3: return "rd";
            // A negative number has a negative remainder, so -1 falls through to "th".
            default: return "th";
        }
    }

    public static boolean isValidEmail(String email) {
        return EMAIL_PATTERN.matcher(email).matches();
    }

    public static String formatUrl(String url){
        if(url == null)
            return null;

        StringBuilder builder = new StringBuilder();

        if(!url.startsWith("http://") && !url.startsWith("https://"))
            builder.append("http://");

        builder.append(url);
        if(!url.endsWith("/"))
            builder.append("/");

        return builder.toString();
    }

    /**
     * Does nothing for a null view; otherwise the listener is removed from that view's current
     * ViewTreeObserver.
     */
    public static void removeGlobalListener(View anchorView, ViewTreeObserver.OnGlobalLayoutListener listener){
        if(anchorView == null)
            return;
        anchorView.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }

    /**
     * Tries int, long, String, short and float in that order. A typed Bundle read returns the
     * default when the stored type differs, so each read uses -1 as a "not this type" marker.
     */
    public static String getExtraNumber(Bundle extras, String key){
        if(extras == null || key == null || !extras.containsKey(key))
            return null;
        // A stored value of exactly -1 looks missing to every typed read: an int -1 passes through
        // all five reads and the method returns null. A double value is never read.
        int num = extras.getInt(key, -1);
        if(num != -1)
            return Integer.toString(num);
        long lnum = extras.getLong(key, -1);
        if(lnum != -1)
            return Long.toString(lnum);
        String snum = extras.getString(key);
        if(snum != null)
            return snum;
        short ssnum = extras.getShort(key, (short)-1);
        if(ssnum != -1)
            return Short.toString(ssnum);
        float fnum = extras.getFloat(key, -1);
        if(fnum != -1)
            return Float.toString(fnum);
        return null;
    }

    /**
     * Same order as the String overload, but returns a double and falls back to the given default
     * instead of null; a String is parsed as a double.
     */
    public static double getExtraNumber(Bundle extras, String key, double defValueIfAllEverythingFailsMiserably){
        if(extras == null || key == null || !extras.containsKey(key))
            return defValueIfAllEverythingFailsMiserably;

        double num = extras.getInt(key, -1);
        if(num != -1)
            return num;
        num = extras.getLong(key, -1);
        if(num != -1)
            return num;
        String snum = extras.getString(key);
        // A String that does not parse is turned into -1 so it falls through to the later reads,
        // like a stored -1.
        if(snum != null) {
            try{
                num = Double.parseDouble(snum);
            }catch(Exception e){
                num = -1;
            }
            if(num != -1)
                return num;
        }
        num = extras.getShort(key, (short)-1);
        if(num != -1)
            return num;
        num = extras.getFloat(key, -1);
        if(num != -1)
            return num;
        return defValueIfAllEverythingFailsMiserably;
    }

    /**
     * Both null gives true, exactly one null gives false, and otherwise left's equals decides.
     */
    public static <T> boolean safeEquals(@Nullable T left, @Nullable T right){
        if(left == null && right == null)
            return true;
        return left != null && left.equals(right);
    }

    /**
     * Returns null for blank or odd-length hex, because fromHex rejects it, or when Deserialize
     * fails.
     */
    public static Object DeserializeFromHex(String hexRep){
        byte[] serializedData = fromHex(hexRep);
        if(serializedData == null)
            return null;
        return Deserialize(serializedData);
    }

    /**
     * Reads one object with Java serialization. Any exception is logged with the error log call,
     * debugOnly false, and null is returned.
     */
    public static Object Deserialize(byte[] serializedData){
        ObjectInputStream inputStream = null;
        Object obj = null;
        try{
            inputStream = new ObjectInputStream(new ByteArrayInputStream(serializedData));
            obj = inputStream.readObject();
        }
        catch(Exception e){
            log_e(TAG, "Deserialize error: " + e.getMessage(), false);
        }
        finally {
            try { inputStream.close(); }
            catch (Exception e) { }
        }
        return obj;
    }

    /**
     * Returns null only when Serialize returns null; otherwise the bytes become uppercase hex.
     */
    public static String SerializeToHex(Serializable obj){
        byte[] serialized = Serialize(obj);
        if(serialized == null)
            return null;
        return toHex(serialized);
    }

    /**
     * toByteArray is read only after close, so any data still buffered in the object stream has
     * been written into byteStream.
     */
    public static byte[] Serialize(Serializable obj){
        ObjectOutputStream objStream = null;
        ByteArrayOutputStream byteStream = null;
        try{
            byteStream = new ByteArrayOutputStream();
            objStream = new ObjectOutputStream(byteStream);
            objStream.writeObject(obj);
        }
        catch(Exception e){
            log_e(TAG, "Serialize error: " + e.getMessage(), false);
        }
        finally {
            try { objStream.close(); }
            catch (Exception e) { }
        }
        // byteStream is null only if its own construction failed. If writeObject fails, the bytes
        // written so far are still returned.
        if(byteStream == null)
            return null;
        return byteStream.toByteArray();
    }

    /**
     * Two uppercase hex digits per byte. Formatting a negative byte gives its unsigned value, so
     * {10, -1} gives "0AFF".
     */
    public static String toHex(byte[] bytes){
        StringBuilder sb = new StringBuilder();
        for(byte b : bytes)
            sb.append(String.format("%02X", b));
        return sb.toString();
    }

    /**
     * Reverse of toHex; letters may be upper or lower case.
     */
    public static byte[] fromHex(String hexRep){
        if(isNEW(hexRep) || hexRep.length() % 2 != 0)
            return null;

        byte[] serializedData = new byte[hexRep.length() / 2];

        // High digit shifted left four bits plus low digit: "FF" gives (15<<4)+15 = 255, which the
        // byte cast stores as -1.
        for(int i = 0; i < hexRep.length(); i += 2)
            serializedData[i / 2] = (byte)((Character.digit(hexRep.charAt(i), 16) << 4) + Character.digit(hexRep.charAt(i+1), 16));

        return serializedData;
    }

    public static Drawable getDrawable(Context context, @DrawableRes int id){
        return ContextCompat.getDrawable(context, id);
    }

    public static int getColor(Context context, @ColorRes int id){
        return getColor(context.getResources(), id);
    }

    /**
     * Color.parseColor throws IllegalArgumentException when the string is not a colour it
     * recognises, such as #RRGGBB or #AARRGGBB.
     */
    public static int getColor(Resources resources, @ColorRes int id){
        // Colors are stored as strings and parsed here
        return Color.parseColor(resources.getString(id));
    }

    /**
     * Uses a lenient formatter and returns null on any failure, including a bad pattern or null
     * input.
     */
    public static Calendar tryParseDate(String date, String pattern){
        try {
            Date parsedDate = new SimpleDateFormat(pattern).parse(date);
            Calendar cal = Calendar.getInstance();
            cal.setTime(parsedDate);
            return cal;
        } catch(Exception e){ }
        return null;
    }

    /**
     * SimpleDateFormat.parse only needs a matching prefix, so the date-only probe succeeds on text
     * that continues with a time. The probe is strict, so out-of-range fields are rejected rather
     * than rolled over.
     */
    public static Calendar tryParseDate(String date){
        // First, determine the correct date format
        String format = null;
        for(String f : DATE_FORMATS) {
            try {
                SimpleDateFormat probe = new SimpleDateFormat(f);
                probe.setLenient(false);
                probe.parse(date);
                format = f;
                break;
            }catch(Exception e){ }
        }
        // The date part alone never decides the result; every combined pattern needs the literal T
        // and a time, so input without them returns null.
        if(format == null)
            return null;

        // Next, try date + separator + time format
        Date resultingDate = null;
        // The first combined pattern that parses wins, so the time patterns are tried from most to
        // least specific.
        for(String sep : DATE_TIME_SEPARATORS) {
            for (String tf : TIME_FORMATS) {
                try {
                    resultingDate = new SimpleDateFormat(format + sep + tf).parse(date);
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(resultingDate);
                    return cal;
                } catch (Exception e) {
                }
            }
        }

        return null;
    }

    /**
     * Same as tryParseDate but throws, with an error offset of 0, instead of returning null.
     */
    public static Calendar parseDate(String date) throws ParseException{
        Calendar cal = tryParseDate(date);
        if(cal == null)
            throw new ParseException("Invalid date or of unknown format", 0);
        return cal;
    }

    /**
     * A null calendar gives null. A pattern that SimpleDateFormat rejects falls back to
     * Calendar.toString rather than throwing.
     */
    public static String formatDate(Calendar date, String pattern){
        if(date == null)
            return null;
        try {
            return new SimpleDateFormat(pattern).format(date.getTime());
        } catch(Exception e){ }
        return date.toString();
    }

    /**
     * Example: an instant 1 second after the epoch gives the offset plus 1000 × 10000 = 10,000,000
     * ticks; earlier instants subtract from the offset.
     */
    public static long getWindowsTicks(Calendar calendar){
        return WINDOWS_TICKS_TO_EPOCH + (calendar.getTimeInMillis() * TICKS_PER_MILLISECOND);
    }

    public static int getDrawableId(String resourceName){
        return getResourceId(R.drawable.class, resourceName);
    }

    /**
     * Looks up a static int field by name on a resource class. If the name does not exist or
     * cannot be read, the method logs the error, debugOnly false, and returns -1.
     */
    public static int getResourceId(Class<?> resourceClass, String resourceName){
        int resId = -1;
        try {
            Field id = resourceClass.getDeclaredField(resourceName);
            // For a static field the object passed to getInt is ignored, so passing the Field
            // itself still reads the value.
            resId = id.getInt(id);
        }
        catch(Exception e) {
            final String TAG = ":Utils:";
            Utils.log_e(TAG, "Invalid Resource (" + resourceName + "): " + e.getMessage(), e, false);
        }
        return resId;
    }

    private static final String DISC_LOG_STAMP_FORMAT = "MMM dd hh:mm:ss.SSS a";

    /**
     * Supplies the value on a cache miss in performCache.
     */
    public interface iCachePerformer<T>{
        T perform();
    }

    /**
     * Holds a cached value with its absolute expiry time in epoch milliseconds.
     */
    private static class CacheObj<T> {
        private long EndStamp;

        public T Value;

        private CacheObj(T value, long endStamp){
            Value = value;
            EndStamp = endStamp;
        }
    }

    /**
     * Keyed by caller-chosen ids; every access is synchronized on this map.
     */
    private static final LongSparseArray<CacheObj> _cache = new LongSparseArray<>();

    /**
     * Stores the value with expiry now + durationMS and replaces any entry with the same id.
     */
    private static <T> void cache(long id, T value, long durationMS){
        synchronized (_cache){
            _cache.put(id, new CacheObj(value, Calendar.getInstance().getTimeInMillis() + durationMS));
        }
    }

    private static <T> CacheObj<T> fromCache(long id){
        synchronized (_cache){
            CacheObj obj = _cache.get(id);
            // An entry expires when its end time is at or before now; it is removed and null is
            // returned. With durationMS 0, the next lookup already misses.
            if(obj != null && obj.EndStamp <= Calendar.getInstance().getTimeInMillis()) {
                _cache.remove(id);
                return null;
            }
            return obj;
        }
    }

    /**
     * Returns the cached value if it is unexpired and non-null; otherwise it calls performer and
     * caches the result unless the result is null and cacheNulls is false.
     */
    public static <T> T performCache(long id, long durationMS, boolean cacheNulls, iCachePerformer<T> performer){
        CacheObj<T> obj = fromCache(id);
        // A cached null counts as a miss, so performer runs again even when cacheNulls stored it.
        if(obj != null && obj.Value != null)
            return obj.Value;

        // performer runs outside the lock, so concurrent misses on one id can each compute, and
        // the last put wins.
        T value = performer.perform();

        if(cacheNulls || value != null){
            cache(id, value, durationMS);
        }

        return value;
    }

    /**
     * Folds the millisecond time the same way as the long overload; null gives 0.
     */
    public static int hashCode(Calendar calendar){
        if(calendar == null)
            return 0;
        long msSinceEpoch = calendar.getTimeInMillis();
        return (int)(msSinceEpoch ^ (msSinceEpoch >>> 32));
    }

    /**
     * XORs the high 32 bits into the low 32: 0x100000001 gives 1 ^ 1 = 0.
     */
    public static int hashCode(long l){
        return (int)(l ^ (l >>> 32));
    }

    public static int hashCode(String str){
        if(str == null)
            return 0;
        return str.hashCode();
    }

    public static int hashCode(byte[] bytes){
        if(bytes == null)
            return 0;
        return Arrays.hashCode(bytes);
    }

    /**
     * Compares instants with compareTo; both null gives true and one null gives false.
     */
    public static boolean compare(Calendar left, Calendar right){
        if(left == null && right == null)
            return true;
        return left != null && right != null && left.compareTo(right) == 0;
    }

    /**
     * debugOnly limits the Logcat output to debug builds. The disk log is written either way, and
     * it receives only the tag and message, not the exception.
     */
    public static synchronized void log_e(String tag, String msg, Exception exception, boolean debugOnly){
        if(com.quavazo.mynews360.MyNewsApp.DEBUG || !debugOnly)
            Log.e(tag, msg, exception);
        InfoActivity.logToDisk(tag, msg);
    }

    public static synchronized void log_e(String tag, String msg, boolean debugOnly){
        if(com.quavazo.mynews360.MyNewsApp.DEBUG || !debugOnly)
            Log.e(tag, msg);
        InfoActivity.logToDisk(tag, msg);
    }

    public static synchronized void log_i(String tag, String msg, boolean debugOnly){
        if(com.quavazo.mynews360.MyNewsApp.DEBUG || !debugOnly)
            Log.i(tag, msg);
        InfoActivity.logToDisk(tag, msg);
    }

    public static synchronized void log_d(String tag, String msg, boolean debugOnly){
        if(com.quavazo.mynews360.MyNewsApp.DEBUG || !debugOnly)
            Log.d(tag, msg);
        InfoActivity.logToDisk(tag, msg);
    }

    public static void promptToSignIn(Activity activity){
        promptToSignIn(activity, (SignInActivity.OnComplete)null);
    }

    /**
     * Launches the first sign-in activity only when both configured id and secret values are
     * non-blank, otherwise the other one. A non-null listener is registered on the launched
     * class's companion.
     */
    public static void promptToSignIn(Activity activity, SignInActivity.OnComplete onComplete){
        AppConfig config = AppConfig.Companion.getInstance(MyNewsApp.getReference());
        if(!isNEW(config.getPianoApplicationId()) && !isNEW(config.getPianoSecret())){
            ActivityLauncher.launchWithBackstack(activity, PianoSignInActivity.class);
            if(onComplete != null){
                PianoSignInActivity.Companion.setOnCompleteListener(onComplete);
            }
        }
        else {
            ActivityLauncher.launchWithBackstack(activity, SignInActivity.class);
            if (onComplete != null) {
                SignInActivity.Companion.setOnCompleteListener(onComplete);
            }
        }
    }

    /**
     * Same choice as the Activity overload, but launches from any Context and passes the extras to
     * the launched activity.
     */
    public static void promptToSignIn(Context context, SignInActivity.OnComplete onComplete, Bundle extras){
        AppConfig config = AppConfig.Companion.getInstance(MyNewsApp.getReference());
        if(!isNEW(config.getPianoApplicationId()) && !isNEW(config.getPianoSecret())){
            ActivityLauncher.launchWithBackstack(context, PianoSignInActivity.class, extras);
            if(onComplete != null){
                PianoSignInActivity.Companion.setOnCompleteListener(onComplete);
            }
        }
        else {
            ActivityLauncher.launchWithBackstack(context, SignInActivity.class, extras);
            if (onComplete != null) {
                SignInActivity.Companion.setOnCompleteListener(onComplete);
            }
        }
    }

    /**
     * Builds "<edition>_<date>.pdf"; a null argument appears as the text "null".
     */
    public static String createEEditionPdfFilename(String edition, String date){
        return String.format("%s_%s.pdf", edition, date);
    }

    /**
     * Tag used by the log calls in Deserialize and Serialize.
     */
    private static final String TAG = ":Utils:";

    /**
     * The single Crashlytics key that setCrashlyticsCustomData flattens all entries into.
     */
    private static final String ADDITIONAL_APP_DATA = "AdditionalAppData";

    /**
     * Writes every entry under one key as "key: value" joined by ", " in the map's iteration
     * order, e.g. a→1, b→2 gives "a: 1, b: 2". An empty map gives "", and each call replaces the
     * previous value.
     */
    public static void setCrashlyticsCustomData(Map<String,String> customData){
        StringBuilder value = new StringBuilder();
        Iterator<Map.Entry<String,String>> iter = customData.entrySet().iterator();
        while(iter.hasNext()){
            Map.Entry<String,String> entry = iter.next();
            value.append(String.format("%s: %s", entry.getKey(), entry.getValue()));
            if(iter.hasNext())
                value.append(", ");
        }
        FirebaseCrashlytics.getInstance().setCustomKey(ADDITIONAL_APP_DATA, value.toString());
    }

    /**
     * Sets the same key to "" rather than removing it.
     */
    public static void clearCrashlyticsCustomData(){
        FirebaseCrashlytics.getInstance().setCustomKey(ADDITIONAL_APP_DATA, "");
    }
}
