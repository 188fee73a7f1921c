/*
 * A serializable stat definition with id, name, abbreviation and display order; compareTo orders
 * stats ascending by DisplayOrder, which StatCategoryMin.SortStats uses.
 */
package com.quavazo.mynews360.mtsapi;

import java.io.Serializable;

public class Stat implements Comparable<Stat>, Serializable {

    public long Id;
    public String Name;
    public String Abbreviation;
    public Integer DisplayOrder;

    public Stat(long id, String name, String abbr, int displayOrder) {
        Id = id;
        Name = name;
        Abbreviation = abbr;
        DisplayOrder = displayOrder;
    }

    @Override
    public int compareTo(Stat otherStat) {
        return this.DisplayOrder.compareTo(otherStat.DisplayOrder);
    }

}
