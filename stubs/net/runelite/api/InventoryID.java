// Stand-in of RuneLite's API, which no reachable registry serves: only the members this project calls.
package net.runelite.api;

public enum InventoryID
{
	INVENTORY(93),
	EQUIPMENT(94),
	BANK(95),
	LOOTING_BAG(516);

	private final int id;

	InventoryID(int id)
	{
		this.id = id;
	}

	public int getId()
	{
		return id;
	}
}
