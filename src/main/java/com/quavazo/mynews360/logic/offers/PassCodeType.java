/*
 * from truncates the number with intValue and picks the constant at that ordinal, so 1.9 gives
 * PASSCODE; values outside 0..1 return null.
 */
package com.quavazo.mynews360.logic.offers;

/**
 * Server pass type codes map to these by ordinal, like Type.
 */
public enum PassCodeType
    {
    NONE,                // No pass code needed to redeem
    PASSCODE,            // The merchant's pass code must be entered
    ;

    public static PassCodeType from (Number value)
        {
        int rawValue = value.intValue();
        PassCodeType[] values = PassCodeType.values();

        return (rawValue >= 0 && rawValue < values.length) ? values[rawValue] : null;
        }
    }
