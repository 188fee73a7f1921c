/*
 * Models a redemption campaign from the server, and keeps the app-wide campaign list plus a stored
 * record of which campaigns have been triggered. downloadOffers fetches the active list and parses
 * it through the two parse methods. It then drops instant-influx and expired entries, attaches
 * advertisers, sets the public Has* flags and publishes the result in _offers, which every static
 * query reads. Triggering stores an offer's hashCode in a string set in the "offer_settings"
 * preferences; getTriggeredOffers maps those hashes back to current _offers, and the visible,
 * active and inactive geo queries and getEndDate build on it. Instance methods redeem, reserve or
 * cancel amounts, and static currency settings shape every formatted value.
 */
package com.quavazo.mynews360.logic.offers;

import android.content.SharedPreferences;

import com.quavazo.mynews360.MyNewsApp;
import com.quavazo.mynews360.logic.Api;
import com.quavazo.mynews360.logic.Api360;
import com.quavazo.mynews360.logic.DownloadOptions;
import com.quavazo.mynews360.logic.JsonArray;
import com.quavazo.mynews360.logic.JsonObject;
import com.quavazo.mynews360.logic.User;
import com.quavazo.mynews360.logic.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public class Offer implements Serializable
    {
    private static final String TAG = ":Offer:";
    /**
     * Set only by enable(); no method here sets it back to false, and it is read only by
     * isEnabled.
     */
    private static boolean _enabled = false; // Is the "offer" module enabled?

    // API parameters.

    private static final String OFFER_LIST_URL = "campaign/get/list/";
    private static final String OFFER_SINGLE_URL = "campaign/get/info/";
    /**
     * Redeem and reserve requests send negative amounts; cancel posts a positive amount to
     * RESERVE_URL rather than having its own path.
     */
    private static final String REDEEM_URL = "transaction/create/redeem/";
    private static final String RESERVE_URL = "transaction/create/reserve/";
        
    // Internal values and methods.

    private static final Object TRIGGER_OFFERS_LOCK = new Object();
    /**
     * Last list accepted by downloadOffers. It is null until the first successful download and is
     * left unchanged when a later download fails. While it is null, every static query returns an
     * empty list.
     */
    private static ArrayList<Offer> _offers;
    protected long _id;
    /**
     * Filled lazily by downloadAdvertiser and stays null if that download fails; getName,
     * getGeoVenues and toString each handle the null case.
     */
    protected Advertiser _advertiser;
    protected long _advertiserId;
    protected String _name;
    protected Calendar _startDate;
    protected Calendar _endDate;
    protected Calendar _offerWindow; // Datetime, expire offer use it offer after triggered
    /**
     * Copied from _offerWindow in parse, or 0 when the campaign has no window.
     */
    protected long _offerWindowEpoch; // Epoch value of offer window
    protected Type _type;
    protected String _description;
    protected String _influxPushMessage;
    protected String _passcode;
    protected PassCodeType _passType;
    protected double _redemptionValue;
    protected double _redeemWindow;
    protected double _usedCredit;
    protected long _numberOfRedemptions;
    protected long _usedRedemptions;
    protected long _influxPromotionsAllowed;
    protected long _influxPromotionsUsed;
    protected double _geoRadiusMiles;
    protected boolean _partialCreditRedemption;
    protected String _campaignTypeString;
    protected double _availableCredit;
    protected long _influxPromotionsAvailable;
    /**
     * Venues from the GeoVenues array; getGeoVenues falls back to the advertiser's locations when
     * this is null or empty.
     */
    protected ArrayList<Location> _venues;
    /**
     * Currency settings shared by every formatted value of offers and transactions; changed only
     * through setCurrencyFormat, which turns null into an empty string.
     */
    private static String _prefix = "";
    private static String _suffix = "";
    private static boolean _formatAsMoney = false;
    
    /**
     * Private so that instances come only from parse, which fills every parsed field.
     */
    private Offer() {}

    // Parse an individual offer from JsonObject.

    private static Offer parse (JsonObject json)
        {
        // Returns null for null input, for any key that makes a getter throw, or for an
        // out-of-range type code; both download paths treat null as an offer to skip.
        if (json == null)
            return null;

        long id;
        long advertiserId;
        String name;
        Calendar startDate;
        Calendar endDate;
        Calendar offerWindow;
        Type type;
        String description;
        String influxPushMessage;
        String passcode;
        PassCodeType passType;
        double redemptionValue;
        double redeemWindow;
        double usedCredit;
        long numberOfRedemptions;
        long usedRedemptions;
        long influxPromotionsAllowed;
        long influxPromotionsUsed;
        double geoRadiusMiles;
        boolean partialCreditRedemption;
        String campaignTypeString;
        double availableCredit;
        long influxPromotionsAvailable;
        ArrayList<Location> venues;

        // Every key is read into a local first, so a getter that throws abandons the offer before
        // any object is built. OfferWindow is the only key read with optCalendar; all the others
        // use plain getters.
        try
            {
            id = json.getLong("Id");
            advertiserId = json.getLong("AdvertiserId");
            name = json.getString("Name");
            startDate = json.getCalendar("Start");
            endDate = json.getCalendar("End");
            offerWindow = json.optCalendar("OfferWindow");
            // An out-of-range type code gives a null type here, so such an offer is skipped.
            type = Type.from(json.getLong("Type"));
            if (type == null)
                return null;
            description = json.getString("Description");
            influxPushMessage = json.getString("InfluxPushMessage");
            passcode = json.getString("Passcode");
            passType = PassCodeType.from(json.getLong("PassType"));
            redemptionValue = json.getDouble("RedemptionValue");
            redeemWindow = json.getDouble("RedeemWindow");
            usedCredit = json.getDouble("UsedCredit");
            numberOfRedemptions = json.getLong("NumberOfRedemptions");
            usedRedemptions = json.getLong("UsedRedemptions");
            influxPromotionsAllowed = json.getLong("InfluxPromotionsAllowed");
            influxPromotionsUsed = json.getLong("InfluxPromotionsUsed");
            geoRadiusMiles = json.getDouble("GeoRadius");
            partialCreditRedemption = json.getBoolean("PartialCreditRedemption");
            campaignTypeString = json.getString("CampaignTypeString");
            availableCredit = json.getDouble("AvailableCredit");
            influxPromotionsAvailable = json.getLong("InfluxPromotionsAvailable");
            // Location.parse's result is stored as returned; getGeoVenues copes with a null or
            // empty list.
            venues = Location.parse(json.getJsonArray("GeoVenues"));
            }
        catch (Exception ex)
            {
            Utils.log_e(TAG, "parseError: " + ex.getMessage(), false);
            return null;
            }

        Offer offer = new Offer();

        offer._id = id;
        offer._advertiserId = advertiserId;
        offer._name = name;
        offer._startDate = startDate;
        offer._endDate = endDate;
        offer._offerWindow = offerWindow;
        // Epoch milliseconds of the window, or 0 when the key was absent.
        offer._offerWindowEpoch = offerWindow == null ? 0 : offerWindow.getTimeInMillis();
        offer._type = type;
        offer._description = description;
        offer._influxPushMessage = influxPushMessage;
        offer._passcode = passcode;
        offer._passType = passType;
        offer._redemptionValue = redemptionValue;
        offer._redeemWindow = redeemWindow;
        offer._usedCredit = usedCredit;
        offer._numberOfRedemptions = numberOfRedemptions;
        offer._usedRedemptions = usedRedemptions;
        offer._influxPromotionsAllowed = influxPromotionsAllowed;
        offer._influxPromotionsUsed = influxPromotionsUsed;
        offer._geoRadiusMiles = geoRadiusMiles;
        offer._partialCreditRedemption = partialCreditRedemption;
        offer._campaignTypeString = campaignTypeString;
        offer._availableCredit = availableCredit;
        offer._influxPromotionsAvailable = influxPromotionsAvailable;
        offer._venues = venues;

        return offer;
        }

    /**
     * Parses a whole list. One entry that is not an object, or any exception, discards everything
     * and returns null, while entries that parse to null are simply left out. Example: [valid, bad
     * type, valid] yields two offers, but [valid, 5] yields null.
     */
    private static ArrayList<Offer> parse (JsonArray json)
        {
        if (json == null)
            return null;

        ArrayList<Offer> offers = new ArrayList<>();

        try
            {
            for (int i = 0; i < json.length(); i ++)
                {
                JsonObject jo = json.getJsonObject(i);

                if (jo == null) // Somehow not an object.
                    return null; // If we couldn't download all of the offers, don't chance a partial list.

                Offer offer = parse(jo); // Hopefully, we were given a valid offer object.

                if (offer != null)
                    offers.add(offer);
                }
            }
        catch (Exception ex)
            {
            return null;
            }

        return offers;
        }

    // Returns true if user has at least one perk available.

    public static boolean HasOffers = false;

    // Returns true if user has at least one perk involving subscriber-redeem available.

    public static boolean HasSubscriberPerks = false;

    // Returns true if user has at least one "influx-based" perk available.

    public static boolean HasInflux = false;
    
    // Returns true if we have any geotargeted offers.

    public static boolean HasGeoTargeted = false;
    
    // Download all redemption campaigns for this company.

    public static void downloadOffers ()
        {
        // Hands the download to Utils.performCache; the performer below fetches, filters and
        // publishes the list.
        Utils.performCache(19836445L, 20000, true, new Utils.iCachePerformer<ArrayList<Offer>>()
            {
            @Override
            public ArrayList<Offer> perform ()
                {
                // The flags are cleared before the call, so a failed download leaves all of them
                // false while _offers keeps its previous list.
                HasOffers = false;
                HasSubscriberPerks = false;
                HasInflux = false;
                HasGeoTargeted = false;

                // Call API.

                Api api = new Api360(OFFER_LIST_URL, true);
                api.addParam("type", 0);
                api.addParam("activeOnly", "true");

                JsonArray json = api.downloadAsJsonArray();

                // Returning null here or below publishes nothing, because _offers is assigned only
                // at the end.
                if (json == null)
                    return null;

                ArrayList<Offer> offers = Offer.parse(json);

                if (offers == null)
                    return null;

                int size = offers.size();
                
                // Filter out any expired offers.

                for (int i = size - 1; i >= 0; i --)
                    {
                    // Walks backwards so that remove(i) never shifts an entry not yet visited.
                    // INSTANT_INFLUX is always dropped, and REDEMPTION and USED_INFLUX are dropped
                    // once their end date has passed. GEO_TARGETING, PUSH_NOTIFICATION and NONE
                    // are kept whatever their dates.
                    if (offers.get(i)._type == Type.INSTANT_INFLUX)
                        offers.remove(i);
                    else if (offers.get(i)._type == Type.REDEMPTION || offers.get(i)._type == Type.USED_INFLUX)
                        if (offers.get(i)._endDate.getTimeInMillis() < System.currentTimeMillis())
                           offers.remove(i);
                    }

                // Ensure each offer has an "Advertiser" downloaded.

                HasOffers = offers.size() > 0;

                // HasOffers counts every kept type, so a list holding only geo-targeted offers
                // still sets it. Advertisers are fetched one at a time inside the performer before
                // the list is published.
                for (Offer offer : offers)
                    {
                    offer.downloadAdvertiser();

                    if (offer.getType() == Type.REDEMPTION)
                        HasSubscriberPerks = true;

                    if (offer.getType() == Type.USED_INFLUX)
                        HasInflux = true;
                    
                    if (offer.getType() == Type.GEO_TARGETING)
                        HasGeoTargeted = true;
                    }

                // Published only after every advertiser fetch has been attempted, so readers of
                // _offers never see an offer that has not yet tried to load its advertiser.
                _offers = offers;

                return offers;
                }
            });
        }

    // Download a single offer by its id.

    public static Offer downloadOffer (long offerId)
        {
        // Fetches one campaign by id without touching _offers or the Has* flags. Returns null when
        // the download fails or the campaign does not parse, for example when its type code is out
        // of range.
        Api api = new Api360(OFFER_SINGLE_URL, true);
        api.addParam("campaign_id", offerId);

        JsonObject json = api.downloadAsJsonObject();

        if (json == null)
            return null;

        Offer offer = parse(json);

        if (offer != null)
            offer.downloadAdvertiser();

        return offer;
        }

    // Ensures the "Advertiser" property has been downloaded.

    private Advertiser downloadAdvertiser ()
        {
        // A failed download leaves _advertiser null, so the next call tries again.
        if (_advertiser != null) // Already have copy?
            return _advertiser;

        // Take a shot at downloading it.

        return _advertiser = Advertiser.downloadAdvertiser(_advertiserId);
        }

    //Determine if the input offer is equal to the current offer

    public boolean equals(Object o)
        {
        // Identity is the id, the type and the three dates, the same fields that hashCode mixes;
        // name, credits and venues are ignored. The contains() calls in the trigger and visibility
        // queries rely on this. _type is never null for a parsed offer.
        if (o == null || !(o instanceof Offer)) return false;

        Offer offer = (Offer)o;

        return
            _id == offer._id &&
            _type.ordinal() == offer._type.ordinal() &&
            Utils.compare(_startDate, offer._startDate) &&
            Utils.compare(_endDate, offer._endDate) &&
            Utils.compare(_offerWindow, offer._offerWindow);
        }
    
    //Generate a hash code for the offer

    public int hashCode()
        {
        // The result is the key stored for a trigger in preferences. Changing the formula or its
        // fields leaves every stored trigger unmatched, and getTriggeredOffers(..., true) would
        // then delete them. Each step computes hash * 8521 + part in int arithmetic and wraps on
        // overflow; after the first step the hash is 72607441 + Utils.hashCode(_id).
        int hash = 8521;

        hash = (hash * 8521) + Utils.hashCode(_id);
        hash = (hash * 8521) + Utils.hashCode(_startDate);
        hash = (hash * 8521) + Utils.hashCode(_endDate);
        hash = (hash * 8521) + Utils.hashCode(_offerWindow);
        hash = (hash * 8521) + _type.ordinal();

        return hash;
        }
    
    // Attempts to redeem the given amount from this offer.

    public OfferResponse redeem (double value)
        {
        // The amount is always sent negative: redeem(5) and redeem(-5) both send "-5.0". Returns
        // null when the download or OfferResponse.parse fails, so callers must check for null
        // before reading Success.
        Api api = new Api360(REDEEM_URL, 1, true, DownloadOptions.saveResponse(false));

        api.addParam("user_id", User.getUserId());
        api.addParam("campaign_id", _id);
        api.addParam("amount", "-" + String.valueOf(Math.abs(value)));

        JsonObject json = api.downloadAsJsonObject();

        return OfferResponse.parse(json);
        }

    public OfferResponse reserve (double value)
        {
        // Same request shape as redeem, with the amount made negative, but sent to the reserve
        // endpoint.
        Api api = new Api360(RESERVE_URL, 1, true, DownloadOptions.saveResponse(false));

        api.addParam("user_id", User.getUserId());
        api.addParam("campaign_id", _id);
        api.addParam("amount", "-" + String.valueOf(Math.abs(value)));

        JsonObject json = api.downloadAsJsonObject();

        return OfferResponse.parse(json);
        }

    public OfferResponse cancel (double value)
        {
        // Posts to the reserve endpoint like reserve, but with the amount made positive:
        // cancel(-5) sends "5.0".
        Api api = new Api360(RESERVE_URL, 1, true, DownloadOptions.saveResponse(false));

        api.addParam("user_id", User.getUserId());
        api.addParam("campaign_id", _id);
        api.addParam("amount", String.valueOf(Math.abs(value)));

        JsonObject json = api.downloadAsJsonObject();

        return OfferResponse.parse(json);
        }
    
    // Returns all visible offers and take active/inactive geo-targeting and influx into consideration

    public static ArrayList<Offer> getAllVisibleOffers()
        {
        // Starts from every stored trigger that still matches an unexpired offer of any type. It
        // then adds REDEMPTION and USED_INFLUX offers whose start has passed and whose end has
        // not; contains() uses equals, so an offer that is already triggered is not added twice.
        // Untriggered offers of the other types never appear here.
        ArrayList<Offer> offers = getTriggeredOffers(null, false);

        if (_offers == null)
            return offers;

        for (Offer offer : _offers)
            {
            if ((offer._type != Type.REDEMPTION) && (offer._type != Type.USED_INFLUX))
                continue;

            if (offers.contains(offer))
                continue;

            // The start is inclusive and the end exclusive, so an offer whose end is exactly now
            // is hidden.
            if (offer._startDate.getTimeInMillis() > System.currentTimeMillis())
                continue;

            if (offer._endDate.getTimeInMillis() <= System.currentTimeMillis())
                continue;

            offers.add(offer);
            }

        return offers;
        }

    //Returns all inactive geo-targeted offers

    public static ArrayList<Offer> getInactiveGeoOffers()
        {
        // Inactive means untriggered, not past the overall end date, and before today's start
        // time. Example: with daily hours 09:00 to 17:00, the offer is inactive at 08:00, active
        // at 12:00, and in neither list at 18:00.
        if (_offers == null || !HasGeoTargeted)
            return new ArrayList<>();

        ArrayList<Offer> offers = new ArrayList<>();

        ArrayList<Offer> triggeredOffers = getTriggeredGeoOffers();

        long currentTimeMs = System.currentTimeMillis();

        for (Offer offer : _offers)
            {
            if (offer.getType() != Type.GEO_TARGETING)
                continue;

            if (currentTimeMs >= offer.getTodaysStartDate().getTimeInMillis())
                continue;

            if (currentTimeMs >= offer._endDate.getTimeInMillis())
                continue;

            if (triggeredOffers.contains(offer))
                continue;

            offers.add(offer);
            }

        return offers;
        }

    //Returns all active geo-targeted offers

    public static ArrayList<Offer> getActiveGeoOffers()
        {
        if (_offers == null || !HasGeoTargeted)
            return new ArrayList<>();

        ArrayList<Offer> offers = new ArrayList<>();

        ArrayList<Offer> triggeredOffers = getTriggeredGeoOffers();

        long currentTimeMs = System.currentTimeMillis();

        for (Offer offer : _offers)
            {
            if (offer.getType() != Type.GEO_TARGETING)
                continue;

            // Active means today's start time has passed and neither the overall end date nor
            // today's end time has been reached.
            if (currentTimeMs < offer.getTodaysStartDate().getTimeInMillis())
                continue;

            if (currentTimeMs >= offer._endDate.getTimeInMillis())
                continue;

            if (currentTimeMs >= offer.getTodaysEndDate().getTimeInMillis())
                continue;

            if (triggeredOffers.contains(offer))
                continue;

            offers.add(offer);
            }

        return offers;
        }
    
    //Returns all triggered geo-target offers

    public static ArrayList<Offer> getTriggeredGeoOffers()
        {
        // Reads preferences on every call, including each time getTodaysEndDate runs for an offer
        // that has a window.
        ArrayList<Offer> allOffers = getTriggeredOffers(null, false);

        ArrayList<Offer> offers = new ArrayList<>();

        for (Offer offer : allOffers)
            {
            if (offer._type == Type.GEO_TARGETING)
                offers.add(offer);
            }

        return offers;
        }
    
    //Fetch triggered offers from shared preferences 

    public static ArrayList<Offer> getTriggeredOffers(Set<Integer> badHashcodes, boolean selectIncludeOnlyNonExpired)
        {
        // Returns before touching preferences when no list is loaded, so a pruning call made
        // before the first download cannot erase stored triggers.
        if (_offers == null)
            return new ArrayList<>();

        // Shares its lock with triggerGeoOffer, so a trigger written at the same time is not lost
        // when this method rewrites the set.
        synchronized(TRIGGER_OFFERS_LOCK)
            {
            // Read triggered offers from sharedPrefs into a hashset and creating a new offerList

            SharedPreferences prefs = MyNewsApp.getSharedPreferences("offer_settings");
            SharedPreferences.Editor edit = prefs.edit();
            ArrayList<Offer> offerList = new ArrayList<>();
            // Copied because the set returned by SharedPreferences must not be modified; the copy
            // may also be replaced and written back below.
            Set<String> hashSet = new HashSet<>(prefs.getStringSet("triggeredOffers", new HashSet<String>()));

            // Iterate over the hashSet entries and matching their integer representation

            for (String hashStr : hashSet)
                {
                int hash1;

                try
                    {
                    // Entries that are not integers are logged and skipped. They are never
                    // reported in badHashcodes, and a pruning call drops them.
                    hash1 = Integer.parseInt(hashStr);
                    }
                catch (Exception ex1)
                    {
                    Utils.log_e(TAG, "Invalid trigger hash - " + ex1.getMessage(), ex1, false);
                    continue;
                    }

                // Iterates through current offer on the server side and matching their integer representation

                boolean includedInList = false;

                // Expiry uses the offer window when there is one, otherwise the end date; a date
                // equal to now counts as expired. The break stops the search at the first offer
                // with a matching hash.
                for (Offer offer1 : _offers)
                    {
                    int hash2 = offer1.hashCode();
                    Calendar date = offer1._offerWindow == null ? offer1._endDate : offer1._offerWindow;

                    // A stored hash that matches no current offer, or matches one whose date has
                    // passed, leaves includedInList false; it is then added to badHashcodes when
                    // that set is given.
                    if (hash1 != hash2)
                        continue;

                    if (date.getTimeInMillis() > System.currentTimeMillis())
                        {
                        includedInList = true;
                        offerList.add(offer1);
                        }

                    break;
                    }

                // If offer is currently included in list we skip, otherwise we add it

                if (badHashcodes != null && !includedInList)
                    badHashcodes.add(hash1);
                }

            // Pruning rewrites the stored set to hold only the included offers' hashes, dropping
            // unknown, expired and unreadable entries. Example: stored {A, B, junk} where only A
            // matches an unexpired offer becomes {A}. commit() writes synchronously before the
            // lock is released.
            if (selectIncludeOnlyNonExpired)
                {
                hashSet = new HashSet<>();

                for (Offer offer : offerList)
                    {
                    hashSet.add(Integer.toString(offer.hashCode()));
                    }

                edit.putStringSet("triggeredOffers", hashSet);
                edit.commit();
                }

            return offerList;
            }
        }

    // Marks given geo offer as triggered.

    public static void triggerGeoOffer (Offer offer)
        {
        synchronized (TRIGGER_OFFERS_LOCK)
            {
            SharedPreferences prefs = MyNewsApp.getSharedPreferences("offer_settings");
            SharedPreferences.Editor edit = prefs.edit();
            Set<String> hashSet = new HashSet<>(prefs.getStringSet("triggeredOffers", new HashSet<String>()));

            // Adding a hash that is already present changes nothing, so triggering twice has no
            // extra effect. Because the hash covers the id, the type and the dates, an offer whose
            // dates later change on the server no longer matches this entry.
            hashSet.add(Integer.toString(offer.hashCode()));

            edit.putStringSet("triggeredOffers", hashSet);
            edit.commit();
            }
        }

    // Marks given influx offer as triggered.

    public static void triggerInfluxOffer (Offer offer)
        {
        // Influx triggers go into the same stored set as geo triggers; getTriggeredOffers returns
        // both, and getTriggeredGeoOffers separates them by type.
        triggerGeoOffer(offer);
        }

    // Returns true if any offers are visible.

    public static boolean hasVisibleOffers ()
        {
        // Builds the whole visible list, reading preferences, only to test whether it is empty.
        return getAllVisibleOffers().size() > 0;
        }
    
    // Returns a list of geo venues for given offer

    public ArrayList<Location> getGeoVenues()
        {
        // Returns the stored list itself rather than a copy, so callers that modify it change the
        // offer.
        if (_venues != null && _venues.size() > 0)
            return _venues;

        // If venues wasn't provided, fall back to using advertiser's location.

        if (_advertiser != null &&
            _advertiser._locations != null &&
            _advertiser._locations.size() > 0)
            {
            // Also returns the advertiser's own list object.
            return _advertiser._locations;
            }

        return new ArrayList<>();
        }
    
    //Overrides toString() method to print offer details

    public String toString()
        {
        StringBuilder sb = new StringBuilder();

        sb.append("Id: " + _id);
        sb.append(", Hash: " + hashCode());
        sb.append(", Name: " + _name);
        sb.append(", Type: " + _type);
        sb.append(", Advertiser: " + (_advertiser == null ? "N/A" : _advertiser.getName()));
        sb.append(", StartDate: " + _startDate.getTime());
        sb.append(", EndDate: " + _endDate.getTime());
        sb.append(", Window: " + (_offerWindow != null ? _offerWindow.getTime() : "N/A"));
        sb.append(", GeoRadiusMiles: " + _geoRadiusMiles);
        sb.append(", Venues: ");

        // Venue output follows getGeoVenues, so the advertiser's locations appear when the offer
        // has no venues of its own.
        for (Location loc : getGeoVenues())
            sb.append("(" + loc.toString() + ")");

        return sb.toString();
        }

    // Accessor methods.
    
    public long getId () { return _id; }
    public Advertiser getAdvertiser () { return _advertiser; }

    public String getName ()
        {
        // Prefers the advertiser's name unless Utils.isNEW reports it; the campaign's own _name is
        // used when no advertiser was fetched or that check fails.
        if (_advertiser != null && !Utils.isNEW(_advertiser.getName())) // Does the offer have an advertiser with a name?
            return _advertiser.getName(); // If so, we'll use that name.
        else
            return _name; // Else, use the redemption name.
        }

    /**
     * Returns a copy, so callers cannot shift the stored start.
     */
    public Calendar getStartDate () { return (Calendar)_startDate.clone(); }
    
    //Returns start date at Hour:Minute of current date

    public Calendar getTodaysStartDate ()
        {
        // Only the hour and minute come from _startDate; the date, seconds and milliseconds stay
        // at the current moment. Example: a start of 09:30 with now at 14:12:45 gives today at
        // 09:30:45.
        Calendar date = Calendar.getInstance();

        date.set(Calendar.HOUR_OF_DAY, _startDate.get(Calendar.HOUR_OF_DAY));
        date.set(Calendar.MINUTE, _startDate.get(Calendar.MINUTE));

        return date;
        }

    //Returns end date at Hour:Minute of current date, or the offer window once triggered

    public Calendar getTodaysEndDate()
        {
        Calendar date;

        // A triggered offer with a window ends at the window's full date and time, not at a time
        // of day. Otherwise the end is today at _endDate's hour and minute, with the current
        // seconds kept as in getTodaysStartDate.
        if (_offerWindow != null && getTriggeredGeoOffers().contains(this))
            date = (Calendar) _offerWindow.clone();
        else
            {
            date = Calendar.getInstance();

            date.set(Calendar.HOUR_OF_DAY, _endDate.get(Calendar.HOUR_OF_DAY));
            date.set(Calendar.MINUTE, _endDate.get(Calendar.MINUTE));
            }

        return date;
        }

    public Calendar getEndDate ()
        {
        // Unlike getTodaysEndDate, this checks triggers of every type, and it reads preferences
        // only when a window exists.
        if (_offerWindow == null)
            return (Calendar) _endDate.clone();

        if (getTriggeredOffers(null, false).contains(this))
            return (Calendar) _offerWindow.clone();

        return (Calendar) _endDate.clone();
        }
    
    public Type getType () { return _type; }
    public String getDescription () { return _description; }
    public String getInfluxPushMessage () { return _influxPushMessage; }
    public String getPasscode () { return _passcode; }
    public PassCodeType getPassType () { return _passType; }
    public double getRedemptionValue () { return _redemptionValue; }
    public String getRedemptionValueFormatted () { return format(_redemptionValue); }
    public double getRedeemWindow () { return _redeemWindow; }
    public double getUsedCredit () { return _usedCredit; }
    public long getNumberOfRedemptions() { return _numberOfRedemptions; }
    public long getUsedRedemptions () { return _usedRedemptions; }
    public long getInfluxPromotionsAllowed() { return _influxPromotionsAllowed; }
    public long getInfluxPromotionsUsed() { return _influxPromotionsUsed; }
    public double getGeoRadiusMiles () { return _geoRadiusMiles; }
    /**
     * Uses 1609.344 metres per mile, so a 2-mile radius gives 3218.688.
     */
    public double getGeoRadiusMeters () { return _geoRadiusMiles * 1609.344; }
    public boolean allowsPartialCreditRedemption () { return _partialCreditRedemption; }
    public String getCampaignTypeString () { return _campaignTypeString; }
    public double getAvailableCredit () { return _availableCredit; }
    public String getAvailableCreditFormatted () { return format(_availableCredit); }
    public long getInfluxPromotionsAvailable() { return _influxPromotionsAvailable; }

    // Enables the module.

    public static void enable ()
        {
        Offer._enabled = true;
        }

    // Returns true if module is enabled.

    public static boolean isEnabled ()
        {
        return Offer._enabled;
        }

    /**
     * Sets the prefix, suffix and money flag used by format and formatForInput for every offer and
     * transaction.
     */
    public static void setCurrencyFormat (String prefix, String suffix, boolean moneyFormatOnInput)
        {
        Offer._prefix = prefix == null ? "" : prefix;
        Offer._suffix = suffix == null ? "" : suffix;
        Offer._formatAsMoney = moneyFormatOnInput;
        }

    // Sane way to format Offer.x values.

    public static String format (double value)
        {
        // Wraps formatForInput in the prefix and suffix. With prefix "$", an empty suffix and
        // money formatting on, 1234.5 becomes "$1,234.50" (grouping follows the default locale).
        String amt = Offer._prefix + formatForInput(value);

        amt += Offer._suffix;

        return amt;
        }

    public static String formatForInput(double value)
        {
        String amt = "";

        // Money mode gives two decimals with grouping; otherwise the value is cast to int,
        // truncating toward zero, so 12.9 shows as "12" and -3.7 as "-3".
        if (_formatAsMoney)
            amt += String.format("%,.2f", value);
        else
            amt += String.valueOf((int)value);

        return amt;
        }
    }
