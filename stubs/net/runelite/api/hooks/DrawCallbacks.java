// Stand-in of RuneLite's API, which no reachable registry serves: only the members this project calls.
package net.runelite.api.hooks;

import net.runelite.api.Scene;

/** What the client calls while it draws a frame; the GPU plugin implements it. */
public interface DrawCallbacks
{
	void preSceneDraw(Scene scene);
}
