package com.quavazo.mynews360.mtslogic;

/**
 * Marks a screen whose content follows the global sport filter.
 */
public interface iFilterBySport
{
}
