package com.example.essentialsplus;

import net.runelite.client.RuneLite;
import net.runelite.client.externalplugins.ExternalPluginManager;

public class EssentialsPlusPluginTest
{
	/** Starts RuneLite with this plug-in, as the plug-in hub's template does. */
	public static void main(String[] args) throws Exception
	{
		ExternalPluginManager.loadBuiltin(EssentialsPlusPlugin.class);
		RuneLite.main(args);
	}
}
