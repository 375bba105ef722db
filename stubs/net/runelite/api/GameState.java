// Stand-in of RuneLite's API, which no reachable registry serves: only the members this project calls.
package net.runelite.api;

public enum GameState
{
	LOGIN_SCREEN,
	LOGGED_IN
}
