// Stand-in of RuneLite's API, which no reachable registry serves: only the members this project calls.
package net.runelite.api;

/** A flat tile: its RGB colour and its corner colours in packed HSL. */
public class SceneTilePaint
{
	private final int rbg;
	private final int swColor;
	private final int seColor;
	private final int neColor;
	private final int nwColor;

	public SceneTilePaint(int rbg, int swColor, int seColor, int neColor, int nwColor)
	{
		this.rbg = rbg;
		this.swColor = swColor;
		this.seColor = seColor;
		this.neColor = neColor;
		this.nwColor = nwColor;
	}

	public int getRBG()
	{
		return rbg;
	}

	public int getSwColor()
	{
		return swColor;
	}

	public int getSeColor()
	{
		return seColor;
	}

	public int getNeColor()
	{
		return neColor;
	}

	public int getNwColor()
	{
		return nwColor;
	}
}
