/*
 * Records the color and corner heights of every game tile the local player's scene shows, grouped
 * into 16 by 16 tile chunks, and keeps them in compressed per-chunk files. start creates one
 * low-priority daemon thread. On it, stored chunk files are loaded one per step, nearest the
 * player first, then a legacy file with one JSON tile per line is migrated, while a repeating task
 * writes changed chunks every five seconds. onGameTick scans the scene, builds copies of changed
 * chunks, swaps them into the chunk map under this object's monitor and publishes an immutable
 * snapshot that snapshotChunks hands out. A run id raised by start and pause lets queued load and
 * save tasks see that their run has ended and return without touching state.
 */
package com.example.essentialsplus.helpers;

import com.example.essentialsplus.EssentialsPlusConfig;
import com.google.gson.Gson;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import net.runelite.api.ChatMessageType;
import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.Player;
import net.runelite.api.Point;
import net.runelite.api.Scene;
import net.runelite.api.SceneTileModel;
import net.runelite.api.SceneTilePaint;
import net.runelite.api.Tile;
import net.runelite.api.coords.WorldPoint;
import net.runelite.api.events.GameTick;
import net.runelite.client.RuneLite;
import net.runelite.client.chat.ChatMessageBuilder;
import net.runelite.client.chat.ChatMessageManager;
import net.runelite.client.chat.QueuedMessage;
import net.runelite.client.eventbus.Subscribe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class KnownTileMemory
{
	private static final Logger log = LoggerFactory.getLogger(KnownTileMemory.class);
	/**
	 * Directory of per-chunk files named plane_chunkX_chunkY, with .ktc holding colors and .kth
	 * holding corner heights.
	 */
	private static final Path TILE_DIR = RuneLite.RUNELITE_DIR.toPath()
		.resolve("plugin-data").resolve("essentialsplus").resolve("known-tiles");
	/**
	 * Older store with one JSON tile per line; it is read only after every chunk file and is
	 * deleted once fully merged and no chunk is left dirty.
	 */
	private static final Path LEGACY_FILE = RuneLite.RUNELITE_DIR.toPath()
		.resolve("plugin-data").resolve("essentialsplus").resolve("known-tiles.jsonl");
	/**
	 * Accepted when reading only; writeChunk always writes MAGIC.
	 */
	private static final int MAGIC_V1 = 0x4B544331;
	private static final int MAGIC = 0x4B544332;
	private static final int HEIGHT_MAGIC = 0x4B544831;
	private static final int CHUNK_SIZE = 16;
	private static final int CHUNK_TILE_COUNT = CHUNK_SIZE * CHUNK_SIZE;
	/**
	 * Bitmap size on disk: 256 tiles at one bit each is 32 bytes.
	 */
	private static final int BITSET_BYTES = CHUNK_TILE_COUNT / Byte.SIZE;
	/**
	 * Returned by averageHsl when given no colors.
	 */
	private static final int FALLBACK_COLOR = 0x71845A;
	// Version 1 chunk files may carry the fallback color for unresolved tiles, which must not
	// be promoted to a real known tile.
	private static final short LEGACY_FALLBACK_COLOR = rgb565(FALLBACK_COLOR);
	/**
	 * Pause between loader steps; each step handles a single file or legacy line, so the thread
	 * yields between them.
	 */
	private static final long LOAD_STEP_MILLIS = 10;

	private final Client client;
	private final EssentialsPlusConfig config;
	private final ChatMessageManager chatMessageManager;
	private final Gson gson;
	/**
	 * Authoritative chunk map keyed by chunkKey and guarded by this object's monitor. Values are
	 * replaced with edited copies rather than changed in place once stored.
	 */
	private final Map<Integer, ChunkData> chunks = new HashMap<>();
	/**
	 * Keys whose in-memory data is newer than disk; savePending clears a key only if the chunk it
	 * wrote is still the stored one.
	 */
	private final Set<Integer> dirtyChunks = new HashSet<>();
	/**
	 * lifecycleLock guards the start and pause field swaps, saveLock serializes saves so pause can
	 * wait for one, and loadLock serializes loader steps and loader state.
	 */
	private final Object lifecycleLock = new Object();
	private final Object saveLock = new Object();
	private final Object loadLock = new Object();

	/**
	 * Immutable copy of chunks, replaced as a whole by refreshSnapshotLocked.
	 */
	private volatile Map<Integer, ChunkData> chunkSnapshot = Collections.emptyMap();
	private volatile boolean active;
	/**
	 * Raised by both start and pause; tasks compare it with the id captured when they were
	 * scheduled.
	 */
	private volatile long runId;
	private volatile ScheduledExecutorService executor;
	private volatile ScheduledFuture<?> loadTask;
	private volatile ScheduledFuture<?> saveTask;
	/**
	 * Sorted list of files to load, null until the first step that has a player location; guarded
	 * by loadLock.
	 */
	private List<Path> loadFiles;
	private int nextLoadFile;
	private BufferedReader legacyReader;
	private boolean legacyLoadStarted;
	private volatile boolean legacyLoadComplete;
	/**
	 * Last player world location seen by onGameTick; the loader waits until it is set so files can
	 * be ordered by distance.
	 */
	private volatile WorldPoint loadPriorityLocation;
	private long knownTileCount;
	/**
	 * Merges since the last snapshot publish; reaching 8 triggers a publish.
	 */
	private int unpublishedLoadedChunks;

	@Inject
	public KnownTileMemory(Client client, EssentialsPlusConfig config, ChatMessageManager chatMessageManager, Gson gson)
	{
		this.client = client;
		this.config = config;
		this.chatMessageManager = chatMessageManager;
		this.gson = gson;
	}

	public boolean isActive()
	{
		return active;
	}

	/**
	 * Returns at once while already active. Loader state is reset so a restarted run lists the
	 * files again, and both tasks capture the new run id.
	 */
	public void start()
	{
		synchronized (lifecycleLock)
		{
			if (active)
			{
				return;
			}

			active = true;
			final long currentRun = ++runId;
			loadFiles = null;
			nextLoadFile = 0;
			legacyLoadStarted = false;
			legacyLoadComplete = false;
			unpublishedLoadedChunks = 0;

			// A daemon thread does not keep the JVM from exiting.
			ThreadFactory factory = task ->
			{
				Thread thread = new Thread(task, "EssentialsPlus known tile memory");
				thread.setDaemon(true);
				thread.setPriority(Thread.MIN_PRIORITY);
				return thread;
			};

			ScheduledExecutorService scheduled = Executors.newSingleThreadScheduledExecutor(factory);
			executor = scheduled;
			// With a fixed delay the next save starts five seconds after the previous one ends, so
			// saves never overlap on this thread; the first load step runs immediately.
			saveTask = scheduled.scheduleWithFixedDelay(() -> savePending(currentRun), 5, 5, TimeUnit.SECONDS);
			scheduleNextLoad(scheduled, currentRun, 0);
		}
	}

	/**
	 * Marks the run inactive and raises runId under lifecycleLock so running tasks fail
	 * isCurrentRun, then cancels the tasks and shuts the executor down outside the lock.
	 */
	public void pause()
	{
		ScheduledExecutorService current;
		ScheduledFuture<?> currentLoad;
		ScheduledFuture<?> currentSave;
		synchronized (lifecycleLock)
		{
			// Returns only when already inactive and no executor remains.
			if (!active && executor == null)
			{
				return;
			}

			active = false;
			runId++;
			current = executor;
			executor = null;
			currentLoad = loadTask;
			loadTask = null;
			currentSave = saveTask;
			saveTask = null;
		}

		if (currentLoad != null)
		{
			currentLoad.cancel(true);
		}
		if (currentSave != null)
		{
			currentSave.cancel(true);
		}
		if (current != null)
		{
			current.shutdownNow();
		}

		// Taking saveLock blocks until a savePending already inside it releases the lock, so pause
		// returns only after any running save ends.
		synchronized (saveLock)
		{
			// Wait for any save already in progress to finish.
		}

		// Loader state is cleared under loadLock so it cannot change beneath a load step that is
		// still running.
		synchronized (loadLock)
		{
			closeLegacyReader();
			loadFiles = null;
		}
	}

	/**
	 * Writes pending chunks on the calling thread before pausing; the id is read while still
	 * active so savePending's run check passes. When inactive nothing is saved.
	 */
	public void stop()
	{
		long currentRun = runId;
		if (active)
		{
			savePending(currentRun);
		}
		pause();
	}

	/**
	 * The map is immutable, but its ChunkData values are the same objects held in chunks.
	 */
	Map<Integer, ChunkData> snapshotChunks()
	{
		return chunkSnapshot;
	}

	/**
	 * Does nothing unless active, the feature is enabled in config and the client is logged in;
	 * the player location is recorded before the scene check so the loader can start ordering
	 * files.
	 */
	@Subscribe
	public void onGameTick(GameTick event)
	{
		if (!active || !config.knownTileMemory())
		{
			return;
		}

		if (client.getGameState() != GameState.LOGGED_IN)
		{
			return;
		}

		Scene scene = client.getScene();
		Player player = client.getLocalPlayer();
		WorldPoint playerLocation = player == null ? null : player.getWorldLocation();
		if (playerLocation != null)
		{
			loadPriorityLocation = playerLocation;
		}

		Tile[][][] tiles = scene == null ? null : scene.getExtendedTiles();
		if (tiles == null)
		{
			return;
		}

		int discoveredThisTick = 0;
		Map<Integer, ChunkData> updates = new HashMap<>();
		int[][][] tileHeights = scene.getTileHeights();
		// Added to scene coordinates before indexing tileHeights: 40 for world view 0, otherwise
		// 0.
		int sceneHeightOffset = scene.getWorldViewId() == 0 ? 40 : 0;
		long totalAfterTick;
		// The whole scan holds the monitor so that what it reads from chunks stays consistent with
		// the updates it builds.
		synchronized (this)
		{
			for (Tile[][] plane : tiles)
			{
				// An early return here or at the row and tile checks drops the updates map, so an
				// interrupted scan stores nothing.
				if (!active)
				{
					return;
				}

				// A null plane ends the scan and drops this tick's updates, unlike a null row or
				// tile, which is skipped.
				if (plane == null)
				{
					return;
				}

				for (Tile[] row : plane)
				{
					if (!active)
					{
						return;
					}

					if (row == null)
					{
						continue;
					}

					for (Tile tile : row)
					{
						if (!active)
						{
							return;
						}

						if (tile == null)
						{
							continue;
						}

						WorldPoint location = tile.getWorldLocation();
						if (location == null)
						{
							continue;
						}

						int x = location.getX();
						int y = location.getY();
						int level = location.getPlane();
						// Example: tile (3205, 3218) on plane 0 gives chunk (200, 201), key 0<<20
						// | 200<<10 | 201 = 205001, and index (2 << 4) | 5 = 37.
						int chunkKey = chunkKey(x >> 4, y >> 4, level);
						int index = ((y & (CHUNK_SIZE - 1)) << 4) | (x & (CHUNK_SIZE - 1));
						// The working copy from this tick is checked first so later tiles in the
						// same chunk see tiles added earlier in the scan.
						ChunkData existing = updates.get(chunkKey);
						if (existing == null)
						{
							existing = chunks.get(chunkKey);
						}

						boolean alreadyKnown = existing != null && existing.isKnown(index);
						// A known tile stays eligible until its corner heights have been recorded;
						// recorded heights are never replaced.
						boolean heightsDue = alreadyKnown && !existing.hasHeights(index);
						if (alreadyKnown && !heightsDue)
						{
							continue;
						}

						// A color of -1 means only heights are due; tileColor also returns -1 for
						// tiles with neither paint nor model, which are skipped.
						int color = alreadyKnown ? -1 : tileColor(tile);
						if (!alreadyKnown && color < 0)
						{
							continue;
						}

						// The first touch of a chunk this tick copies the stored data, so holders
						// of the current snapshot never see a half-updated chunk.
						ChunkData data = updates.computeIfAbsent(chunkKey, key ->
						{
							ChunkData stored = chunks.get(key);
							return stored == null ? new ChunkData() : stored.copy();
						});
						// add returns false for an index already known, so the counters only count
						// new tiles.
						if (!alreadyKnown && data.add(index, rgb565(color)))
						{
							knownTileCount++;
							discoveredThisTick++;
						}

						int[] cornerHeights = tileCornerHeights(tile, tileHeights, sceneHeightOffset);
						// Heights are kept only for tiles that have a color.
						if (cornerHeights != null && data.isKnown(index))
						{
							// setHeights ignores tiles that already carry heights, keeping the
							// first observation.
							data.setHeights(index, cornerHeights);
						}
					}
				}
			}

			// Chunks are swapped in and marked dirty together, and the snapshot is rebuilt once
			// per tick rather than per tile.
			if (!updates.isEmpty())
			{
				for (Map.Entry<Integer, ChunkData> entry : updates.entrySet())
				{
					chunks.put(entry.getKey(), entry.getValue());
					dirtyChunks.add(entry.getKey());
				}
				refreshSnapshotLocked();
			}
			totalAfterTick = knownTileCount;
		}

		// The chat message is queued after the monitor is released.
		if (discoveredThisTick > 0 && active)
		{
			Color chatBlue = new Color(0x66CCFF);
			ChatMessageBuilder message = new ChatMessageBuilder()
				.append(chatBlue, "Tile Memory: +" + discoveredThisTick + " tiles (" + totalAfterTick + " total)");
			chatMessageManager.queue(QueuedMessage.builder()
				.type(ChatMessageType.CONSOLE)
				.runeLiteFormattedMessage(message.build())
				.build());
		}
	}

	/**
	 * Nothing is scheduled for an ended run, which ends the chain of load steps, since each step
	 * schedules the next.
	 */
	private void scheduleNextLoad(ScheduledExecutorService scheduled, long currentRun, long delayMillis)
	{
		if (!isCurrentRun(currentRun))
		{
			return;
		}

		loadTask = scheduled.schedule(() -> loadNext(currentRun), delayMillis, TimeUnit.MILLISECONDS);
	}

	/**
	 * Each call does one step: build the file list, load one file, read one legacy line, or
	 * finish. All chunk files come before the legacy file.
	 */
	private void loadNext(long currentRun)
	{
		synchronized (loadLock)
		{
			if (!isCurrentRun(currentRun))
			{
				return;
			}

			try
			{
				if (loadFiles == null)
				{
					// Until onGameTick records a location, the step just reschedules itself every
					// LOAD_STEP_MILLIS without listing files.
					WorldPoint start = loadPriorityLocation;
					if (start == null)
					{
						scheduleNextLoad(executor, currentRun, LOAD_STEP_MILLIS);
						return;
					}

					if (Files.isDirectory(TILE_DIR))
					{
						try (Stream<Path> paths = Files.list(TILE_DIR))
						{
							// Ordered by squared distance from the player, then by name. Both
							// files of one chunk tie on distance, and ".ktc" sorts before ".kth",
							// so a chunk's colors load before its heights, which
							// mergeLoadedHeights needs because it drops heights for chunks with no
							// entry.
							loadFiles = paths
								.filter(path -> path.getFileName().toString().endsWith(".ktc")
									|| path.getFileName().toString().endsWith(".kth"))
								.sorted(Comparator
									.comparingLong((Path path) -> chunkLoadDistance(path, start))
									.thenComparing(path -> path.getFileName().toString()))
								.collect(Collectors.toList());
						}
					}
					else
					{
						loadFiles = Collections.emptyList();
					}
					log.info("Loading {} known-tile chunks incrementally", loadFiles.size());
				}

				if (nextLoadFile < loadFiles.size())
				{
					// The index advances before reading, so an unreadable file is skipped rather
					// than retried.
					Path chunkFile = loadFiles.get(nextLoadFile++);
					try
					{
						if (chunkFile.getFileName().toString().endsWith(".kth"))
						{
							LoadedHeightChunk loadedHeights = readHeightChunk(chunkFile);
							if (loadedHeights != null && isCurrentRun(currentRun))
							{
								mergeLoadedHeights(loadedHeights.key, loadedHeights.data, false, currentRun);
								unpublishedLoadedChunks++;
							}
						}
						else
						{
							LoadedChunk loadedChunk = readChunk(chunkFile);
							if (loadedChunk != null && isCurrentRun(currentRun))
							{
								mergeLoadedChunk(loadedChunk.key, loadedChunk.data, false, currentRun);
								unpublishedLoadedChunks++;
							}
						}
						// Publishing every 8 chunks lets the map fill in progressively without
						// copying the whole map per file.
						if (unpublishedLoadedChunks >= 8)
						{
							publishSnapshot();
							unpublishedLoadedChunks = 0;
						}
					}
					catch (IOException | RuntimeException e)
					{
						log.warn("Ignoring unreadable known-tile chunk {}", chunkFile, e);
					}
					scheduleNextLoad(executor, currentRun, LOAD_STEP_MILLIS);
					return;
				}

				// The legacy file is opened once, after every chunk file has been handled; when it
				// is absent, migration counts as complete.
				if (!legacyLoadStarted)
				{
					legacyLoadStarted = true;
					if (!Files.isRegularFile(LEGACY_FILE))
					{
						legacyLoadComplete = true;
					}
					else
					{
						legacyReader = Files.newBufferedReader(LEGACY_FILE);
					}
				}

				if (!legacyLoadComplete)
				{
					// One legacy line per step; at end of file the reader is closed and the file
					// is deleted if no chunk is still dirty, or else by a later save.
					String line = legacyReader.readLine();
					if (line == null)
					{
						closeLegacyReader();
						legacyLoadComplete = true;
						deleteLegacyWhenSaved(currentRun);
					}
					else
					{
						try
						{
							LegacyTile tile = gson.fromJson(line, LegacyTile.class);
							// Rows need non-negative coordinates and a plane from 0 to 3;
							// malformed or rejected rows are skipped.
							if (tile != null && tile.x >= 0 && tile.y >= 0 && tile.plane >= 0 && tile.plane < 4
								&& isCurrentRun(currentRun))
							{
								mergeLegacyTile(tile, currentRun);
							}
						}
						catch (RuntimeException e)
						{
							log.debug("Ignoring malformed legacy known-tile row", e);
						}
					}
					scheduleNextLoad(executor, currentRun, LOAD_STEP_MILLIS);
					return;
				}

				// Final publish covers merges since the last batch of 8.
				publishSnapshot();
				log.info("Loaded {} known map tiles incrementally", knownTileCount());
				loadTask = null;
			}
			catch (IOException e)
			{
				log.warn("Failed to load known-tile cache", e);
				loadTask = null;
			}
		}
	}

	/**
	 * Converts one legacy row to a color outside the monitor, then adds it to a copy of its chunk.
	 * Migrated tiles are marked dirty so they reach chunk files before the legacy file can be
	 * removed.
	 */
	private void mergeLegacyTile(LegacyTile tile, long currentRun)
	{
		int color = legacyColor(tile);
		if (color < 0)
		{
			return;
		}

		int key = chunkKey(tile.x >> 4, tile.y >> 4, tile.plane);
		int index = ((tile.y & (CHUNK_SIZE - 1)) << 4) | (tile.x & (CHUNK_SIZE - 1));
		synchronized (this)
		{
			if (!isCurrentRun(currentRun))
			{
				return;
			}

			ChunkData current = chunks.get(key);
			ChunkData merged = current == null ? new ChunkData() : current.copy();
			if (merged.add(index, rgb565(color)))
			{
				chunks.put(key, merged);
				dirtyChunks.add(key);
				knownTileCount++;
				// Counts tiles rather than chunks toward the publish threshold.
				unpublishedLoadedChunks++;
			}
		}

		if (unpublishedLoadedChunks >= 8)
		{
			publishSnapshot();
			unpublishedLoadedChunks = 0;
		}
	}

	/**
	 * Union merge: tiles already known keep their color and only indexes new to memory are taken
	 * from disk, so live observations win over stored ones. The chunk is replaced only if at least
	 * one tile was added.
	 */
	private void mergeLoadedChunk(int key, ChunkData loaded, boolean markDirty, long currentRun)
	{
		synchronized (this)
		{
			if (!isCurrentRun(currentRun))
			{
				return;
			}

			ChunkData current = chunks.get(key);
			ChunkData merged = current == null ? new ChunkData() : current.copy();
			boolean changed = false;
			for (int index = loaded.nextKnownIndex(0); index >= 0; index = loaded.nextKnownIndex(index + 1))
			{
				if (merged.add(index, loaded.colorAtPacked(index)))
				{
					knownTileCount++;
					changed = true;
				}
			}

			if (changed)
			{
				chunks.put(key, merged);
				if (markDirty)
				{
					dirtyChunks.add(key);
				}
			}
		}
	}

	/**
	 * Only fills tiles that already have a color and no heights yet; a chunk with no entry in the
	 * map drops its loaded heights.
	 */
	private void mergeLoadedHeights(int key, ChunkData loaded, boolean markDirty, long currentRun)
	{
		synchronized (this)
		{
			if (!isCurrentRun(currentRun))
			{
				return;
			}

			ChunkData current = chunks.get(key);
			if (current == null)
			{
				return;
			}

			ChunkData merged = current.copy();
			boolean changed = false;
			for (int index = loaded.nextHeightIndex(0); index >= 0; index = loaded.nextHeightIndex(index + 1))
			{
				// Heights belong to existing tiles only and never overwrite an observation.
				if (merged.isKnown(index) && !merged.hasHeights(index)
					&& merged.setHeights(index, loaded.cornerHeights(index)))
				{
					changed = true;
				}
			}

			if (changed)
			{
				chunks.put(key, merged);
				if (markDirty)
				{
					dirtyChunks.add(key);
				}
			}
		}
	}

	/**
	 * Skipped once paused, so a late loader step cannot republish.
	 */
	private void publishSnapshot()
	{
		synchronized (this)
		{
			if (active)
			{
				refreshSnapshotLocked();
			}
		}
	}

	/**
	 * True only for a task whose captured id matches and while active; pause fails every earlier
	 * task through both checks.
	 */
	private boolean isCurrentRun(long currentRun)
	{
		return active && runId == currentRun;
	}

	private long knownTileCount()
	{
		synchronized (this)
		{
			return knownTileCount;
		}
	}

	/**
	 * Returns heights in SW, SE, NE, NW order, using the render level rather than the world plane.
	 * Example: scene (10, 20) with offset 40 reads [50][60], [51][60], [51][61] and [50][61]; null
	 * when any is outside the array.
	 */
	private static int[] tileCornerHeights(Tile tile, int[][][] tileHeights, int sceneHeightOffset)
	{
		if (tileHeights == null)
		{
			return null;
		}
		Point scene = tile.getSceneLocation();
		int plane = tile.getRenderLevel();
		if (scene == null || plane < 0 || plane >= tileHeights.length || tileHeights[plane] == null)
		{
			return null;
		}
		int sx = scene.getX() + sceneHeightOffset;
		int sy = scene.getY() + sceneHeightOffset;
		int[][] heights = tileHeights[plane];
		// Extended tiles can sit at the rim of the height array; skip heights that fall outside it.
		if (sx < 0 || sy < 0 || sx + 1 >= heights.length || heights[sx] == null || heights[sx + 1] == null
			|| sy + 1 >= heights[sx].length || sy + 1 >= heights[sx + 1].length)
		{
			return null;
		}
		return new int[]{
			heights[sx][sy],
			heights[sx + 1][sy],
			heights[sx + 1][sy + 1],
			heights[sx][sy + 1]
		};
	}

	/**
	 * Format inside a deflate stream: int header, int key, 32-byte bitmap in BitSet.valueOf byte
	 * order, then one short color per set bit in ascending index. The key comes from the content,
	 * not the file name, and a truncated file throws.
	 */
	private LoadedChunk readChunk(Path file) throws IOException
	{
		try (DataInputStream input = new DataInputStream(new BufferedInputStream(new InflaterInputStream(Files.newInputStream(file)))))
		{
			int header = input.readInt();
			if (header != MAGIC && header != MAGIC_V1)
			{
				throw new IOException("Invalid known-tile chunk header");
			}

			int key = input.readInt();
			byte[] rawBitSet = new byte[BITSET_BYTES];
			input.readFully(rawBitSet);
			BitSet bitSet = BitSet.valueOf(rawBitSet);
			ChunkData data = new ChunkData();
			for (int index = bitSet.nextSetBit(0); index >= 0 && index < CHUNK_TILE_COUNT; index = bitSet.nextSetBit(index + 1))
			{
				short color = input.readShort();
				// Version 1 files may hold the fallback color for unresolved tiles; those rows are dropped.
				if (header != MAGIC_V1 || color != LEGACY_FALLBACK_COLOR)
				{
					data.add(index, color);
				}
			}
			return new LoadedChunk(key, data);
		}
	}

	/**
	 * Same layout as readChunk under HEIGHT_MAGIC, with four shorts per set bit in SW, SE, NE, NW
	 * order.
	 */
	private LoadedHeightChunk readHeightChunk(Path file) throws IOException
	{
		try (DataInputStream input = new DataInputStream(new BufferedInputStream(new InflaterInputStream(Files.newInputStream(file)))))
		{
			if (input.readInt() != HEIGHT_MAGIC)
			{
				throw new IOException("Invalid known-tile height chunk header");
			}

			int key = input.readInt();
			byte[] rawBitSet = new byte[BITSET_BYTES];
			input.readFully(rawBitSet);
			BitSet bitSet = BitSet.valueOf(rawBitSet);
			ChunkData data = new ChunkData();
			for (int index = bitSet.nextSetBit(0); index >= 0 && index < CHUNK_TILE_COUNT; index = bitSet.nextSetBit(index + 1))
			{
				data.setHeights(index, new int[]{
					input.readShort(), input.readShort(), input.readShort(), input.readShort()
				});
			}
			return new LoadedHeightChunk(key, data);
		}
	}

	/**
	 * Copies the dirty keys under the monitor and writes each chunk without holding it, so
	 * onGameTick is not blocked by disk I/O.
	 */
	private void savePending(long currentRun)
	{
		synchronized (saveLock)
		{
			if (!isCurrentRun(currentRun))
			{
				return;
			}

			List<Integer> pending;
			synchronized (this)
			{
				pending = new ArrayList<>(dirtyChunks);
			}

			for (int key : pending)
			{
				if (!isCurrentRun(currentRun))
				{
					return;
				}

				ChunkData chunk;
				synchronized (this)
				{
					chunk = chunks.get(key);
				}
				if (chunk == null)
				{
					continue;
				}

				try
				{
					if (!legacyLoadComplete)
					{
						// Stored files the loader has not reached yet are merged first, so that saving keeps their tiles.
						try
						{
							if (Files.isRegularFile(chunkFile(key)))
							{
								mergeLoadedChunk(key, readChunk(chunkFile(key)).data, false, currentRun);
							}
							if (Files.isRegularFile(heightChunkFile(key)))
							{
								mergeLoadedHeights(key, readHeightChunk(heightChunkFile(key)).data, false, currentRun);
							}
						}
						catch (IOException | RuntimeException e)
						{
							log.warn("Ignoring unreadable known-tile chunk {}", key, e);
						}
						// The merge may have replaced the stored chunk, so it is fetched again
						// before writing.
						synchronized (this)
						{
							chunk = chunks.get(key);
						}
					}
					writeChunk(key, chunk);
					if (chunk.heightCount() > 0)
					{
						writeHeightChunk(key, chunk);
					}
					synchronized (this)
					{
						// Identity check: if a tick or merge replaced the chunk during the write,
						// the key stays dirty and the newer data is written on the next pass.
						if (chunks.get(key) == chunk)
						{
							dirtyChunks.remove(key);
						}
					}
				}
				catch (IOException e)
				{
					log.warn("Failed to save known-tile chunk {}", key, e);
				}
			}
			deleteLegacyWhenSaved(currentRun);
		}
	}

	/**
	 * Deletes the legacy file only after every legacy line has been merged and every dirty chunk
	 * written, so migrated tiles held only in memory are not lost.
	 */
	private void deleteLegacyWhenSaved(long currentRun)
	{
		if (!legacyLoadComplete || !isCurrentRun(currentRun))
		{
			return;
		}

		synchronized (this)
		{
			if (!dirtyChunks.isEmpty())
			{
				return;
			}
		}

		try
		{
			Files.deleteIfExists(LEGACY_FILE);
		}
		catch (IOException e)
		{
			log.warn("Could not remove migrated legacy known-tile cache {}", LEGACY_FILE, e);
		}
	}

	/**
	 * Writes to a .tmp sibling and then moves it over the target, so the target is replaced whole;
	 * a plain replacing move is used where atomic moves are unsupported.
	 */
	private void writeChunk(int key, ChunkData chunk) throws IOException
	{
		Files.createDirectories(TILE_DIR);

		Path file = chunkFile(key);
		Path tempFile = file.resolveSibling(file.getFileName() + ".tmp");
		byte[] rawBitSet = new byte[BITSET_BYTES];
		// toByteArray drops trailing zero bytes, so it is copied into a fixed 32-byte buffer; with
		// only tiles 0 to 9 known it yields 2 bytes, padded to 32.
		byte[] currentBitSet = chunk.bitSet().toByteArray();
		System.arraycopy(currentBitSet, 0, rawBitSet, 0, Math.min(rawBitSet.length, currentBitSet.length));

		try (DataOutputStream output = new DataOutputStream(new BufferedOutputStream(new DeflaterOutputStream(Files.newOutputStream(
			tempFile,
			StandardOpenOption.CREATE,
			StandardOpenOption.TRUNCATE_EXISTING,
			StandardOpenOption.WRITE)))))
		{
			output.writeInt(MAGIC);
			output.writeInt(key);
			output.write(rawBitSet);
			for (int index = chunk.nextKnownIndex(0); index >= 0; index = chunk.nextKnownIndex(index + 1))
			{
				output.writeShort(chunk.colorAtPacked(index));
			}
		}

		try
		{
			Files.move(tempFile, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
		}
		catch (AtomicMoveNotSupportedException e)
		{
			Files.move(tempFile, file, StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/**
	 * Same temp-file and move scheme as writeChunk, writing four clamped corner heights per tile,
	 * so each short read back matches the stored value.
	 */
	private void writeHeightChunk(int key, ChunkData chunk) throws IOException
	{
		Files.createDirectories(TILE_DIR);

		Path file = heightChunkFile(key);
		Path tempFile = file.resolveSibling(file.getFileName() + ".tmp");
		byte[] rawBitSet = new byte[BITSET_BYTES];
		byte[] currentBitSet = chunk.heightBitSet().toByteArray();
		System.arraycopy(currentBitSet, 0, rawBitSet, 0, Math.min(rawBitSet.length, currentBitSet.length));

		try (DataOutputStream output = new DataOutputStream(new BufferedOutputStream(new DeflaterOutputStream(Files.newOutputStream(
			tempFile,
			StandardOpenOption.CREATE,
			StandardOpenOption.TRUNCATE_EXISTING,
			StandardOpenOption.WRITE)))))
		{
			output.writeInt(HEIGHT_MAGIC);
			output.writeInt(key);
			output.write(rawBitSet);
			for (int index = chunk.nextHeightIndex(0); index >= 0; index = chunk.nextHeightIndex(index + 1))
			{
				for (int corner = 0; corner < 4; corner++)
				{
					output.writeShort(chunk.heightAt(index, corner));
				}
			}
		}

		try
		{
			Files.move(tempFile, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
		}
		catch (AtomicMoveNotSupportedException e)
		{
			Files.move(tempFile, file, StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/**
	 * Caller must hold this object's monitor. The copy is shallow, which works because stored
	 * chunks are replaced rather than changed.
	 */
	private void refreshSnapshotLocked()
	{
		chunkSnapshot = Collections.unmodifiableMap(new HashMap<>(chunks));
	}

	/**
	 * A close failure is only logged and the reader is dropped either way.
	 */
	private void closeLegacyReader()
	{
		if (legacyReader != null)
		{
			try
			{
				legacyReader.close();
			}
			catch (IOException e)
			{
				log.debug("Could not close legacy known-tile cache", e);
			}
			legacyReader = null;
		}
	}

	/**
	 * Inverse of chunkKey: plane from bit 20 up, chunkX from bits 10 to 19, chunkY from bits 0 to
	 * 9; key 205001 gives 0_200_201.ktc.
	 */
	private static Path chunkFile(int key)
	{
		int plane = key >>> 20;
		int chunkX = (key >>> 10) & ((1 << 10) - 1);
		int chunkY = key & ((1 << 10) - 1);
		return TILE_DIR.resolve(plane + "_" + chunkX + "_" + chunkY + ".ktc");
	}

	private static Path heightChunkFile(int key)
	{
		int plane = key >>> 20;
		int chunkX = (key >>> 10) & ((1 << 10) - 1);
		int chunkY = key & ((1 << 10) - 1);
		return TILE_DIR.resolve(plane + "_" + chunkX + "_" + chunkY + ".kth");
	}

	/**
	 * Each chunk coordinate fits in ten bits, 0 to 1023.
	 */
	private static int chunkKey(int chunkX, int chunkY, int plane)
	{
		return (plane << 20) | (chunkX << 10) | chunkY;
	}

	/**
	 * Names that do not parse as plane_chunkX_chunkY get Long.MAX_VALUE and sort last. The 2^50
	 * penalty puts every other-plane file after same-plane ones. Example: 0_200_201 with the
	 * player at (3205, 3218, 0) has midpoint (3208, 3224), so 3² + 6² = 45.
	 */
	private static long chunkLoadDistance(Path file, WorldPoint origin)
	{
		String name = file.getFileName().toString();
		int firstSeparator = name.indexOf('_');
		int secondSeparator = name.indexOf('_', firstSeparator + 1);
		int extensionStart = name.lastIndexOf('.');
		if (firstSeparator < 1 || secondSeparator < 0 || extensionStart <= secondSeparator)
		{
			return Long.MAX_VALUE;
		}
		try
		{
			int plane = Integer.parseInt(name.substring(0, firstSeparator));
			int chunkX = Integer.parseInt(name.substring(firstSeparator + 1, secondSeparator));
			int chunkY = Integer.parseInt(name.substring(secondSeparator + 1, extensionStart));
			long midpointX = (long) chunkX * CHUNK_SIZE + CHUNK_SIZE / 2;
			long midpointY = (long) chunkY * CHUNK_SIZE + CHUNK_SIZE / 2;
			long dx = midpointX - origin.getX();
			long dy = midpointY - origin.getY();
			long planePenalty = plane == origin.getPlane() ? 0 : 1L << 50;
			return planePenalty + dx * dx + dy * dy;
		}
		catch (NumberFormatException ignored)
		{
			return Long.MAX_VALUE;
		}
	}

	/**
	 * Painted tiles use their packed RGB or, when that is zero, the mean of the four HSL corners;
	 * model tiles average every triangle vertex color. Returns 24-bit RGB, or -1 when there is
	 * neither.
	 */
	private static int tileColor(Tile tile)
	{
		SceneTilePaint paint = tile.getSceneTilePaint();
		if (paint != null)
		{
			// A zero RGB falls back to the averaged corner colors.
			int rgb = paint.getRBG() & 0xFFFFFF;
			if (rgb != 0)
			{
				return rgb;
			}
			return averageHsl(paint.getSwColor(), paint.getSeColor(), paint.getNwColor(), paint.getNeColor());
		}

		SceneTileModel model = tile.getSceneTileModel();
		if (model != null)
		{
			long red = 0;
			long green = 0;
			long blue = 0;
			int count = 0;
			for (int[] triangle : new int[][]{model.getTriangleColorA(), model.getTriangleColorB(), model.getTriangleColorC()})
			{
				if (triangle == null)
				{
					continue;
				}
				for (int color : triangle)
				{
					int rgb = hslToRgb(color);
					red += (rgb >> 16) & 0xFF;
					green += (rgb >> 8) & 0xFF;
					blue += rgb & 0xFF;
					count++;
				}
			}
			if (count > 0)
			{
				// Integer division truncates each channel mean.
				return ((int) (red / count) << 16) | ((int) (green / count) << 8) | (int) (blue / count);
			}
		}

		return -1;
	}

	/**
	 * Legacy rows carry no packed RGB, so painted tiles always use the corner average; the model
	 * path matches tileColor.
	 */
	private static int legacyColor(LegacyTile tile)
	{
		if (tile.paint != null)
		{
			return averageHsl(tile.paint.southWestColor, tile.paint.southEastColor, tile.paint.northWestColor, tile.paint.northEastColor);
		}
		if (tile.model != null)
		{
			long red = 0;
			long green = 0;
			long blue = 0;
			int count = 0;
			for (int[] triangle : new int[][]{tile.model.triangleColorA, tile.model.triangleColorB, tile.model.triangleColorC})
			{
				if (triangle == null)
				{
					continue;
				}
				for (int color : triangle)
				{
					int rgb = hslToRgb(color);
					red += (rgb >> 16) & 0xFF;
					green += (rgb >> 8) & 0xFF;
					blue += rgb & 0xFF;
					count++;
				}
			}
			if (count > 0)
			{
				return ((int) (red / count) << 16) | ((int) (green / count) << 8) | (int) (blue / count);
			}
		}
		return -1;
	}

	/**
	 * Per-channel mean of the converted colors, truncated.
	 */
	private static int averageHsl(int... colors)
	{
		long red = 0;
		long green = 0;
		long blue = 0;
		for (int color : colors)
		{
			int rgb = hslToRgb(color);
			red += (rgb >> 16) & 0xFF;
			green += (rgb >> 8) & 0xFF;
			blue += rgb & 0xFF;
		}
		return colors.length == 0 ? FALLBACK_COLOR : ((int) (red / colors.length) << 16)
			| ((int) (green / colors.length) << 8) | (int) (blue / colors.length);
	}

	/**
	 * Unpacks hue from bits 10 to 15, saturation from bits 7 to 9 and lightness from bits 0 to 6,
	 * each scaled into [0, 1). Example: 127 has zero saturation and lightness 127/128, so each
	 * channel rounds to 253, giving 0xFDFDFD.
	 */
	private static int hslToRgb(int hsl)
	{
		double hue = ((hsl >>> 10) & 0x3F) / 64.0;
		double saturation = ((hsl >>> 7) & 0x07) / 8.0;
		double lightness = (hsl & 0x7F) / 128.0;
		double red;
		double green;
		double blue;
		if (saturation == 0)
		{
			red = lightness;
			green = lightness;
			blue = lightness;
		}
		else
		{
			double q = lightness < 0.5 ? lightness * (1 + saturation) : lightness + saturation - lightness * saturation;
			double p = 2 * lightness - q;
			red = hueToRgb(p, q, hue + 1.0 / 3.0);
			green = hueToRgb(p, q, hue);
			blue = hueToRgb(p, q, hue - 1.0 / 3.0);
		}
		return ((int) Math.round(red * 255) << 16) | ((int) Math.round(green * 255) << 8) | (int) Math.round(blue * 255);
	}

	/**
	 * t is wrapped at most once, which suffices because callers pass hue plus or minus one third
	 * with hue in [0, 1).
	 */
	private static double hueToRgb(double p, double q, double t)
	{
		if (t < 0)
		{
			t += 1;
		}
		else if (t > 1)
		{
			t -= 1;
		}
		if (t < 1.0 / 6.0)
		{
			return p + (q - p) * 6 * t;
		}
		if (t < 0.5)
		{
			return q;
		}
		if (t < 2.0 / 3.0)
		{
			return p + (q - p) * (2.0 / 3.0 - t) * 6;
		}
		return p;
	}

	/**
	 * Keeps the top 5 red, 6 green and 5 blue bits; 0xFF8040 becomes (31<<11)|(32<<5)|8 = 0xFC08.
	 */
	static short rgb565(int rgb)
	{
		return (short) (((rgb >> 8) & 0xF800) | ((rgb >> 5) & 0x07E0) | ((rgb >> 3) & 0x001F));
	}

	/**
	 * Pairs the key read from a color file with its decoded tiles.
	 */
	private static final class LoadedChunk
	{
		private final int key;
		private final ChunkData data;

		private LoadedChunk(int key, ChunkData data)
		{
			this.key = key;
			this.data = data;
		}
	}

	/**
	 * Pairs the key read from a height file with its decoded heights; its colors stay unset.
	 */
	private static final class LoadedHeightChunk
	{
		private final int key;
		private final ChunkData data;

		private LoadedHeightChunk(int key, ChunkData data)
		{
			this.key = key;
			this.data = data;
		}
	}

	/**
	 * State of one chunk: 256 tiles indexed (y & 15) * 16 + (x & 15), with running sums for the
	 * average color and height. Once stored in the map it is left unchanged; edits go to a copy.
	 */
	static final class ChunkData
	{
		private final short[] colors = new short[CHUNK_TILE_COUNT];
		// Four corner heights (SW, SE, NE, NW) per tile, frozen at first observation like the
		// color. heightsKnown marks which tiles carry them.
		private final short[] heights = new short[CHUNK_TILE_COUNT * 4];
		private final BitSet known = new BitSet(CHUNK_TILE_COUNT);
		private final BitSet heightsKnown = new BitSet(CHUNK_TILE_COUNT);
		/**
		 * Sums of 8-bit channel values expanded from the 565 colors, one per known tile.
		 */
		private long redSum;
		private long greenSum;
		private long blueSum;
		private long heightSum;
		private int count;
		private int heightValueCount;

		/**
		 * The first color for a tile wins. Five- and six-bit channels are widened by repeating
		 * their top bits, so red5 = 31 gives 248 | 7 = 255 and 0 stays 0.
		 */
		private boolean add(int index, short color)
		{
			if (known.get(index))
			{
				return false;
			}

			known.set(index);
			colors[index] = color;
			int value = Short.toUnsignedInt(color);
			int red5 = (value >>> 11) & 0x1F;
			int green6 = (value >>> 5) & 0x3F;
			int blue5 = value & 0x1F;
			redSum += (red5 << 3) | (red5 >>> 2);
			greenSum += (green6 << 2) | (green6 >>> 4);
			blueSum += (blue5 << 3) | (blue5 >>> 2);
			this.count++;
			return true;
		}

		/** Records corner heights for a tile once; the first observation wins. */
		private boolean setHeights(int index, int[] cornerHeights)
		{
			if (heightsKnown.get(index) || cornerHeights == null || cornerHeights.length < 4)
			{
				return false;
			}
			heightsKnown.set(index);
			for (int corner = 0; corner < 4; corner++)
			{
				// Clamp to the short range used on disk.
				short height = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, cornerHeights[corner]));
				heights[index * 4 + corner] = height;
				// The sum uses the clamped values, so averageHeight agrees with what is written to
				// disk.
				heightSum += height;
				heightValueCount++;
			}
			return true;
		}

		/**
		 * Arrays and bitsets are copied, so edits to the copy leave the original untouched.
		 */
		private ChunkData copy()
		{
			ChunkData copy = new ChunkData();
			System.arraycopy(colors, 0, copy.colors, 0, colors.length);
			System.arraycopy(heights, 0, copy.heights, 0, heights.length);
			copy.known.or(known);
			copy.heightsKnown.or(heightsKnown);
			copy.redSum = redSum;
			copy.greenSum = greenSum;
			copy.blueSum = blueSum;
			copy.heightSum = heightSum;
			copy.count = count;
			copy.heightValueCount = heightValueCount;
			return copy;
		}

		private boolean isKnown(int index)
		{
			return known.get(index);
		}

		/**
		 * Unsigned 565 value from 0 to 65535.
		 */
		int colorAt(int index)
		{
			return Short.toUnsignedInt(colors[index]);
		}

		private short colorAtPacked(int index)
		{
			return colors[index];
		}

		boolean hasHeights(int index)
		{
			return heightsKnown.get(index);
		}

		/** Corner height of a tile, corners ordered SW, SE, NE, NW. */
		int heightAt(int index, int corner)
		{
			return heights[index * 4 + corner];
		}

		/**
		 * The tile's corner heights: its own when known, otherwise the chunk average of known
		 * heights.
		 */
		int[] cornerHeights(int index)
		{
			if (!hasHeights(index))
			{
				int flat = averageHeight();
				return new int[]{flat, flat, flat, flat};
			}
			return new int[]{heightAt(index, 0), heightAt(index, 1), heightAt(index, 2), heightAt(index, 3)};
		}

		/**
		 * Outer corner heights of the chunk: SW of tile 0, SE of tile 15, NE of tile 255 and NW of
		 * tile 240, each falling back to the chunk average.
		 */
		int[] boundaryHeights()
		{
			// Tile 15 is the chunk's south-east tile, 240 its north-west and 255 its north-east.
			return new int[]{heightOrAverage(0, 0), heightOrAverage(15, 1), heightOrAverage(255, 2),
				heightOrAverage(240, 3)};
		}

		private int heightOrAverage(int index, int corner)
		{
			return hasHeights(index) ? heightAt(index, corner) : averageHeight();
		}

		int averageHeight()
		{
			// Truncates toward zero, so eight values summing to -1000 give -125; 0 when no heights
			// are known.
			return heightValueCount == 0 ? 0 : (int) (heightSum / heightValueCount);
		}

		long heightTotal()
		{
			return heightSum;
		}

		int heightValueCount()
		{
			return heightValueCount;
		}

		/**
		 * Counts tiles with heights, whereas heightValueCount counts corner values, four per tile.
		 */
		int heightCount()
		{
			return heightsKnown.cardinality();
		}

		int nextKnownIndex(int from)
		{
			return known.nextSetBit(from);
		}

		int nextHeightIndex(int from)
		{
			return heightsKnown.nextSetBit(from);
		}

		/**
		 * Returns the live bitset, not a copy.
		 */
		BitSet heightBitSet()
		{
			return heightsKnown;
		}

		BitSet bitSet()
		{
			return known;
		}

		/**
		 * Means of the expanded channels, packed back into 565 and returned unsigned; -1 for a
		 * chunk with no tiles.
		 */
		int averageColor()
		{
			if (count == 0)
			{
				return -1;
			}
			int rgb = ((int) (redSum / count) << 16)
				| ((int) (greenSum / count) << 8)
				| (int) (blueSum / count);
			return Short.toUnsignedInt(rgb565(rgb));
		}

		int knownTileCount()
		{
			return count;
		}

		long redTotal()
		{
			return redSum;
		}

		long greenTotal()
		{
			return greenSum;
		}

		long blueTotal()
		{
			return blueSum;
		}
	}

	/**
	 * Shape of one legacy JSON line, filled by Gson through field names.
	 */
	private static final class LegacyTile
	{
		private int x;
		private int y;
		private int plane;
		private LegacyPaint paint;
		private LegacyModel model;
	}

	/**
	 * Four corner colors in the packed HSL form that hslToRgb reads.
	 */
	private static final class LegacyPaint
	{
		private int southWestColor;
		private int southEastColor;
		private int northWestColor;
		private int northEastColor;
	}

	/**
	 * Per-vertex packed HSL colors of the tile model's triangles; any array may be null.
	 */
	private static final class LegacyModel
	{
		private int[] triangleColorA;
		private int[] triangleColorB;
		private int[] triangleColorC;
	}

}
