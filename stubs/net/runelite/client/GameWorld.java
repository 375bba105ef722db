// Stand-in of the game world, which only Jagex's servers hold: a world generated from its coordinates.
package net.runelite.client;

import net.runelite.api.Client;
import net.runelite.api.Player;
import net.runelite.api.Point;
import net.runelite.api.Scene;
import net.runelite.api.SceneTileModel;
import net.runelite.api.SceneTilePaint;
import net.runelite.api.Tile;
import net.runelite.api.WorldView;
import net.runelite.api.coords.LocalPoint;
import net.runelite.api.coords.WorldPoint;

/**
 * Loads the scene around the player as the game does: its base aligned to 8 tiles, 104x104 native
 * tiles, 184x184 extended tiles and 185x185 corner heights, on the player's plane only. Each tile
 * comes from its world coordinates, so a tile is the same whenever it is loaded.
 */
final class GameWorld
{
	private static final int EXTENDED_OFFSET = 40;
	private static final int EXTENDED_SIZE = 184;

	private GameWorld()
	{
	}

	static void walk(Client client, int x, int y, int plane)
	{
		int baseX = (x & ~7) - 48;
		int baseY = (y & ~7) - 48;
		Tile[][][] tiles = new Tile[4][104][104];
		Tile[][][] extended = new Tile[4][EXTENDED_SIZE][EXTENDED_SIZE];
		int[][][] heights = new int[4][EXTENDED_SIZE + 1][EXTENDED_SIZE + 1];
		for (int ex = 0; ex <= EXTENDED_SIZE; ex++)
		{
			for (int ey = 0; ey <= EXTENDED_SIZE; ey++)
			{
				int sceneX = ex - EXTENDED_OFFSET;
				int sceneY = ey - EXTENDED_OFFSET;
				heights[plane][ex][ey] = -(int) (240 + 160 * Math.sin((baseX + sceneX) / 11.0) * Math.cos((baseY + sceneY) / 13.0));
				if (ex < EXTENDED_SIZE && ey < EXTENDED_SIZE)
				{
					extended[plane][ex][ey] = tile(baseX + sceneX, baseY + sceneY, plane, sceneX, sceneY);
					if (sceneX >= 0 && sceneX < 104 && sceneY >= 0 && sceneY < 104)
					{
						tiles[plane][sceneX][sceneY] = extended[plane][ex][ey];
					}
				}
			}
		}
		LocalPoint local = new LocalPoint((x - baseX) * 128 + 64, (y - baseY) * 128 + 64);
		client.setLocation(new Scene(baseX, baseY, tiles, extended, heights),
			new Player(new WorldPoint(x, y, plane), local, new WorldView(0, plane)));
	}

	/** Paint tiles coloured by their 8x8 block, some without RGB (then their corner HSL counts), and a few shaped tiles. */
	private static Tile tile(int x, int y, int plane, int sceneX, int sceneY)
	{
		int block = hash(x >> 3, y >> 3, plane);
		// Packed HSL: hue in bits 10-15, saturation in 7-9, lightness in 0-6.
		int hsl = (block >>> 26) << 10 | 4 << 7 | (40 + (block & 63));
		WorldPoint world = new WorldPoint(x, y, plane);
		Point scene = new Point(sceneX, sceneY);
		if (hash(x, y, plane) % 23 == 0)
		{
			int[] colors = {hsl, hsl + 8, hsl + 16};
			return new Tile(world, scene, plane, null, new SceneTileModel(colors, colors, colors));
		}
		int rgb = (block & 0x300) == 0 ? 0 : 0x303030 | (block & 0xCFCFCF);
		return new Tile(world, scene, plane, new SceneTilePaint(rgb, hsl, hsl, hsl, hsl), null);
	}

	private static int hash(int x, int y, int plane)
	{
		int h = x * 73856093 ^ y * 19349663 ^ plane * 83492791;
		h ^= h >>> 13;
		h *= 0x5BD1E995;
		h ^= h >>> 15;
		return h & 0x7FFFFFFF;
	}
}
