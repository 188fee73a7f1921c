/*
 * One numeric stat value for a roster member, with entry, roster and stat ids, ordered by value.
 */
package com.quavazo.mynews360.mtslogic;

public class RosterStat implements Comparable<RosterStat> {

    private long mEntryId;
    private long mRosterId;
    private long mStatId;
    private Float mValue;

    public RosterStat(long entryId, long rosterId, long statId, float value) {
        mEntryId = entryId;
        mRosterId = rosterId;
        mStatId = statId;
        mValue = value;
    }

    public long getEntryId() { return mEntryId; }
    public long getRosterId() { return mRosterId; }
    public long getStatId() { return mStatId; }
    public Float getValue() { return mValue; }

    @Override
    public int compareTo(RosterStat other) {
        // Orders ascending by value using Float.compareTo, which puts NaN after all other values
        // and -0.0 before 0.0; mValue is never null because the constructor boxes a primitive.
        return mValue.compareTo(other.mValue);
    }
}
