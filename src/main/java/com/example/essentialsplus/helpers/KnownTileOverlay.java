/*
 * Draws remembered terrain tiles through OpenGL by putting a dynamic proxy in place of the GPU
 * plugin's draw callbacks. The game-tick handler keeps that proxy installed, and after the wrapped
 * preSceneDraw runs for world view 0, the overlay draws its own mesh. Tile data comes from
 * KnownTileMemory snapshots, which are packed into one vertex buffer holding three levels of
 * detail for the current plane: single tiles, 16-tile chunk quads and 128-tile group quads. The
 * vertex shader picks the visible level from the player's distance, and the fragment shader hides
 * anything inside the live scene. GL objects, the mesh and the coarse groups are cached and
 * rebuilt when the GL capabilities object, the snapshot map instance or the plane changes.
 */
package com.example.essentialsplus.helpers;

import com.example.essentialsplus.EssentialsPlusConfig;
import com.google.inject.Inject;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.Player;
import net.runelite.api.Point;
import net.runelite.api.Scene;
import net.runelite.api.Tile;
import net.runelite.api.WorldView;
import net.runelite.api.coords.LocalPoint;
import net.runelite.api.coords.WorldPoint;
import net.runelite.api.events.GameTick;
import net.runelite.api.hooks.DrawCallbacks;
import net.runelite.client.eventbus.Subscribe;
import net.runelite.client.ui.overlay.Overlay;
import net.runelite.client.ui.overlay.OverlayLayer;
import net.runelite.client.ui.overlay.OverlayPosition;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GLCapabilities;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.lwjgl.opengl.GL30C.*;

/**
 * Draws remembered tiles beneath the scene by wrapping the GPU plugin's draw callbacks.
 */
public class KnownTileOverlay extends Overlay
{
    private static final Logger log = LoggerFactory.getLogger(KnownTileOverlay.class);
    /**
     * Side length in tiles of a coarse group, which is eight 16-tile chunks; it also sets the
     * coarse quad size and the group centre offset of 64.
     */
    private static final int COARSE_TILE_SIZE = 128;
    /**
     * Nine shorts per vertex: x, height and y at offset 0, colour at 6, four LOD centre
     * coordinates at 8 and the LOD type at 16, matching the attribute pointers set up in
     * ensureGpuResources.
     */
    private static final int VERTEX_BYTES = 18;
    /**
     * These three values must match the lodType numbers 0u, 1u and 2u tested in the vertex shader.
     */
    private static final int LOD_TILE = 0;
    private static final int LOD_CHUNK = 1;
    private static final int LOD_COARSE = 2;

    /**
     * Per vertex, the shader picks one level by squared distance from the player. Tiles show when
     * the chunk centre is within the near range and the group centre within the medium range,
     * chunk quads when the chunk is beyond near but the group within medium, and coarse quads when
     * the group is beyond medium. Hidden vertices are moved to (2,2,2,1), outside the clip volume.
     * The colour is unpacked as 5-6-5 bits, and world tile x/z is turned into scene-local units by
     * subtracting the origin and multiplying by 128.
     */
    private static final String VERTEX_SHADER = """
        #version 330 core
        layout(location=0) in vec3 tilePosition;
        layout(location=1) in uint packedColor;
        layout(location=2) in ivec4 lodCenters;
        layout(location=3) in uint lodType;
        uniform mat4 worldProjection;
        uniform vec2 sceneOrigin;
        uniform vec2 playerPosition;
        uniform float nearDistanceSquared;
        uniform float mediumDistanceSquared;
        flat out vec3 tileColor;
        out vec2 tileWorldPosition;
        void main(){
          vec2 chunkDelta=vec2(lodCenters.xy)-playerPosition;
          vec2 groupDelta=vec2(lodCenters.zw)-playerPosition;
          float chunkDistance=dot(chunkDelta,chunkDelta);
          float groupDistance=dot(groupDelta,groupDelta);
          bool visible=(lodType==0u && chunkDistance<=nearDistanceSquared && groupDistance<=mediumDistanceSquared)
            || (lodType==1u && chunkDistance>nearDistanceSquared && groupDistance<=mediumDistanceSquared)
            || (lodType==2u && groupDistance>mediumDistanceSquared);
          if(!visible){ gl_Position=vec4(2.0,2.0,2.0,1.0); tileColor=vec3(0.0); return; }
          float colorValue=float(packedColor);
          tileColor=vec3(floor(colorValue/2048.0)/31.0, mod(floor(colorValue/32.0),64.0)/63.0, mod(colorValue,32.0)/31.0);
          tileWorldPosition=tilePosition.xz;
          vec3 localPosition=vec3((tilePosition.x-sceneOrigin.x)*128.0,tilePosition.y,(tilePosition.z-sceneOrigin.y)*128.0);
          gl_Position=worldProjection*vec4(localPosition,1.0);
        }
        """;

