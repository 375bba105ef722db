// Stand-in of RuneLite's client, which no reachable registry serves: only the members this project calls.
package net.runelite.client.ui.overlay;

import java.awt.Dimension;
import java.awt.Graphics2D;

/** Something drawn over the game: where, on which layer and in what order. */
public abstract class Overlay
{
	private OverlayPosition position;
	private OverlayLayer layer;
	private float priority;

	public abstract Dimension render(Graphics2D graphics);

	public void setPosition(OverlayPosition position)
	{
		this.position = position;
	}

	public void setLayer(OverlayLayer layer)
	{
		this.layer = layer;
	}

	public void setPriority(float priority)
	{
		this.priority = priority;
	}
}
