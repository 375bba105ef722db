// Stand-in of RuneLite's client, which no reachable registry serves: only the members this project calls.
package net.runelite.client.ui.overlay;

import com.google.inject.Singleton;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Singleton
public class OverlayManager
{
	private final List<Overlay> overlays = new CopyOnWriteArrayList<>();

	public boolean add(Overlay overlay)
	{
		return overlays.add(overlay);
	}

	public boolean remove(Overlay overlay)
	{
		return overlays.remove(overlay);
	}

	public List<Overlay> getOverlays()
	{
		return overlays;
	}
}
