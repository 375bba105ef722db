// Stand-in of RuneLite's API, which no reachable registry serves: only the members this project calls.
package net.runelite.api.coords;

/** A position inside the scene, 128 units a tile. */
public class LocalPoint
{
	private final int x;
	private final int y;

	public LocalPoint(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	public int getX()
	{
		return x;
	}

	public int getY()
	{
		return y;
	}
}
