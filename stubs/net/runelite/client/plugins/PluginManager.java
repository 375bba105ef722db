// Stand-in of RuneLite's client, which no reachable registry serves: only the members this project calls.
package net.runelite.client.plugins;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import net.runelite.client.config.ConfigGroup;
import net.runelite.client.eventbus.EventBus;

/** Loads plug-ins as RuneLite does: a child injector each, members injected, on the event bus, started. */
@Singleton
public class PluginManager
{
	private final Injector injector;
	private final EventBus eventBus;
	private final List<Plugin> plugins = new ArrayList<>();
	private final List<String> configGroups = new ArrayList<>();

	@Inject
	PluginManager(Injector injector, EventBus eventBus)
	{
		this.injector = injector;
		this.eventBus = eventBus;
	}

	public void startPlugins(List<Class<? extends Plugin>> classes) throws Exception
	{
		for (Class<? extends Plugin> type : classes)
		{
			Plugin plugin = type.getDeclaredConstructor().newInstance();
			plugin.injector = injector.createChildInjector(plugin);
			plugin.injector.injectMembers(plugin);
			for (Method method : type.getDeclaredMethods())
			{
				ConfigGroup group = method.getReturnType().getAnnotation(ConfigGroup.class);
				if (method.isAnnotationPresent(Provides.class) && group != null)
				{
					configGroups.add(group.value());
				}
			}
			eventBus.register(plugin);
			plugin.startUp();
			plugins.add(plugin);
		}
	}

	public void stopPlugins() throws Exception
	{
		for (Plugin plugin : plugins)
		{
			plugin.shutDown();
			eventBus.unregister(plugin);
		}
		plugins.clear();
	}

	public List<Plugin> getPlugins()
	{
		return plugins;
	}

	/** The config groups of the loaded plug-ins, found from their @Provides methods. */
	public List<String> getConfigGroups()
	{
		return configGroups;
	}
}
