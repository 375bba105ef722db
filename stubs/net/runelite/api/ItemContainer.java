// Stand-in of RuneLite's API, which no reachable registry serves: only the members this project calls.
package net.runelite.api;

public class ItemContainer
{
	private final Item[] items;

	public ItemContainer(Item[] items)
	{
		this.items = items;
	}

	public Item[] getItems()
	{
		return items;
	}
}
