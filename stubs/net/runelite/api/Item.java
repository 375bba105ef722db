// Stand-in of RuneLite's API, which no reachable registry serves: only the members this project calls.
package net.runelite.api;

public class Item
{
	private final int id;
	private final int quantity;

	public Item(int id, int quantity)
	{
		this.id = id;
		this.quantity = quantity;
	}

	public int getId()
	{
		return id;
	}

	public int getQuantity()
	{
		return quantity;
	}
}