    /**
     * tileWorldPosition is interpolated in world tile units, and the bounds test is half-open, so
     * a tile at origin+104 is kept while one at origin+103 is discarded.
     */
    private static final String FRAGMENT_SHADER = """
        #version 330 core
        flat in vec3 tileColor;
        in vec2 tileWorldPosition;
        uniform vec4 nativeSceneBounds;
        out vec4 outputColor;
        void main(){
          if(tileWorldPosition.x>=nativeSceneBounds.x && tileWorldPosition.x<nativeSceneBounds.z
            && tileWorldPosition.y>=nativeSceneBounds.y && tileWorldPosition.y<nativeSceneBounds.w) discard;
          outputColor=vec4(tileColor,1.0);
        }
        """;

    private final Client client;
    private final EssentialsPlusConfig config;
    private final KnownTileMemory memory;

    /**
     * Both proxy fields are volatile, so a write from one thread is seen by the next read in
     * another; callbackProxy is the installed proxy and wrappedCallbacks is what stop puts back.
     */
    private volatile DrawCallbacks callbackProxy;
    private volatile DrawCallbacks wrappedCallbacks;

    /**
     * Identity of the snapshot map and the plane the coarse groups were last built from;
     * coarseChunksFor reuses coarseChunks while both match.
     */
    private Map<Integer, KnownTileMemory.ChunkData> coarseSource;
    private int coarsePlane = -1;
    private Map<Long, CoarseChunk> coarseChunks = new HashMap<>();
    /**
     * Identity of the snapshot and the plane behind the uploaded vertex buffer; drawUnderScene
     * compares these to decide on a rebuild, and ensureGpuResources clears them when the GL
     * context changes.
     */
    private Map<Integer, KnownTileMemory.ChunkData> gpuMeshSource;
    private int gpuMeshPlane = -1;
    private int gpuMeshVertexCount;
    /**
     * Reused staging buffer in native byte order, grown only when a mesh needs more bytes than it
     * holds.
     */
    private ByteBuffer gpuMeshBuffer;

    /**
     * Holds the 4x4 projection read back from the GPU plugin's program each frame.
     */
    private final FloatBuffer gpuProjection = BufferUtils.createFloatBuffer(16);
    private final ByteBuffer previousColorMask = BufferUtils.createByteBuffer(4);
    /**
     * Capabilities object of the context the GL objects below were made in; a different object
     * from GL.getCapabilities() means every handle and cache must be reset.
     */
    private GLCapabilities gpuCapabilities;
    private int gpuProgram;
    private int gpuVertexArray;
    private int gpuVertexBuffer;
    /**
     * Program id whose "worldProj" location is cached in gpuWorldProjectionLocation, so the lookup
     * runs once per program.
     */
    private int gpuWorldProgram;
    private int gpuWorldProjectionLocation = -1;
    private int gpuProjectionLocation;
    private int gpuOriginLocation;
    private int gpuPlayerLocation;
    private int gpuNearDistanceLocation;
    private int gpuMediumDistanceLocation;
    private int gpuNativeSceneBoundsLocation;
    /**
     * Once set, drawing stops until ensureGpuResources sees a new GL context, which clears this
     * flag and gpuErrorLogged.
     */
    private boolean gpuRenderFailed;
    private boolean gpuErrorLogged;

    @Inject
    KnownTileOverlay(Client client, EssentialsPlusConfig config, KnownTileMemory memory)
    {
        this.client = client;
        this.config = config;
        this.memory = memory;
        setPosition(OverlayPosition.DYNAMIC);
        setLayer(OverlayLayer.ABOVE_SCENE);
        setPriority(0.0f);
    }

    /**
     * Puts back the wrapped callbacks only if the client still holds this proxy, so callbacks
     * installed later by something else are left alone. Both fields are cleared either way.
     */
    public void stop()
    {
        final DrawCallbacks proxy = callbackProxy;
        if (proxy != null && client.getDrawCallbacks() == proxy)
        {
            client.setDrawCallbacks(wrappedCallbacks);
        }
        callbackProxy = null;
        wrappedCallbacks = null;
    }

