// Stand-in of RuneLite's API, which no reachable registry serves: only the members this project calls.
package net.runelite.api;

public class ItemComposition
{
	private final String name;

	public ItemComposition(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}
