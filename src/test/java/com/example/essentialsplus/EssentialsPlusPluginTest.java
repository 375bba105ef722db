/*
 * Checks that starting the host registers each part of the plugin and that closing it removes each
 * one. The parts are the active tile memory, the overlay, proxied draw callbacks and the wealth
 * panel's toolbar button. main launches the full client with the plugin loaded, for runs by hand.
 */
package com.example.essentialsplus;

import com.example.essentialsplus.helpers.KnownTileMemory;
import com.example.essentialsplus.helpers.KnownTileOverlay;
import com.example.essentialsplus.ui.WealthPanel;

import java.lang.reflect.Proxy;

import net.runelite.api.Client;
import net.runelite.client.RuneLite;
import net.runelite.client.externalplugins.ExternalPluginManager;
import net.runelite.client.plugins.gpu.GpuPlugin;
import net.runelite.client.ui.ClientToolbar;
import net.runelite.client.ui.overlay.OverlayManager;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class EssentialsPlusPluginTest
{
	/** Starts RuneLite with this plug-in, as the plug-in hub's template does. */
	public static void main(String[] args) throws Exception
	{
		ExternalPluginManager.loadBuiltin(EssentialsPlusPlugin.class);
		RuneLite.main(args);
	}

	@Test
	void startUpStartsEachPartAndShutDownUndoesThem() throws Exception
	{
		// Starting from an empty data directory makes the first scene wholly new: 184 × 184
		// extended tiles gives the 33856 reported.
		TestHost.wipe();
		TestHost host = new TestHost("login", "tick");
		KnownTileMemory memory = host.get(KnownTileMemory.class);
		OverlayManager overlays = host.get(OverlayManager.class);
		ClientToolbar toolbar = host.get(ClientToolbar.class);
		Client client = host.get(Client.class);
		assertTrue(memory.isActive());
		assertTrue(host.output().contains("Tile Memory: +33856 tiles"));
		assertInstanceOf(KnownTileOverlay.class, overlays.getOverlays().get(0));
		// While running, the draw callbacks are a proxy; after close the GpuPlugin callbacks must
		// be back.
		assertTrue(Proxy.isProxyClass(client.getDrawCallbacks().getClass()));
		assertInstanceOf(WealthPanel.class, toolbar.getNavigationButtons().get(0).getPanel());

		// Closing sends quit, which stops the plugin, so the checks below see the shut-down state.
		host.close();
		assertFalse(memory.isActive());
		assertTrue(overlays.getOverlays().isEmpty());
		assertInstanceOf(GpuPlugin.class, client.getDrawCallbacks());
		assertTrue(toolbar.getNavigationButtons().isEmpty());
	}
}
