/*
 * Serializable, with public int fields that all start at 0, so an unmeasured column reads as width
 * 0 with the abbreviation chosen.
 */
package com.quavazo.mynews360.stats2;

import java.io.Serializable;

/**
 * Measured pixel widths of one stat column; UseWidth and ColumnName (0 abbreviation, 1 full name)
 * are the chosen ones.
 */
public class StatSize
implements Serializable
{
	public int DataWidth;
	public int AbbrevWidth;
	public int NameWidth;
	public int UseWidth;
	public int ColumnName;
}
