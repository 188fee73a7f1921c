/*
 * Parses transaction records, a single object or a whole array, into objects that expose a
 * campaign id, a value without its sign, a completion date and a type. Values are formatted
 * through Offer's shared currency settings, so their display follows setCurrencyFormat.
 */
package com.quavazo.mynews360.logic.offers;

import com.quavazo.mynews360.logic.JsonArray;
import com.quavazo.mynews360.logic.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;

public class Transaction
    {
    private static final String TAG = ":Offers:Trans:";
    
    /**
     * Returns null for null input or when any getter throws; unlike Offer.parse, the failure is
     * not logged. TransactionType.from's result is stored exactly as returned.
     */
    public static Transaction parse (JsonObject json)
        {
        if (json == null)
            return null;

        Transaction obj;

        long id;
        long offerId;
        double value;
        Calendar completedDate;
        TransactionType type;

        try
            {
            id = json.getLong("Id");
            offerId = json.getLong("CampaignId");
            value = json.getDouble("Value");
            completedDate = json.getCalendar("Completed");
            type = TransactionType.from(json.getLong("Type"));
            }
        catch (Exception ex)
            {
            return null;
            }

        obj = new Transaction();

        obj._id = id;
        obj._offerId = offerId;
        obj._value = value;
        obj._completedDate = completedDate;
        obj._type = type;

        return obj;
        }

    /**
     * One entry that is not an object, or any exception, discards the whole list, while entries
     * that fail to parse are left out. Example: [ok, missing keys, ok] gives two transactions.
     */
    public static ArrayList<Transaction> parse (JsonArray json)
        {
        if (json == null)
            return null;

        ArrayList<Transaction> transactions = new ArrayList<>();

        try
            {
            for (int i = 0; i < json.length(); i ++)
                {
                JsonObject jo = json.getJsonObject(i);

                if (jo == null) // Somehow not an object.
                    return null; // If we couldn't download all of the transactions, don't chance a partial list.

                Transaction obj = parse(jo); // Hopefully, we were given a valid transaction object.

                if (obj != null)
                    transactions.add(obj);
                }
            }
        catch (Exception ex)
            {
            return null;
            }

        return transactions;
        }

    protected long _id;

    protected long _offerId;

    public long getId ()
        {
        return _id;
        }

    public long getOfferId ()
        {
        return _offerId;
        }

    /**
     * Stored with the sign the server sent; getValue and getValueFormatted both strip it.
     */
    protected double _value;
    
    //Returns the absolute value

    public double getValue () { return Math.abs(_value); }

    /**
     * Uses Offer.format, so a value of -5 in money mode with prefix "$" shows as "$5.00".
     */
    public String getValueFormatted ()
        {
        return Offer.format(Math.abs(_value));
        }

    protected Calendar _completedDate;

    /**
     * Returns a copy, so callers cannot change the stored date.
     */
    public Calendar getCompletedDate () { return (Calendar)_completedDate.clone(); }

    protected TransactionType _type;

    public TransactionType getType () { return _type; }
    }
