// Stand-in of RuneLite's API, which no reachable registry serves: only the members this project calls.
package net.runelite.api;

import net.runelite.api.coords.WorldPoint;

/**
 * A concrete class built from fixed values in this stub, whereas RuneLite's Tile is an interface.
 */
public class Tile
{
	private final WorldPoint worldLocation;
	private final Point sceneLocation;
	private final int renderLevel;
	private final SceneTilePaint sceneTilePaint;
	private final SceneTileModel sceneTileModel;

	public Tile(WorldPoint worldLocation, Point sceneLocation, int renderLevel, SceneTilePaint sceneTilePaint,
		SceneTileModel sceneTileModel)
	{
		this.worldLocation = worldLocation;
		this.sceneLocation = sceneLocation;
		this.renderLevel = renderLevel;
		this.sceneTilePaint = sceneTilePaint;
		this.sceneTileModel = sceneTileModel;
	}

	public WorldPoint getWorldLocation()
	{
		return worldLocation;
	}

	public Point getSceneLocation()
	{
		return sceneLocation;
	}

	public int getRenderLevel()
	{
		return renderLevel;
	}

	public SceneTilePaint getSceneTilePaint()
	{
		return sceneTilePaint;
	}

	public SceneTileModel getSceneTileModel()
	{
		return sceneTileModel;
	}
}
