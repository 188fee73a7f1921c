/*
 * from truncates the number with intValue and returns the constant at that ordinal, so 2 gives
 * REDEEMED. A value of -1 or 3 returns null, not NONE, so callers must handle null.
 */
package com.quavazo.mynews360.logic.offers;

/**
 * Server transaction type codes map to these by ordinal, like Type.
 */
public enum TransactionType
    {
    NONE,                // Unknown/Invalid
    RESERVED,            // Credit held for an offer
    REDEEMED,            // Credit spent on an offer
    ;

    public static TransactionType from (Number value)
        {
        int rawValue = value.intValue();
        TransactionType[] values = TransactionType.values();

        return (rawValue >= 0 && rawValue < values.length) ? values[rawValue] : null;
        }
    }
