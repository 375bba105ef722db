// Stand-in of RuneLite's API, which no reachable registry serves: only the members this project calls.
package net.runelite.api;

public class WorldView
{
	private final int id;
	private final int plane;

	public WorldView(int id, int plane)
	{
		this.id = id;
		this.plane = plane;
	}

	public int getId()
	{
		return id;
	}

	public int getPlane()
	{
		return plane;
	}
}
