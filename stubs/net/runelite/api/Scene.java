// Stand-in of RuneLite's API, which no reachable registry serves: only the members this project calls.
package net.runelite.api;

/**
 * The loaded map of the top-level world view: 104x104 native tiles, the 184x184 extended tiles
 * around them (scene coordinates -40..143) and the corner heights indexed by extended position.
 */
public class Scene
{
	private final int baseX;
	private final int baseY;
	private final Tile[][][] tiles;
	private final Tile[][][] extendedTiles;
	private final int[][][] tileHeights;

	public Scene(int baseX, int baseY, Tile[][][] tiles, Tile[][][] extendedTiles, int[][][] tileHeights)
	{
		this.baseX = baseX;
		this.baseY = baseY;
		this.tiles = tiles;
		this.extendedTiles = extendedTiles;
		this.tileHeights = tileHeights;
	}

	public int getBaseX()
	{
		return baseX;
	}

	public int getBaseY()
	{
		return baseY;
	}

	public Tile[][][] getTiles()
	{
		return tiles;
	}

	public Tile[][][] getExtendedTiles()
	{
		return extendedTiles;
	}

	public int[][][] getTileHeights()
	{
		return tileHeights;
	}

	public int getWorldViewId()
	{
		return 0;
	}

	public boolean isInstance()
	{
		return false;
	}
}
