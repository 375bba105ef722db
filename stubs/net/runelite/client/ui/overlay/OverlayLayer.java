// Stand-in of RuneLite's client, which no reachable registry serves: only the members this project calls.
package net.runelite.client.ui.overlay;

public enum OverlayLayer
{
	ABOVE_SCENE
}
