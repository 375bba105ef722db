// Stand-in of RuneLite's API, which no reachable registry serves: only the members this project calls.
package net.runelite.api.coords;

public class WorldPoint
{
	private final int x;
	private final int y;
	private final int plane;

	public WorldPoint(int x, int y, int plane)
	{
		this.x = x;
		this.y = y;
		this.plane = plane;
	}

	public int getX()
	{
		return x;
	}

	public int getY()
	{
		return y;
	}

	public int getPlane()
	{
		return plane;
	}
}
