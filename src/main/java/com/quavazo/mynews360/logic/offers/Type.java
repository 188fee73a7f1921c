package com.quavazo.mynews360.logic.offers;

/**
 * Server type codes map to these by ordinal, so the constants must keep their order and new ones
 * must be added only at the end.
 */
public enum Type
    {
    NONE,                // Unknown/Invalid
    REDEMPTION,          // Official redemption campaign.
    INSTANT_INFLUX,      // Push notifications that the user can use inflx on.
    GEO_TARGETING,       // Location based campaigns that allow for push and inflx
    USED_INFLUX,         // Offers with # current offered influx
    PUSH_NOTIFICATION,   // Push notification,
    ;

    public static Type from (Number value)
        {
        return from(value, null);
        }

    /**
     * Codes outside the range give defaultValue, which is null in the one-argument form; a null
     * value throws.
     */
    public static Type from (Number value, Type defaultValue)
        {
        int rawValue = value.intValue();
        Type[] values = Type.values();

        return (rawValue >= 0 && rawValue < values.length) ? values[rawValue] : defaultValue;
        }

    public static int toInt (Type offerType)
        {
        // -1 stands for a null type; it never equals an ordinal.
        if (offerType == null)
            return - 1;

        return offerType.ordinal();
        } 
    }
