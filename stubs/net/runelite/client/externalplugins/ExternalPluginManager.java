// Stand-in of RuneLite's client, which no reachable registry serves: only the members this project calls.
package net.runelite.client.externalplugins;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.runelite.client.plugins.Plugin;

public class ExternalPluginManager
{
	private static final List<Class<? extends Plugin>> builtin = new ArrayList<>();

	/** Has the host load these plug-ins at start, as if they came from the plug-in hub. */
	@SafeVarargs
	public static void loadBuiltin(Class<? extends Plugin>... plugins)
	{
		builtin.addAll(Arrays.asList(plugins));
	}

	public static List<Class<? extends Plugin>> getBuiltin()
	{
		return builtin;
	}
}
