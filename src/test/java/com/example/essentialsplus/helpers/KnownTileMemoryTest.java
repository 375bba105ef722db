/*
 * Drives the host through logins, ticks, walks and config changes, then inspects what the
 * known-tile memory holds and writes. New tiles count only while logged in with the memory on.
 * Changed chunks are saved to per-chunk colour (.ktc) and height (.kth) files, periodically and at
 * stop. Saved files load at the next start without being counted again. Older-format, malformed
 * and legacy files are also covered. Each test wipes the data directory first, so every run starts
 * with nothing remembered.
 */
package com.example.essentialsplus.helpers;

import com.example.essentialsplus.TestHost;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.BitSet;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.DeflaterOutputStream;

import net.runelite.api.Client;
import net.runelite.api.Scene;
import net.runelite.api.Tile;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class KnownTileMemoryTest
{
	private static final Path TILE_DIR = TestHost.DATA_DIR.resolve("known-tiles");
	/**
	 * A version-one chunk drops tiles with this colour when loaded, while a later-version chunk
	 * keeps them.
	 */
	private static final int FALLBACK = Short.toUnsignedInt(KnownTileMemory.rgb565(0x71845A));

	@BeforeEach
	void wipe()
	{
		TestHost.wipe();
	}

	@Test
	void remembersNewTilesWithColoursAndHeightsWhileLoggedInAndOn() throws Exception
	{
		// Three batches: the first login and tick, the walk while logged in, and the scene reached
		// while logged out, which counts only once the memory is turned back on. Ticks before
		// login, while logged out and while turned off add nothing.
		try (TestHost host = new TestHost("tick", "login", "tick", "tick", "walk 3422 3218", "tick",
			"logout", "walk 3622 3218", "tick", "login", "config knownTileMemory false", "tick",
			"config knownTileMemory true", "tick"))
		{
			assertEquals(List.of("[CONSOLE] Tile Memory: +33856 tiles (33856 total)",
				"[CONSOLE] Tile Memory: +33856 tiles (67712 total)",
				"[CONSOLE] Tile Memory: +33856 tiles (101568 total)"), chatLines(host));

			Scene scene = host.get(Client.class).getScene();
			// The extended tile array and the heights share indices, so heights[100][60] belongs
			// to this tile.
			Tile tile = scene.getExtendedTiles()[0][100][60];
			int x = tile.getWorldLocation().getX();
			int y = tile.getWorldLocation().getY();
			// The chunk key packs chunk coordinates (x >> 4, y >> 4). The tile index within it is
			// row-major, 16 per row: x 3218, y 3218 gives (2 << 4) | 2 = 34.
			KnownTileMemory.ChunkData chunk = host.get(KnownTileMemory.class).snapshotChunks().get(chunkKey(x >> 4, y >> 4));
			int index = (y & 15) << 4 | x & 15;
			assertEquals(Short.toUnsignedInt(KnownTileMemory.rgb565(tile.getSceneTilePaint().getRBG())), chunk.colorAt(index));
			int[][] heights = scene.getTileHeights()[0];
			// The four corners are read in the order [x][y], [x+1][y], [x+1][y+1], [x][y+1],
			// matching heightAt's corner 0 to 3.
			assertEquals(List.of(heights[100][60], heights[101][60], heights[101][61], heights[100][61]),
				List.of(chunk.heightAt(index, 0), chunk.heightAt(index, 1), chunk.heightAt(index, 2), chunk.heightAt(index, 3)));
		}
	}

	@Test
	void savesChangedChunksEveryFiveSecondsAndAtStop() throws Exception
	{
		try (TestHost host = new TestHost("login", "tick"))
		{
			// Polls up to 8 s (80 × 100 ms) for the periodic save to write the first colour file,
			// then requires its heights file as well.
			for (int i = 0; i < 80 && !Files.exists(TILE_DIR.resolve("0_201_201.ktc")); i++)
			{
				Thread.sleep(100);
			}
			assertTrue(Files.exists(TILE_DIR.resolve("0_201_201.kth")));
			// This second scene is reached after the periodic save, so its chunks are only written
			// when the host closes.
			host.send("walk 3622 3218", "tick");
		}
		assertTrue(Files.exists(TILE_DIR.resolve("0_226_201.ktc")));
		// 288 files of each kind cover both scenes' chunks, so every changed chunk got both a
		// colour and a heights file.
		assertEquals(288, files(".ktc"));
		assertEquals(288, files(".kth"));
	}

	@Test
	void loadsSavedTilesAtTheNextStartWithoutCountingThemTwice() throws Exception
	{
		// The first run only saves its scene, giving the later runs something to load.
		try (TestHost host = new TestHost("login", "tick"))
		{
		}
		// Stopped before its west chunks, which the first start saw whole, are loaded: their tiles are kept.
		try (TestHost host = new TestHost("walk 3286 3218", "login", "tick"))
		{
		}
		// The third start loads the tiles saved by both earlier runs. It expects a single chat
		// line, so loaded tiles are not added to the session's count again.
		try (TestHost host = new TestHost("walk 3322 3218", "login", "tick"))
		{
			host.await("Loaded 52992 known map tiles");
			assertEquals(List.of("[CONSOLE] Tile Memory: +33856 tiles (33856 total)"), chatLines(host));
		}
	}

	@Test
	void loadingDropsVersionOneFallbackTilesKeepsFirstHeightsAndSkipsUnreadableFiles() throws Exception
	{
		Files.createDirectories(TILE_DIR);
		// Chunk 100,100 in the header the test treats as version one: tile 0 has the fallback
		// colour, tile 1 a real one.
		write(TILE_DIR.resolve("0_100_100.ktc"), 0x4B544331, chunkKey(100, 100), new int[]{0, 1}, FALLBACK, 0x1234);
		write(TILE_DIR.resolve("0_100_101.ktc"), 0x4B544332, chunkKey(100, 101), new int[]{0}, FALLBACK);
		write(TILE_DIR.resolve("0_100_100.kth"), 0x4B544831, chunkKey(100, 100), new int[]{1, 2},
			-10, -20, -30, -40, -50, -60, -70, -80);
		// Chunk 201,201 lies inside the first scene, so its tile 0 is seen live before this file
		// loads.
		write(TILE_DIR.resolve("0_201_201.kth"), 0x4B544831, chunkKey(201, 201), new int[]{0}, 1, 2, 3, 4);
		Files.write(TILE_DIR.resolve("0_100_102.ktc"), new byte[]{1, 2, 3});

		try (TestHost host = new TestHost("login", "tick"))
		{
			// 33858 is the 33856 scene tiles plus tile 1 of chunk 100,100 and tile 0 of chunk
			// 100,101; the version-one fallback tile 0 is dropped.
			host.await("Loaded 33858 known map tiles");
			assertTrue(host.output().contains("Ignoring unreadable known-tile chunk"));

			var chunks = host.get(KnownTileMemory.class).snapshotChunks();
			KnownTileMemory.ChunkData versionOne = chunks.get(chunkKey(100, 100));
			// With tile 0 dropped, the first known index is 1. Tile 1's heights are -10, -20, -30,
			// -40, so corner 2 is -30. Tile 2, listed only in the heights file, ends with no
			// heights.
			assertEquals(1, versionOne.nextKnownIndex(0));
			assertEquals(1, versionOne.knownTileCount());
			assertEquals(-30, versionOne.heightAt(1, 2));
			assertFalse(versionOne.hasHeights(2));
			assertEquals(FALLBACK, chunks.get(chunkKey(100, 101)).colorAt(0));

			// Tile 3216,3216 was seen before its file loaded: the observed heights stay.
			int seenHeight = host.get(Client.class).getScene().getTileHeights()[0][48 + 40][48 + 40];
			assertEquals(seenHeight, chunks.get(chunkKey(201, 201)).heightAt(0, 0));
		}
	}

	@Test
	void migratesTheLegacyFileAndDeletesItOnceSaved() throws Exception
	{
		// The legacy JSON-lines file mixes a painted tile, a model tile, one on plane 7, one with
		// neither paint nor model, and a truncated line. The count of 33856 + 2 shows that two of
		// them become tiles.
		Path legacy = TestHost.DATA_DIR.resolve("known-tiles.jsonl");
		Files.createDirectories(TestHost.DATA_DIR);
		String paint = "\"paint\":{\"southWestColor\":8000,\"southEastColor\":8000,\"northWestColor\":8000,\"northEastColor\":8000}";
		Files.write(legacy, List.of(
			"{\"x\":1600,\"y\":1600,\"plane\":0," + paint + "}",
			"{\"x\":1601,\"y\":1600,\"plane\":0,\"model\":{\"triangleColorA\":[8000],\"triangleColorB\":[9000]}}",
			"{\"x\":1602,\"y\":1600,\"plane\":7," + paint + "}",
			"{\"x\":1603,\"y\":1600,\"plane\":0}",
			"{\"x\":\"east\",\"y\":1600,"));

		try (TestHost host = new TestHost("login", "tick"))
		{
			host.await("Loaded 33858 known map tiles");
			// The legacy file survives while running and is deleted only after the stop saves its
			// tiles, into chunk 100,100 (1600 >> 4).
			assertTrue(Files.exists(legacy));
		}
		assertFalse(Files.exists(legacy));
		assertTrue(Files.exists(TILE_DIR.resolve("0_100_100.ktc")));
	}

	private static List<String> chatLines(TestHost host)
	{
		return host.output().lines().filter(line -> line.startsWith("[CONSOLE]")).collect(Collectors.toList());
	}

	private static long files(String suffix) throws IOException
	{
		try (Stream<Path> paths = Files.list(TILE_DIR))
		{
			return paths.filter(path -> path.toString().endsWith(suffix)).count();
		}
	}

	private static int chunkKey(int chunkX, int chunkY)
	{
		// chunkY takes the low 10 bits: (201, 201) is 201 × 1024 + 201 = 206025.
		return chunkX << 10 | chunkY;
	}

	/** A chunk file as the memory writes it: header, key, the tiles' bit set, then a short per value. */
	private static void write(Path file, int magic, int key, int[] tiles, int... values) throws IOException
	{
		BitSet bits = new BitSet(256);
		for (int tile : tiles)
		{
			bits.set(tile);
		}
		// The stream is deflated, as the memory writes it. The header is followed by values
		// written one short each, in tile order, four per tile for heights.
		try (DataOutputStream output = new DataOutputStream(new DeflaterOutputStream(Files.newOutputStream(file))))
		{
			output.writeInt(magic);
			output.writeInt(key);
			// toByteArray drops trailing zero bytes, so the set is padded back to the fixed 32
			// bytes (256 tiles).
			output.write(java.util.Arrays.copyOf(bits.toByteArray(), 32));
			for (int value : values)
			{
				output.writeShort(value);
			}
		}
	}
}
