/*
 * Names the places wealth is held, each with a display label and colour; SourceValue stores a
 * category as its ordinal, which WealthPanel turns back through values().
 */
package com.example.essentialsplus;

import java.awt.Color;

/** Where wealth is held; IMPORTED stays last. */
public enum WealthCategory
{
	/**
	 * Ordinals follow declaration order, so BANK is 0, and moving a constant changes what every
	 * stored number means.
	 */
	BANK("Bank", new Color(0xE0B040)),
	INVENTORY("Inventory", new Color(0x5CA8E0)),
	EQUIPMENT("Equipment", new Color(0x9C6CD8)),
	STORAGE("Storage", new Color(0x5CC48C)),
	COFFERS("Coffers", new Color(0xD8704C)),
	GRAND_EXCHANGE("Grand Exchange", new Color(0x4CC4C4)),
	IMPORTED("Imported", new Color(0x909090));

	private final String label;
	private final Color color;

	WealthCategory(String label, Color color)
	{
		this.label = label;
		this.color = color;
	}

	public String getLabel()
	{
		return label;
	}

	public Color getColor()
	{
		return color;
	}
}
