// Stand-in of RuneLite's client, which no reachable registry serves: only the members this project calls.
package net.runelite.client.plugins;

import com.google.inject.Binder;
import com.google.inject.Injector;
import com.google.inject.Module;

/** A plug-in: also the Guice module of its own child injector, so its @Provides methods serve it. */
public abstract class Plugin implements Module
{
	Injector injector;

	@Override
	public void configure(Binder binder)
	{
	}

	/** The plug-in's own child injector. */
	public Injector getInjector()
	{
		return injector;
	}

	protected void startUp() throws Exception
	{
	}

	protected void shutDown() throws Exception
	{
	}
}
