/*
 * Maps the sport level codes 0 to 3 to enum constants with display labels. DEFAULT (0), and any
 * code without a case, renders as an empty string.
 */
package com.quavazo.mynews360.mtslogic;

public enum SportLevel
{
    DEFAULT(0),
    VARSITY(1),
    JV(2),
    FRESHMAN(3);

    private int mType;

    private SportLevel(int type)
    {
        mType = type;
    }

    public int getIntValue()
    {
        return mType;
    }

    @Override
    public String toString()
    {
        switch (mType) {
            case 1:
                return "Varsity";
            case 2:
                return "JV";
            case 3:
                return "Freshman";
        }

        return "";
    }
}