    @Subscribe
    public void onGameTick(GameTick event)
    {
        // With the feature off, the proxy is removed at once instead of drawing nothing each
        // frame.
        if (!memory.isActive() || !config.knownTileMemory())
        {
            stop();
            return;
        }

        final DrawCallbacks current = client.getDrawCallbacks();
        // Already installed, or nothing installed and no proxy held, since null == null here.
        if (current == callbackProxy)
        {
            return;
        }
        // The client holds callbacks other than the proxy, so any older proxy is dropped before
        // deciding whether to wrap the new ones.
        callbackProxy = null;
        wrappedCallbacks = null;
        if (!isGpuCallbacks(current))
        {
            return;
        }
        wrappedCallbacks = current;
        // The proxy forwards every DrawCallbacks call to the wrapped object first, so the GPU
        // plugin's behaviour and return values are kept; the extra drawing is added only after
        // preSceneDraw.
        callbackProxy = (DrawCallbacks) Proxy.newProxyInstance(
            DrawCallbacks.class.getClassLoader(),
            new Class<?>[] {DrawCallbacks.class},
            (proxy, method, args) ->
            {
                Object result;
                try
                {
                    result = method.invoke(current, args);
                }
                catch (InvocationTargetException ex)
                {
                    // Rethrows the wrapped method's own exception instead of the reflection
                    // wrapper, so callers see what the GPU plugin threw.
                    throw ex.getCause();
                }
                if ("preSceneDraw".equals(method.getName()) && args != null && args.length > 0 && args[0] instanceof Scene)
                {
                    final Scene scene = (Scene) args[0];
                    // Only world view 0 is drawn over; scenes of other world views pass through
                    // untouched.
                    if (scene.getWorldViewId() == 0)
                    {
                        try
                        {
                            drawUnderScene(scene);
                        }
                        catch (RuntimeException ex)
                        {
                            // A failure is logged once and disables further drawing, so a broken
                            // shader or buffer does not throw on every frame.
                            gpuRenderFailed = true;
                            if (!gpuErrorLogged)
                            {
                                gpuErrorLogged = true;
                                log.error("Known tile scene rendering failed", ex);
                            }
                        }
                    }
                }
                return result;
            });
        client.setDrawCallbacks(callbackProxy);
    }

    private static boolean isGpuCallbacks(DrawCallbacks callbacks)
    {
        // Matched by class name, so only callbacks of that exact class are wrapped, not subclasses
        // or other renderers.
        return callbacks != null && "net.runelite.client.plugins.gpu.GpuPlugin".equals(callbacks.getClass().getName());
    }

    @Override
    public Dimension render(Graphics2D graphics)
    {
        // Drawing happens in the preSceneDraw callback instead.
        return null;
    }

    private void drawUnderScene(Scene scene)
    {
        // This is checked again here because the settings can change between game ticks while the
        // proxy is still installed.
        if (!memory.isActive() || !config.knownTileMemory() || client.getGameState() != GameState.LOGGED_IN)
        {
            return;
        }
        final Player player = client.getLocalPlayer();
        final WorldPoint playerLocation = player == null ? null : player.getWorldLocation();
        final WorldView worldView = player == null ? null : player.getWorldView();
        if (playerLocation == null || worldView == null || worldView.getId() != 0)
        {
            return;
        }

        // The snapshot's identity is what the mesh cache compares, so a new map instance triggers
        // a rebuild even with the same contents.
        final Map<Integer, KnownTileMemory.ChunkData> chunks = memory.snapshotChunks();
        final int plane = worldView.getPlane();
        // Runs before the cache test below, because a new context clears gpuMeshSource and so
        // forces a rebuild in the new context.
        if (gpuCapabilities != GL.getCapabilities())
        {
            ensureGpuResources();
        }
        if (gpuRenderFailed)
        {
            return;
        }
        if (chunks != gpuMeshSource || plane != gpuMeshPlane)
        {
            // An empty snapshot leads to a zero-byte mesh, which returns before any GL call, so no
            // program or buffer is needed for it.
            if (!chunks.isEmpty())
            {
                ensureGpuResources();
            }
            rebuildGpuMesh(chunks, plane);
        }
        if (gpuMeshVertexCount == 0)
        {
            return;
        }
        ensureGpuResources();
        if (gpuProgram == 0 || gpuRenderFailed)
        {
            return;
        }
        // The origin comes back packed into one long, with X in the high 32 bits and Y in the low
        // 32 bits.
        final long sceneOrigin = nativeSceneOrigin(scene, player, plane);
        drawGpuMesh(scene, playerLocation, (int) (sceneOrigin >> 32), (int) sceneOrigin);
    }

