// Stand-in of RuneLite's client, which no reachable registry serves: a host that loads the plug-in and takes typed commands.
package net.runelite.client;

import com.google.gson.Gson;
import com.google.inject.Guice;
import com.google.inject.Injector;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;
import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.InventoryID;
import net.runelite.api.Item;
import net.runelite.api.ItemContainer;
import net.runelite.api.coords.WorldPoint;
import net.runelite.api.events.GameTick;
import net.runelite.api.events.ItemContainerChanged;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.externalplugins.ExternalPluginManager;
import net.runelite.client.game.ItemManager;
import net.runelite.client.plugins.PluginManager;
import net.runelite.client.plugins.gpu.GpuPlugin;
import org.lwjgl.BufferUtils;

import static net.runelite.client.plugins.gpu.GpuPlugin.SIZE;
import static org.lwjgl.opengl.GL11C.*;

/**
 * Builds the injector with the host's singletons, loads the built-in plug-ins and then runs one
 * command a line: see {@link #USAGE}.
 */
public class RuneLite
{
	public static final File RUNELITE_DIR = new File(System.getProperty("user.home"), ".runelite");
	static final String USAGE = "usage: login | logout | walk X Y [PLANE] | tick [N] | config KEY VALUE | price ID GP NAME"
		+ " | item inventory|equipment|bank|lootingbag ID QTY | screenshot FILE | quit";

	private final Injector injector;
	private final Client client;
	private final Map<InventoryID, Map<Integer, Integer>> containers = new EnumMap<>(InventoryID.class);
	private ExecutorService renderThread;
	private GpuPlugin gpu;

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
		// Unlike RuneLite, whose main opens the game client, this host reads commands from
		// standard input until one quits; end of input runs quit so the plug-ins still shut down.
		while ((line = input.readLine()) != null && host.command(line))
		{
		}
		if (line == null)
		{
			host.command("quit");
		}
		System.exit(0);
	}

	/**
	 * Starts the host: the player on the login screen at 3222 3218, with a display the GPU plugin as
	 * the client's draw callbacks, then the built-in plug-ins.
	 */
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
		if (GraphicsEnvironment.isHeadless())
		{
			System.out.println("No display: running without the GPU plugin, no frames are drawn");
		}
		else
		{
			host.renderThread = Executors.newSingleThreadExecutor(task ->
			{
				Thread thread = new Thread(task, "RuneLite GPU");
				thread.setDaemon(true);
				return thread;
			});
			host.gpu = new GpuPlugin(client);
			host.renderThread.submit(host.gpu::startUp).get();
			client.setDrawCallbacks(host.gpu);
		}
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
						drawFrame();
					}
					break;
				case "config":
					for (String group : injector.getInstance(PluginManager.class).getConfigGroups())
					{
						injector.getInstance(ConfigManager.class).setConfiguration(group, args[1], args[2]);
					}
					break;
				case "price":
					injector.getInstance(ItemManager.class).setPrice(Integer.parseInt(args[1]), Integer.parseInt(args[2]),
						line.trim().split("\\s+", 4)[3]);
					break;
				case "item":
					changeItem(InventoryID.valueOf(args[1].toUpperCase().replace("LOOTINGBAG", "LOOTING_BAG")),
						Integer.parseInt(args[2]), Integer.parseInt(args[3]));
					break;
				case "screenshot":
					saveFrame(new File(args[1]));
					break;
				case "quit":
					injector.getInstance(PluginManager.class).stopPlugins();
					if (gpu != null)
					{
						renderThread.submit(gpu::shutDown).get();
						renderThread.shutdown();
					}
					return false;
				default:
					System.out.println(USAGE);
			}
		}
		catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e)
		{
			System.out.println(USAGE);
		}
		return true;
	}

	/**
	 * Sets an item's quantity in a container and posts the container's change; 0 takes it out and leaves its
	 * slot empty, as RuneLite gives one: id -1, quantity 0.
	 */
	private void changeItem(InventoryID container, int itemId, int quantity)
	{
		Map<Integer, Integer> items = containers.computeIfAbsent(container, id -> new LinkedHashMap<>());
		items.put(itemId, quantity);
		Item[] contents = items.entrySet().stream()
			.map(item -> new Item(item.getValue() == 0 ? -1 : item.getKey(), item.getValue())).toArray(Item[]::new);
		injector.getInstance(EventBus.class).post(new ItemContainerChanged(container.getId(), new ItemContainer(contents)));
	}

	/** Draws a frame on the render thread: colour cleared to black, depth to 0 (nearer is greater), then the scene's callbacks. */
	private void drawFrame() throws Exception
	{
		if (gpu == null)
		{
			return;
		}
		renderThread.submit(() ->
		{
			glViewport(0, 0, SIZE, SIZE);
			glClearColor(0, 0, 0, 1);
			glClearDepth(0);
			glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
			client.getDrawCallbacks().preSceneDraw(client.getScene());
			glFinish();
		}).get();
	}

	private void saveFrame(File file) throws Exception
	{
		if (gpu == null)
		{
			System.out.println("No display: no frame to save");
			return;
		}
		ByteBuffer pixels = BufferUtils.createByteBuffer(SIZE * SIZE * 4);
		renderThread.submit(() -> glReadPixels(0, 0, SIZE, SIZE, GL_RGBA, GL_UNSIGNED_BYTE, pixels)).get();
		BufferedImage image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < SIZE; y++)
		{
			for (int x = 0; x < SIZE; x++)
			{
				// GL rows run bottom-up; the image's top row is north.
				int i = ((SIZE - 1 - y) * SIZE + x) * 4;
				image.setRGB(x, y, (pixels.get(i) & 0xFF) << 16 | (pixels.get(i + 1) & 0xFF) << 8 | pixels.get(i + 2) & 0xFF);
			}
		}
		ImageIO.write(image, "png", file);
	}
}
