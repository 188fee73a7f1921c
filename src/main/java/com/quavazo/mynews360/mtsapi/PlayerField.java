/*
 * Holds one labelled numeric player statistic with an id and a display position; instances sort by
 * ascending display order.
 */
package com.quavazo.mynews360.mtsapi;

public class PlayerField implements Comparable<PlayerField>{
    private Long _Id;
    private String _Label;
    private Integer _ValueNumber;
    private Integer _DisplayOrder;

    public PlayerField(Long id, String label, int valueNumber, int displayOrder){
        this._Id = id;
        this._Label = label;
        this._ValueNumber = valueNumber;
        this._DisplayOrder = displayOrder;
    }

    /**
     * Compares the boxed display orders, so a sorted list runs from the lowest display order to
     * the highest, and equal orders compare as 0.
     */
    @Override
    public int compareTo(PlayerField playerField) {
        return this._DisplayOrder.compareTo(playerField._DisplayOrder);
    }

    public Integer getValueNumber(){
        return this._ValueNumber;
    }

    public String getLabel() { return this._Label; }
}
