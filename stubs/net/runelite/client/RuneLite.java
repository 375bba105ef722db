// Stand-in of RuneLite's client, which no reachable registry serves: a host that loads the plug-in and takes typed commands.
package net.runelite.client;

import com.google.gson.Gson;
import com.google.inject.Guice;
import com.google.inject.Injector;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.coords.WorldPoint;
import net.runelite.api.events.GameTick;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.externalplugins.ExternalPluginManager;
import net.runelite.client.plugins.PluginManager;

/**
 * Builds the injector with the host's singletons, loads the built-in plug-ins and then runs one
 * command a line: see {@link #USAGE}.
 */
public class RuneLite
{
	public static final File RUNELITE_DIR = new File(System.getProperty("user.home"), ".runelite");
	static final String USAGE = "usage: login | logout | walk X Y [PLANE] | tick [N] | config KEY VALUE | quit";

	private final Injector injector;
	private final Client client;

	private RuneLite(Injector injector)
	{
		this.injector = injector;
		this.client = injector.getInstance(Client.class);
	}

	public static void main(String[] args) throws Exception
	{
		RuneLite host = start();
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = input.readLine()) != null && host.command(line))
		{
		}
		if (line == null)
		{
			host.command("quit");
		}
		System.exit(0);
	}

	/** Starts the host: the player on the login screen at 3222 3218, the built-in plug-ins started. */
	public static RuneLite start() throws Exception
	{
		Client client = new Client();
		GameWorld.walk(client, 3222, 3218, 0);
		Gson gson = new Gson();
		RuneLite host = new RuneLite(Guice.createInjector(binder ->
		{
			binder.bind(Client.class).toInstance(client);
			binder.bind(Gson.class).toInstance(gson);
		}));
		host.injector.getInstance(PluginManager.class).startPlugins(ExternalPluginManager.getBuiltin());
		return host;
	}

	public Injector getInjector()
	{
		return injector;
	}

	/** Runs one command line; false once the host has quit. A wrong command or argument prints the usage. */
	public boolean command(String line) throws Exception
	{
		String[] args = line.trim().split("\\s+");
		try
		{
			switch (args[0])
			{
				case "login":
					client.setGameState(GameState.LOGGED_IN);
					break;
				case "logout":
					client.setGameState(GameState.LOGIN_SCREEN);
					break;
				case "walk":
					WorldPoint at = client.getLocalPlayer().getWorldLocation();
					GameWorld.walk(client, Integer.parseInt(args[1]), Integer.parseInt(args[2]),
						args.length > 3 ? Integer.parseInt(args[3]) : at.getPlane());
					break;
				case "tick":
					for (int ticks = args.length > 1 ? Integer.parseInt(args[1]) : 1; ticks > 0; ticks--)
					{
						injector.getInstance(EventBus.class).post(new GameTick());
					}
					break;
				case "config":
					for (String group : injector.getInstance(PluginManager.class).getConfigGroups())
					{
						injector.getInstance(ConfigManager.class).setConfiguration(group, args[1], args[2]);
					}
					break;
				case "quit":
					injector.getInstance(PluginManager.class).stopPlugins();
					return false;
				default:
					System.out.println(USAGE);
			}
		}
		catch (NumberFormatException | ArrayIndexOutOfBoundsException e)
		{
			System.out.println(USAGE);
		}
		return true;
	}
}