    /**
     * Builds the whole mesh for one plane in two passes over the snapshot: the first counts known
     * tiles and non-empty chunks to size the buffer, the second writes per-tile quads and then one
     * chunk quad per chunk, and the coarse group quads come last. The result replaces the buffer's
     * contents with GL_STATIC_DRAW.
     */
    private void rebuildGpuMesh(Map<Integer, KnownTileMemory.ChunkData> chunks, int plane)
    {
        final Map<Long, CoarseChunk> coarse = coarseChunksFor(chunks, plane);
        long knownTiles = 0L;
        long knownChunks = 0L;
        for (Map.Entry<Integer, KnownTileMemory.ChunkData> entry : chunks.entrySet())
        {
            // Keys hold the plane above bit 20, the chunk X in bits 10 to 19 and the chunk Y in
            // bits 0 to 9.
            if (entry.getKey() >>> 20 != plane)
            {
                continue;
            }
            final KnownTileMemory.ChunkData chunk = entry.getValue();
            knownTiles += chunk.knownTileCount();
            if (chunk.knownTileCount() > 0)
            {
                knownChunks++;
            }
        }

        // Each quad is written as two triangles of three vertices each.
        final long vertices = 6L * (knownTiles + knownChunks + coarse.size());
        // Example: one plane with chunks of 10 and 0 known tiles and one coarse group gives 6 *
        // (10 + 1 + 1) = 72 vertices, which is 1296 bytes.
        final long bytes = vertices * VERTEX_BYTES;
        if (bytes > Integer.MAX_VALUE)
        {
            throw new IllegalStateException("Known-tile mesh exceeds the OpenGL buffer limit");
        }
        // Nothing to draw; the cache keys are still stored so the same empty snapshot is not
        // re-scanned each frame.
        if (bytes == 0L)
        {
            gpuMeshVertexCount = 0;
            gpuMeshSource = chunks;
            gpuMeshPlane = plane;
            return;
        }

        final int requiredBytes = (int) bytes;
        if (gpuMeshBuffer == null || gpuMeshBuffer.capacity() < requiredBytes)
        {
            gpuMeshBuffer = BufferUtils.createByteBuffer(requiredBytes).order(ByteOrder.nativeOrder());
        }
        gpuMeshBuffer.clear();
        gpuMeshBuffer.limit(requiredBytes);
        for (Map.Entry<Integer, KnownTileMemory.ChunkData> entry : chunks.entrySet())
        {
            final int key = entry.getKey();
            if (key >>> 20 != plane)
            {
                continue;
            }
            // Example: key (2 << 20) | (200 << 10) | 50 gives plane 2, chunkX 3200 and chunkY 800;
            // the 10-bit fields are shifted left by 4 because a chunk spans 16 tiles.
            final int chunkX = ((key >>> 10) & 0x3FF) << 4;
            final int chunkY = (key & 0x3FF) << 4;
            final KnownTileMemory.ChunkData chunk = entry.getValue();
            if (chunk.knownTileCount() == 0)
            {
                continue;
            }
            // Continuing the example: groupX = 25 * 128 = 3200 and groupY = 6 * 128 = 768, so the
            // chunk centre is (3208, 808) and the group centre is (3264, 832); floorDiv keeps
            // negative coordinates in the lower group.
            final int groupX = Math.floorDiv(chunkX, COARSE_TILE_SIZE) * COARSE_TILE_SIZE;
            final int groupY = Math.floorDiv(chunkY, COARSE_TILE_SIZE) * COARSE_TILE_SIZE;
            final int chunkCenterX = chunkX + 8;
            final int chunkCenterY = chunkY + 8;
            final int groupCenterX = groupX + (COARSE_TILE_SIZE / 2);
            final int groupCenterY = groupY + (COARSE_TILE_SIZE / 2);
            // Tile index runs row by row inside the chunk: x is index & 15 and y is index >>> 4,
            // so index 33 is tile (1, 2).
            for (int index = chunk.nextKnownIndex(0); index >= 0; index = chunk.nextKnownIndex(index + 1))
            {
                final int tileX = chunkX + (index & 15);
                final int tileY = chunkY + (index >>> 4);
                appendQuad(gpuMeshBuffer, tileX, tileY, 1, chunk.colorAt(index), chunk.cornerHeights(index),
                    chunkCenterX, chunkCenterY, groupCenterX, groupCenterY, LOD_TILE);
            }
            appendQuad(gpuMeshBuffer, chunkX, chunkY, 16, chunk.averageColor(), chunk.boundaryHeights(),
                chunkCenterX, chunkCenterY, groupCenterX, groupCenterY, LOD_CHUNK);
        }
        // Coarse quads use the group centre for both centre pairs, because the shader tests only
        // the group distance for LOD_COARSE.
        for (CoarseChunk chunk : coarse.values())
        {
            final int groupCenterX = chunk.worldX + (COARSE_TILE_SIZE / 2);
            final int groupCenterY = chunk.worldY + (COARSE_TILE_SIZE / 2);
            appendQuad(gpuMeshBuffer, chunk.worldX, chunk.worldY, COARSE_TILE_SIZE, chunk.color, chunk.cornerHeights,
                groupCenterX, groupCenterY, groupCenterX, groupCenterY, LOD_COARSE);
        }
        // After the writes, position equals requiredBytes, so flip makes exactly the written range
        // the upload range.
        gpuMeshBuffer.flip();

        // The GPU plugin's vertex array and array buffer bindings are saved and put back, so its
        // draw state is unchanged by the upload.
        final int previousVertexArray = glGetInteger(GL_VERTEX_ARRAY_BINDING);
        final int previousArrayBuffer = glGetInteger(GL_ARRAY_BUFFER_BINDING);
        glBindVertexArray(gpuVertexArray);
        glBindBuffer(GL_ARRAY_BUFFER, gpuVertexBuffer);
        glBufferData(GL_ARRAY_BUFFER, gpuMeshBuffer, GL_STATIC_DRAW);
        glBindVertexArray(previousVertexArray);
        glBindBuffer(GL_ARRAY_BUFFER, previousArrayBuffer);
        // remaining() is the byte count after flip, so this equals the vertex total counted above.
        gpuMeshVertexCount = gpuMeshBuffer.remaining() / VERTEX_BYTES;
        gpuMeshSource = chunks;
        gpuMeshPlane = plane;
    }

