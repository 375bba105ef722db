/*
 * Declares the plug-in's settings in the essentialsplus group; each method's body is the value
 * used when none is stored, and both distances are counted in tiles.
 */
package com.example.essentialsplus;

import net.runelite.client.config.Config;
import net.runelite.client.config.ConfigGroup;
import net.runelite.client.config.ConfigItem;

@ConfigGroup("essentialsplus")
public interface EssentialsPlusConfig extends Config
{
	@ConfigItem(
		keyName = "knownTileMemory",
		name = "Known tile memory",
		description = "Remembers every map tile seen and draws it beyond the loaded scene (needs the GPU plugin)",
		position = 0
	)
	default boolean knownTileMemory()
	{
		return true;
	}

	@ConfigItem(
		keyName = "knownTileNearDistance",
		name = "Tile detail distance",
		description = "Remembered chunks within this many tiles are drawn tile by tile (0-300)",
		position = 1
	)
	default int knownTileNearDistance()
	{
		// With this default of 256, chunks from 256 tiles out to the chunk detail distance are
		// drawn as one colour each.
		return 256;
	}

	@ConfigItem(
		keyName = "knownTileMediumDistance",
		name = "Chunk detail distance",
		description = "Remembered chunks within this many tiles are drawn as one colour each; beyond it, 128-tile areas (up to 6000)",
		position = 2
	)
	default int knownTileMediumDistance()
	{
		// With defaults 256 and 2048, a chunk 1000 tiles away is drawn as one colour, and one 3000
		// tiles away as part of a 128-tile area.
		return 2048;
	}
}
