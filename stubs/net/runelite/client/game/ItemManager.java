// Stand-in of RuneLite's client, which no reachable registry serves: only the members this project calls.
package net.runelite.client.game;

import com.google.inject.Singleton;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.runelite.api.ItemComposition;

/** Item names and prices, as the host's price command gives them; an item never priced is worth 0 and named "null". */
@Singleton
public class ItemManager
{
	private final Map<Integer, Integer> prices = new ConcurrentHashMap<>();
	private final Map<Integer, String> names = new ConcurrentHashMap<>();

	public void setPrice(int itemId, int price, String name)
	{
		prices.put(itemId, price);
		names.put(itemId, name);
	}

	public int getItemPrice(int itemId)
	{
		return prices.getOrDefault(itemId, 0);
	}

	public ItemComposition getItemComposition(int itemId)
	{
		return new ItemComposition(names.getOrDefault(itemId, "null"));
	}
}
