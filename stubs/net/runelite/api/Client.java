// Stand-in of RuneLite's API, which no reachable registry serves: only the members this project calls.
package net.runelite.api;

import net.runelite.api.hooks.DrawCallbacks;

/** The game client: its state, the scene around the player and the draw callbacks. */
public class Client
{
	private volatile GameState gameState = GameState.LOGIN_SCREEN;
	private volatile Scene scene;
	private volatile Player localPlayer;
	private volatile DrawCallbacks drawCallbacks;

	public GameState getGameState()
	{
		return gameState;
	}

	public void setGameState(GameState gameState)
	{
		this.gameState = gameState;
	}

	public Scene getScene()
	{
		return scene;
	}

	public Player getLocalPlayer()
	{
		return localPlayer;
	}

	/** Places the player in a newly loaded scene. */
	public void setLocation(Scene scene, Player localPlayer)
	{
		this.scene = scene;
		this.localPlayer = localPlayer;
	}

	public DrawCallbacks getDrawCallbacks()
	{
		return drawCallbacks;
	}

	public void setDrawCallbacks(DrawCallbacks drawCallbacks)
	{
		this.drawCallbacks = drawCallbacks;
	}
}
