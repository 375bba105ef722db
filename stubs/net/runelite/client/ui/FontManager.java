// Stand-in of RuneLite's client, which no reachable registry serves: only the members this project calls.
package net.runelite.client.ui;

import java.awt.Font;

/** RuneLite ships the game's own fonts; the stand-in gives a plain font of their sizes. */
public class FontManager
{
	private static final Font RUNESCAPE = new Font(Font.SANS_SERIF, Font.PLAIN, 14);
	private static final Font RUNESCAPE_SMALL = new Font(Font.SANS_SERIF, Font.PLAIN, 11);

	public static Font getRunescapeFont()
	{
		return RUNESCAPE;
	}

	public static Font getRunescapeSmallFont()
	{
		return RUNESCAPE_SMALL;
	}
}