    /**
     * Writes one quad as triangles (0,1,2) and (0,2,3), where height index 0 is corner (x, y), 1
     * is (x+size, y), 2 is (x+size, y+size) and 3 is (x, y+size).
     */
    private static void appendQuad(
        ByteBuffer buffer,
        int worldX,
        int worldY,
        int sizeTiles,
        int packedColor,
        int[] heights,
        int chunkCenterX,
        int chunkCenterY,
        int groupCenterX,
        int groupCenterY,
        int lodType)
    {
        appendVertex(buffer, worldX, heights[0], worldY, packedColor, chunkCenterX, chunkCenterY, groupCenterX, groupCenterY, lodType);
        appendVertex(buffer, worldX + sizeTiles, heights[1], worldY, packedColor, chunkCenterX, chunkCenterY, groupCenterX, groupCenterY, lodType);
        appendVertex(buffer, worldX + sizeTiles, heights[2], worldY + sizeTiles, packedColor, chunkCenterX, chunkCenterY, groupCenterX, groupCenterY, lodType);
        appendVertex(buffer, worldX, heights[0], worldY, packedColor, chunkCenterX, chunkCenterY, groupCenterX, groupCenterY, lodType);
        appendVertex(buffer, worldX + sizeTiles, heights[2], worldY + sizeTiles, packedColor, chunkCenterX, chunkCenterY, groupCenterX, groupCenterY, lodType);
        appendVertex(buffer, worldX, heights[3], worldY + sizeTiles, packedColor, chunkCenterX, chunkCenterY, groupCenterX, groupCenterY, lodType);
    }

    private static void appendVertex(
        ByteBuffer buffer,
        int x,
        int height,
        int y,
        int color,
        int chunkCenterX,
        int chunkCenterY,
        int groupCenterX,
        int groupCenterY,
        int lodType)
    {
        buffer.putShort(toShort(x));
        buffer.putShort(toShort(height));
        buffer.putShort(toShort(y));
        // The cast keeps the low 16 bits, and the attribute is read as an unsigned short, so
        // colour values 0 to 65535 arrive unchanged.
        buffer.putShort((short) color);
        buffer.putShort(toShort(chunkCenterX));
        buffer.putShort(toShort(chunkCenterY));
        buffer.putShort(toShort(groupCenterX));
        buffer.putShort(toShort(groupCenterY));
        buffer.putShort((short) lodType);
    }

