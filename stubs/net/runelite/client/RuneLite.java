// Stand-in of RuneLite's client, which no reachable registry serves: only the members this project calls.
package net.runelite.client;

import java.io.File;

public class RuneLite
{
	public static final File RUNELITE_DIR = new File(System.getProperty("user.home"), ".runelite");
}
