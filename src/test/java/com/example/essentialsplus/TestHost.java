package com.example.essentialsplus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import net.runelite.client.RuneLite;
import net.runelite.client.externalplugins.ExternalPluginManager;
import net.runelite.client.plugins.PluginManager;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * The RuneLite host stand-in with this plug-in loaded from a clean ~/.runelite (inside target/),
 * driven by the same command lines a user types; what it prints and logs is captured.
 */
public final class TestHost implements AutoCloseable
{
	public static final Path DATA_DIR = RuneLite.RUNELITE_DIR.toPath().resolve("plugin-data").resolve("essentialsplus");

	static
	{
		// Registered once when the class loads, ahead of any RuneLite.start in the constructor.
		ExternalPluginManager.loadBuiltin(EssentialsPlusPlugin.class);
	}

	private final ByteArrayOutputStream output = new ByteArrayOutputStream();
	private final PrintStream out = System.out;
	private final PrintStream err = System.err;
	private final RuneLite host;
	private boolean running = true;

	public TestHost(String... commands) throws Exception
	{
		// Auto-flushing and set before the host starts, so start-up logs land in output() and
		// await sees lines as soon as they print.
		PrintStream capture = new PrintStream(output, true);
		System.setOut(capture);
		System.setErr(capture);
		host = RuneLite.start();
		send(commands);
	}

	/** Deletes ~/.runelite, so that the next host starts with nothing remembered. */
	public static void wipe()
	{
		if (Files.exists(RuneLite.RUNELITE_DIR.toPath()))
		{
			try (Stream<Path> paths = Files.walk(RuneLite.RUNELITE_DIR.toPath()))
			{
				// Reverse order deletes each file before its directory. File.delete returns false
				// instead of throwing, so anything it cannot delete stays.
				paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
			}
			catch (IOException e)
			{
				throw new UncheckedIOException(e);
			}
		}
	}

	public TestHost send(String... commands) throws Exception
	{
		for (String command : commands)
		{
			// Once any command returns false, running stays false and close sends no quit.
			running &= host.command(command);
		}
		return this;
	}

	public String output()
	{
		return output.toString();
	}

	/** Waits up to 30 s for the output to hold the text. */
	public void await(String text) throws InterruptedException
	{
		for (int i = 0; i < 300 && !output().contains(text); i++)
		{
			Thread.sleep(100);
		}
		if (!output().contains(text))
		{
			fail("Never printed: " + text + "\n" + output());
		}
	}

	/** An instance from the plug-in's own injector, as the plug-in is given it. */
	public <T> T get(Class<T> type)
	{
		// This is the first plug-in of the host's manager, which is this one when it is the only
		// plug-in loaded.
		return host.getInjector().getInstance(PluginManager.class).getPlugins().get(0).getInjector().getInstance(type);
	}

	@Override
	public void close() throws Exception
	{
		if (running)
		{
			send("quit");
		}
		// Restores the streams, then replays everything captured to the real standard output.
		System.setOut(out);
		System.setErr(err);
		out.print(output());
	}
}