    /**
     * Clamps instead of wrapping, so 40000 becomes 32767 and -40000 becomes -32768.
     */
    private static short toShort(int value)
    {
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value));
    }

    /**
     * Finds the world coordinate of scene tile (0,0) by subtracting the scene position of the
     * player's tile from its world position. Instanced scenes and any missing tile, array or
     * location fall back to the scene base.
     */
    private static long nativeSceneOrigin(Scene scene, Player player, int plane)
    {
        final LocalPoint localLocation = player.getLocalLocation();
        final Tile[][][] tiles = scene.getTiles();
        if (!scene.isInstance() && localLocation != null && tiles != null && plane >= 0 && plane < tiles.length &&
            tiles[plane] != null)
        {
            // Local coordinates are 128 units per tile, so shifting right by 7 gives the scene
            // tile index; for example 6464 becomes tile 50.
            final int x = localLocation.getX() >> 7;
            final int y = localLocation.getY() >> 7;
            if (x >= 0 && x < tiles[plane].length && tiles[plane][x] != null && y >= 0 && y < tiles[plane][x].length)
            {
                final Tile tile = tiles[plane][x][y];
                if (tile != null)
                {
                    final WorldPoint tileWorld = tile.getWorldLocation();
                    final Point tileScene = tile.getSceneLocation();
                    if (tileWorld != null && tileScene != null)
                    {
                        final int originX = tileWorld.getX() - tileScene.getX();
                        final int originY = tileWorld.getY() - tileScene.getY();
                        // Y is masked to 32 bits, so a negative value does not sign-extend over X;
                        // the caller unpacks with >> 32 and an int cast.
                        return ((long) originX << 32) | (originY & 0xFFFFFFFFL);
                    }
                }
            }
        }
        return ((long) scene.getBaseX() << 32) | (scene.getBaseY() & 0xFFFFFFFFL);
    }

    private void drawGpuMesh(Scene scene, WorldPoint playerLocation, int sceneOriginX, int sceneOriginY)
    {
        // Reuse the projection matrix of the program the GPU plugin currently has bound.
        final int worldProgram = glGetInteger(GL_CURRENT_PROGRAM);
        // Skips the frame when nothing is bound or when this overlay's own program is current,
        // since its projection cannot be read from either.
        if (worldProgram == 0 || worldProgram == gpuProgram)
        {
            return;
        }
        if (worldProgram != gpuWorldProgram)
        {
            gpuWorldProgram = worldProgram;
            gpuWorldProjectionLocation = glGetUniformLocation(worldProgram, "worldProj");
        }
        if (gpuWorldProjectionLocation < 0)
        {
            return;
        }
        gpuProjection.clear();
        // Reads the projection the GPU plugin set for this frame, so the mesh uses the same camera
        // as the scene.
        glGetUniformfv(worldProgram, gpuWorldProjectionLocation, gpuProjection);
        gpuProjection.position(0);
        gpuProjection.limit(16);

        // Every piece of GL state changed below is saved here and restored in the finally block,
        // even if a draw call throws.
        final int previousVertexArray = glGetInteger(GL_VERTEX_ARRAY_BINDING);
        final int previousArrayBuffer = glGetInteger(GL_ARRAY_BUFFER_BINDING);
        final int previousDepthFunc = glGetInteger(GL_DEPTH_FUNC);
        final boolean depthEnabled = glIsEnabled(GL_DEPTH_TEST);
        final boolean cullEnabled = glIsEnabled(GL_CULL_FACE);
        final boolean blendEnabled = glIsEnabled(GL_BLEND);
        final boolean polygonOffsetEnabled = glIsEnabled(GL_POLYGON_OFFSET_FILL);
        final boolean depthWrite = glGetBoolean(GL_DEPTH_WRITEMASK);
        final float polygonOffsetFactor = glGetFloat(GL_POLYGON_OFFSET_FACTOR);
        final float polygonOffsetUnits = glGetFloat(GL_POLYGON_OFFSET_UNITS);
        final int blendSrcRgb = glGetInteger(GL_BLEND_SRC_RGB);
        final int blendDstRgb = glGetInteger(GL_BLEND_DST_RGB);
        final int blendSrcAlpha = glGetInteger(GL_BLEND_SRC_ALPHA);
        final int blendDstAlpha = glGetInteger(GL_BLEND_DST_ALPHA);
        glGetBooleanv(GL_COLOR_WRITEMASK, previousColorMask);

        try
        {
            glUseProgram(gpuProgram);
            glUniformMatrix4fv(gpuProjectionLocation, false, gpuProjection);
            glUniform2f(gpuOriginLocation, sceneOriginX, sceneOriginY);
            glUniform2f(gpuPlayerLocation, playerLocation.getX(), playerLocation.getY());

            // Fragments inside the live 104x104 scene are discarded by the fragment shader.
            glUniform4f(gpuNativeSceneBoundsLocation, sceneOriginX, sceneOriginY, sceneOriginX + 104, sceneOriginY + 104);

            // Ranges are in tiles and clamped so medium always exceeds near: settings near 500 and
            // medium 100 become 300 and 301, giving squared thresholds 90000 and 90601.
            final int nearDistance = Math.max(0, Math.min(300, config.knownTileNearDistance()));
            final int mediumDistance = Math.max(nearDistance + 1, Math.min(6000, config.knownTileMediumDistance()));
            glUniform1f(gpuNearDistanceLocation, (float) nearDistance * nearDistance);
            glUniform1f(gpuMediumDistanceLocation, (float) mediumDistance * mediumDistance);
            glBindVertexArray(gpuVertexArray);
            glDisable(GL_CULL_FACE);
            glDisable(GL_BLEND);

            glEnable(GL_DEPTH_TEST);
            // The first pass writes depth only, under a GL_GREATER test and a negative polygon
            // offset, and the second pass then shades only the fragments that match the depth left
            // behind.
            glDepthFunc(GL_GREATER);
            glDepthMask(true);
            glEnable(GL_POLYGON_OFFSET_FILL);
            glPolygonOffset(-1.0f, -1.0f);

            // Populate only the depth buffer first; the color mask is restored in the finally block.
            glColorMask(false, false, false, false);
            glDrawArrays(GL_TRIANGLES, 0, gpuMeshVertexCount);
            glColorMask(true, true, true, true);

            // Color pass only where the depth pass left this mesh's own depth.
            glDepthFunc(GL_EQUAL);
            glDepthMask(false);
            glDrawArrays(GL_TRIANGLES, 0, gpuMeshVertexCount);
        }
        finally
        {
            glColorMask(previousColorMask.get(0) != 0, previousColorMask.get(1) != 0,
                previousColorMask.get(2) != 0, previousColorMask.get(3) != 0);
            glPolygonOffset(polygonOffsetFactor, polygonOffsetUnits);
            glDepthMask(depthWrite);
            glDepthFunc(previousDepthFunc);
            setEnabled(GL_POLYGON_OFFSET_FILL, polygonOffsetEnabled);
            setEnabled(GL_DEPTH_TEST, depthEnabled);
            setEnabled(GL_CULL_FACE, cullEnabled);
            setEnabled(GL_BLEND, blendEnabled);
            glBlendFuncSeparate(blendSrcRgb, blendDstRgb, blendSrcAlpha, blendDstAlpha);
            glUseProgram(worldProgram);
            glBindVertexArray(previousVertexArray);
            glBindBuffer(GL_ARRAY_BUFFER, previousArrayBuffer);
        }
    }

    /**
     * Creates the shader program, vertex array and vertex buffer once per GL context. A new
     * capabilities object first drops every handle and cache without deleting them, because they
     * belong to the old context. A link or compile failure throws IllegalStateException, which the
     * proxy catches and records as a render failure.
     */
    private void ensureGpuResources()
    {
        final GLCapabilities currentCapabilities = GL.getCapabilities();
        if (gpuCapabilities != currentCapabilities)
        {
            gpuCapabilities = currentCapabilities;
            gpuProgram = 0;
            gpuVertexArray = 0;
            gpuVertexBuffer = 0;
            gpuWorldProgram = 0;
            gpuWorldProjectionLocation = -1;
            gpuProjectionLocation = gpuOriginLocation = gpuPlayerLocation = gpuNearDistanceLocation = 0;
            gpuMediumDistanceLocation = gpuNativeSceneBoundsLocation = 0;
            gpuMeshSource = null;
            gpuMeshPlane = -1;
            gpuMeshVertexCount = 0;
            gpuRenderFailed = false;
            gpuErrorLogged = false;
        }
        // Already built, or a failure was already recorded for this context.
        if (gpuProgram != 0 || gpuRenderFailed)
        {
            return;
        }

        final int previousVertexArray = glGetInteger(GL_VERTEX_ARRAY_BINDING);
        final int previousArrayBuffer = glGetInteger(GL_ARRAY_BUFFER_BINDING);
        final int vertexShader = compileShader(GL_VERTEX_SHADER, VERTEX_SHADER);
        final int fragmentShader = compileShader(GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
        gpuProgram = glCreateProgram();
        glAttachShader(gpuProgram, vertexShader);
        glAttachShader(gpuProgram, fragmentShader);
        glLinkProgram(gpuProgram);
        // Shaders can be flagged for deletion right after linking; the linked program keeps what
        // it needs.
        glDeleteShader(vertexShader);
        glDeleteShader(fragmentShader);
        if (glGetProgrami(gpuProgram, GL_LINK_STATUS) == GL_FALSE)
        {
            final String error = glGetProgramInfoLog(gpuProgram);
            glDeleteProgram(gpuProgram);
            gpuProgram = 0;
            throw new IllegalStateException("Known tile shader link failed: " + error);
        }

        gpuProjectionLocation = glGetUniformLocation(gpuProgram, "worldProjection");
        gpuOriginLocation = glGetUniformLocation(gpuProgram, "sceneOrigin");
        gpuPlayerLocation = glGetUniformLocation(gpuProgram, "playerPosition");
        gpuNearDistanceLocation = glGetUniformLocation(gpuProgram, "nearDistanceSquared");
        gpuMediumDistanceLocation = glGetUniformLocation(gpuProgram, "mediumDistanceSquared");
        gpuNativeSceneBoundsLocation = glGetUniformLocation(gpuProgram, "nativeSceneBounds");
        gpuVertexArray = glGenVertexArrays();
        gpuVertexBuffer = glGenBuffers();
        glBindVertexArray(gpuVertexArray);
        glBindBuffer(GL_ARRAY_BUFFER, gpuVertexBuffer);
        glEnableVertexAttribArray(0);
        // Attribute 0 is read as float from shorts without normalising, while 1 to 3 use the
        // integer pointer so the shader's uint and ivec4 inputs get exact integer values.
        glVertexAttribPointer(0, 3, GL_SHORT, false, VERTEX_BYTES, 0L);
        glVertexAttribIPointer(1, 1, GL_UNSIGNED_SHORT, VERTEX_BYTES, 6L);
        glEnableVertexAttribArray(1);
        glVertexAttribIPointer(2, 4, GL_SHORT, VERTEX_BYTES, 8L);
        glEnableVertexAttribArray(2);
        glVertexAttribIPointer(3, 1, GL_UNSIGNED_SHORT, VERTEX_BYTES, 16L);
        glEnableVertexAttribArray(3);
        glBindVertexArray(previousVertexArray);
        glBindBuffer(GL_ARRAY_BUFFER, previousArrayBuffer);
    }

    /**
     * Compiles one shader stage and returns its id; on failure the shader is deleted and the info
     * log goes into the exception.
     */
    private static int compileShader(int type, String source)
    {
        final int shader = glCreateShader(type);
        glShaderSource(shader, source);
        glCompileShader(shader);
        if (glGetShaderi(shader, GL_COMPILE_STATUS) != GL_TRUE)
        {
            final String error = glGetShaderInfoLog(shader);
            glDeleteShader(shader);
            throw new IllegalStateException("Known tile shader compile failed: " + error);
        }
        return shader;
    }

    private static void setEnabled(int capability, boolean enabled)
    {
        if (enabled)
        {
            glEnable(capability);
        }
        else
        {
            glDisable(capability);
        }
    }

    /**
     * Groups the plane's chunks into 128-tile squares and averages each one, caching the result
     * against the snapshot map's identity and the plane. Groups with no known tiles are left out,
     * so an empty chunk produces no coarse quad.
     */
    private Map<Long, CoarseChunk> coarseChunksFor(
        Map<Integer, KnownTileMemory.ChunkData> chunks,
        int plane)
    {
        if (coarseSource == chunks && coarsePlane == plane)
        {
            return coarseChunks;
        }
        final Map<Long, CoarseAccumulator> accumulators = new HashMap<>();
        for (Map.Entry<Integer, KnownTileMemory.ChunkData> entry : chunks.entrySet())
        {
            final int key = entry.getKey();
            if (key >>> 20 != plane)
            {
                continue;
            }
            final int chunkX = ((key >>> 10) & 0x3FF) << 4;
            final int chunkY = (key & 0x3FF) << 4;
            final int groupX = Math.floorDiv(chunkX, COARSE_TILE_SIZE) * COARSE_TILE_SIZE;
            final int groupY = Math.floorDiv(chunkY, COARSE_TILE_SIZE) * COARSE_TILE_SIZE;
            // Same packing as the scene origin: group X in the high 32 bits and group Y masked
            // into the low 32.
            final long groupKey = ((long) groupX << 32) | (groupY & 0xFFFFFFFFL);
            accumulators.computeIfAbsent(groupKey, ignored -> new CoarseAccumulator(groupX, groupY))
                .add(entry.getValue(), chunkX, chunkY);
        }
        final Map<Long, CoarseChunk> result = new HashMap<>(accumulators.size());
        for (Map.Entry<Long, CoarseAccumulator> entry : accumulators.entrySet())
        {
            final CoarseChunk chunk = entry.getValue().toChunk();
            if (chunk != null)
            {
                result.put(entry.getKey(), chunk);
            }
        }
        coarseSource = chunks;
        coarsePlane = plane;
        coarseChunks = result;
        return result;
    }

    /**
     * Running sums over the chunks of one coarse group: colour channel totals and tile count for
     * the mean colour, height totals for a fallback height, and the four outer corner heights when
     * the right chunks hold them.
     */
    private static final class CoarseAccumulator
    {
        private final int worldX;
        private final int worldY;
        private final int[] cornerHeights = new int[4];
        private final boolean[] cornerHeightsKnown = new boolean[4];
        private long red;
        private long green;
        private long blue;
        private long count;
        private long heightSum;
        private long heightCount;

        private CoarseAccumulator(int worldX, int worldY)
        {
            this.worldX = worldX;
            this.worldY = worldY;
        }

        private void add(KnownTileMemory.ChunkData chunk, int chunkX, int chunkY)
        {
            red += chunk.redTotal();
            green += chunk.greenTotal();
            blue += chunk.blueTotal();
            count += chunk.knownTileCount();
            heightSum += chunk.heightTotal();
            heightCount += chunk.heightValueCount();
            // Corner heights come from the tiles at the group's four outer corners.
            if (chunk.hasHeights(0) && chunkX == worldX && chunkY == worldY)
            {
                setCorner(0, chunk.heightAt(0, 0));
            }
            if (chunk.hasHeights(15) &&
                chunkX == worldX + COARSE_TILE_SIZE - 16 && chunkY == worldY)
            {
                setCorner(1, chunk.heightAt(15, 1));
            }
            if (chunk.hasHeights(255) &&
                chunkX == worldX + COARSE_TILE_SIZE - 16 &&
                chunkY == worldY + COARSE_TILE_SIZE - 16)
            {
                setCorner(2, chunk.heightAt(255, 2));
            }
            if (chunk.hasHeights(240) &&
                chunkX == worldX && chunkY == worldY + COARSE_TILE_SIZE - 16)
            {
                setCorner(3, chunk.heightAt(240, 3));
            }
        }

        private void setCorner(int index, int height)
        {
            cornerHeights[index] = height;
            cornerHeightsKnown[index] = true;
        }

        /**
         * Returns null when no tile was counted, which also keeps the divisions below from
         * dividing by zero.
         */
        private CoarseChunk toChunk()
        {
            if (count == 0)
            {
                return null;
            }
            // Integer means of each channel are packed as 8-bit RGB; for example a red total of
            // 2000 over 10 tiles gives 200.
            final int rgb = ((int) (red / count) << 16) | ((int) (green / count) << 8) | (int) (blue / count);
            final int averageHeight = heightCount == 0 ? 0 : (int) (heightSum / heightCount);
            // Corners with no reading take the group's mean height, or 0 when no heights were
            // counted at all.
            for (int i = 0; i < cornerHeights.length; i++)
            {
                if (!cornerHeightsKnown[i])
                {
                    cornerHeights[i] = averageHeight;
                }
            }
            // rgb565 gives a short, read here as unsigned, so the value fits the unsigned colour
            // attribute.
            return new CoarseChunk(
                worldX, worldY, Short.toUnsignedInt(KnownTileMemory.rgb565(rgb)), cornerHeights);
        }
    }

    /**
     * Finished coarse quad: group origin in world tiles, 16-bit packed colour and four corner
     * heights in appendQuad order.
     */
    private static final class CoarseChunk
    {
        private final int worldX;
        private final int worldY;
        private final int color;
        private final int[] cornerHeights;

        private CoarseChunk(int worldX, int worldY, int color, int[] cornerHeights)
        {
            this.worldX = worldX;
            this.worldY = worldY;
            this.color = color;
            this.cornerHeights = cornerHeights;
        }
    }
}
