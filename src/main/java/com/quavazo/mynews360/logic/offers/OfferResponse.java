/*
 * Turns the JSON reply to a redeem, reserve or cancel request into a success flag and an error
 * message.
 */
package com.quavazo.mynews360.logic.offers;

import com.quavazo.mynews360.logic.JsonObject;
import com.quavazo.mynews360.logic.Utils;

public class OfferResponse
    {
    private static final String TAG = ":Offer:Resp:";

    public boolean Success;
    public String ErrorMsg;

    /**
     * Null means there was no usable reply, either because the input was null or because a key
     * could not be read.
     */
    public static OfferResponse parse (JsonObject json)
        {
        if (json == null)
            return null;

        OfferResponse response = new OfferResponse();

        try
            {
            response.Success = json.getBoolean("Success");
            response.ErrorMsg = json.getString("Error");
            }
        catch (Exception ex)
            {
            Utils.log_e(TAG, "parseError: " + ex.getMessage(), false);
            return null;
            }

        return response;
        }
    }
