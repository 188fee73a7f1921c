/*
 * Lets a screen decide at each call whether the sport filter applies to it now.
 */
package com.quavazo.mynews360.mtslogic;

/**
 * For a screen that follows the global sport filter only in some states.
 */
public interface iFilterBySportSometimes
{
	boolean iFilterBySportThisTime();
}
