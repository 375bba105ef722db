package com.example.essentialsplus;

import com.example.essentialsplus.helpers.KnownTileMemory;
import com.example.essentialsplus.helpers.KnownTileOverlay;
import com.google.inject.Inject;
import com.google.inject.Provides;

import net.runelite.client.config.ConfigManager;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;
import net.runelite.client.ui.overlay.OverlayManager;

@PluginDescriptor(
	name = "Essentials Plus",
	description = "Remembers the map tiles you have seen and draws them beyond the loaded scene"
)
public class EssentialsPlusPlugin extends Plugin
{
	@Inject
	private EventBus eventBus;

	@Inject
	private OverlayManager overlayManager;

	@Inject
	private KnownTileMemory knownTileMemory;

	@Inject
	private KnownTileOverlay knownTileOverlay;

	@Override
	protected void startUp()
	{
		eventBus.register(knownTileMemory);
		eventBus.register(knownTileOverlay);
		overlayManager.add(knownTileOverlay);
		knownTileMemory.start();
	}

	@Override
	protected void shutDown()
	{
		// Stopping the memory saves what is pending.
		knownTileMemory.stop();
		knownTileOverlay.stop();
		overlayManager.remove(knownTileOverlay);
		eventBus.unregister(knownTileOverlay);
		eventBus.unregister(knownTileMemory);
	}

	@Provides
	EssentialsPlusConfig provideConfig(ConfigManager configManager)
	{
		return configManager.getConfig(EssentialsPlusConfig.class);
	}
}
