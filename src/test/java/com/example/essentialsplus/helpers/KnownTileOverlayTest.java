/*
 * Walks 100 tiles east so that tiles remembered from the first scene fall outside the live one,
 * then screenshots frames and compares pixels on row 255. One pixel per tile puts the remembered
 * tile at x 156, 100 left of the centre column 256. That pixel must show the tile's own colour,
 * then the chunk's average colour once the near distance shrinks to 10. After the memory is turned
 * off the pixel is black and the GpuPlugin callbacks are restored.
 */
package com.example.essentialsplus.helpers;

import com.example.essentialsplus.TestHost;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import net.runelite.api.Client;
import net.runelite.client.plugins.gpu.GpuPlugin;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Renders through the GPU plugin stand-in: needs a display, such as xvfb-run's. */
class KnownTileOverlayTest
{
	/**
	 * One file in the temp directory, overwritten by every screenshot.
	 */
	private static final File FRAME = new File(System.getProperty("java.io.tmpdir"), "essentialsplus-frame.png");

	@Test
	void drawsRememberedTilesOutsideTheLiveSceneByDistanceUntilTurnedOff() throws Exception
	{
		TestHost.wipe();
		// 100 tiles west of the player after the walk: remembered from the first scene, outside the live one.
		int x = 3272;
		int y = 3218;
		try (TestHost host = new TestHost("login", "tick", "walk 3372 3218", "tick 2"))
		{
			// The same key packing as the memory: (x >> 4) << 10 | y >> 4.
			KnownTileMemory.ChunkData chunk = host.get(KnownTileMemory.class).snapshotChunks().get((x >> 4) << 10 | y >> 4);
			BufferedImage frame = frame(host);
			assertClose(rgb(chunk.colorAt((y & 15) << 4 | x & 15)), frame.getRGB(256 - 100, 255), 2);
			assertEquals(0, frame.getRGB(256, 255) & 0xFFFFFF);

			host.send("config knownTileNearDistance 10", "tick");
			assertClose(rgb(chunk.averageColor()), frame(host).getRGB(256 - 100, 255), 2);

			host.send("config knownTileMemory false", "tick");
			assertTrue(host.get(Client.class).getDrawCallbacks() instanceof GpuPlugin);
			assertEquals(0, frame(host).getRGB(256 - 100, 255) & 0xFFFFFF);
		}
	}

	private static BufferedImage frame(TestHost host) throws Exception
	{
		host.send("screenshot " + FRAME);
		return ImageIO.read(FRAME);
	}

	/** A packed RGB565 colour as the overlay's shader writes it to an 8-bit frame. */
	private static int rgb(int rgb565)
	{
		// Each channel is widened to 8 bits by scaling against its maximum. Red 31 becomes 255;
		// green 32 becomes round(32 × 255 / 63) = 130.
		return Math.round((rgb565 >> 11) * 255 / 31f) << 16 | Math.round((rgb565 >> 5 & 63) * 255 / 63f) << 8
			| Math.round((rgb565 & 31) * 255 / 31f);
	}

	private static void assertClose(int expected, int actual, int tolerance)
	{
		// Shifts 0, 8 and 16 compare blue, green and red separately, each within the tolerance.
		for (int shift = 0; shift <= 16; shift += 8)
		{
			int difference = Math.abs((expected >> shift & 0xFF) - (actual >> shift & 0xFF));
			assertTrue(difference <= tolerance, String.format("expected %06x, drawn %06x", expected, actual & 0xFFFFFF));
		}
	}
}
