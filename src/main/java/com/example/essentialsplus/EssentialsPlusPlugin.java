/*
 * Wires the known-tile memory and its overlay into the client's event bus and overlay manager, and
 * adds a toolbar button that opens the wealth panel. Each change to one of the four watched item
 * containers is priced and stored as the latest value and item list of its source. All sources are
 * then summed by category, and copies are handed to the panel on the Swing thread. startUp must
 * run before any container event, because value uses wealthPanel. shutDown undoes the start-up
 * steps in roughly reverse order, stopping the memory first.
 */
package com.example.essentialsplus;

import com.example.essentialsplus.data.SourceValue;
import com.example.essentialsplus.helpers.KnownTileMemory;
import com.example.essentialsplus.helpers.KnownTileOverlay;
import com.example.essentialsplus.ui.WealthPanel;
import com.google.inject.Inject;
import com.google.inject.Provides;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import net.runelite.api.InventoryID;
import net.runelite.api.Item;
import net.runelite.api.events.ItemContainerChanged;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.eventbus.Subscribe;
import net.runelite.client.game.ItemManager;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;
import net.runelite.client.ui.ClientToolbar;
import net.runelite.client.ui.NavigationButton;
import net.runelite.client.ui.overlay.OverlayManager;

@PluginDescriptor(
	name = "Essentials Plus",
	description = "Remembers the map tiles you have seen and draws them beyond the loaded scene; shows where your wealth is"
)
public class EssentialsPlusPlugin extends Plugin
{
	// The containers valued, each a source of wealth in its category.
	private static final InventoryID[] CONTAINERS = {
		InventoryID.INVENTORY, InventoryID.LOOTING_BAG, InventoryID.EQUIPMENT, InventoryID.BANK};
	/**
	 * Parallel to CONTAINERS by index. The name is the key in sourceValues, so names must stay
	 * distinct. The looting bag counts under the INVENTORY category.
	 */
	private static final String[] SOURCE_NAMES = {"Inventory", "Looting bag", "Equipment", "Bank"};
	private static final WealthCategory[] SOURCE_CATEGORIES = {
		WealthCategory.INVENTORY, WealthCategory.INVENTORY, WealthCategory.EQUIPMENT, WealthCategory.BANK};

	@Inject
	private EventBus eventBus;

	@Inject
	private OverlayManager overlayManager;

	@Inject
	private KnownTileMemory knownTileMemory;

	@Inject
	private KnownTileOverlay knownTileOverlay;

	@Inject
	private ClientToolbar clientToolbar;

	@Inject
	private ItemManager itemManager;

	/**
	 * Insertion order keeps sources in the order they were first seen, and the panel receives them
	 * in that order.
	 */
	private final Map<String, SourceValue> sourceValues = new LinkedHashMap<>();
	/**
	 * Each source's list is replaced whole whenever its container changes.
	 */
	private final Map<String, List<WealthPanel.ItemValue>> sourceItems = new HashMap<>();
	// The range is this session: a category's start is the sum of its sources' values when each is first seen.
	private final long[] rangeStart = new long[WealthCategory.values().length];
	private WealthPanel wealthPanel;
	private NavigationButton navigationButton;

	@Override
	protected void startUp()
	{
		wealthPanel = new WealthPanel();
		navigationButton = NavigationButton.builder()
			.tooltip("Essentials Plus")
			.icon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB))
			.panel(wealthPanel)
			.build();
		clientToolbar.addNavigation(navigationButton);
		eventBus.register(knownTileMemory);
		eventBus.register(knownTileOverlay);
		overlayManager.add(knownTileOverlay);
		knownTileMemory.start();
	}

	@Override
	protected void shutDown()
	{
		// Stopping the memory saves what is pending.
		knownTileMemory.stop();
		knownTileOverlay.stop();
		overlayManager.remove(knownTileOverlay);
		eventBus.unregister(knownTileOverlay);
		eventBus.unregister(knownTileMemory);
		clientToolbar.removeNavigation(navigationButton);
	}

	@Subscribe
	public void onItemContainerChanged(ItemContainerChanged event)
	{
		for (int source = 0; source < CONTAINERS.length; source++)
		{
			// Container IDs differ, so an event matches at most one source; events from other
			// containers are ignored.
			if (CONTAINERS[source].getId() == event.getContainerId())
			{
				value(SOURCE_NAMES[source], SOURCE_CATEGORIES[source], event.getItemContainer().getItems());
			}
		}
	}

	/** Values a source's items at their prices, then shows every category's sum on the Swing thread. */
	private void value(String source, WealthCategory category, Item[] items)
	{
		List<WealthPanel.ItemValue> itemValues = new ArrayList<>();
		long total = 0;
		for (Item item : items)
		{
			if (item.getId() < 0)
			{
				// An empty slot.
				continue;
			}
			// The cast to long comes before the multiply, so a large stack cannot overflow int:
			// 2,000 items at 1,500,000 each is 3,000,000,000.
			long value = (long) item.getQuantity() * itemManager.getItemPrice(item.getId());
			itemValues.add(new WealthPanel.ItemValue(itemManager.getItemComposition(item.getId()).getName(), item.getQuantity(), value));
			total += value;
		}
		// put returns the previous value, so null marks the first report of this source.
		boolean firstSeen = sourceValues.put(source, new SourceValue(source, category.ordinal(), total)) == null;
		sourceItems.put(source, itemValues);

		// Category sums are rebuilt from every stored source on each change rather than adjusted,
		// so a replaced source is never counted twice.
		long[] current = new long[WealthCategory.values().length];
		for (SourceValue value : sourceValues.values())
		{
			current[value.category] += value.value;
		}
		// Only a source's first total joins the start; later totals show as change. Bank first
		// seen with 2 whips at 1,500,000 sets the start to 3,000,000, and 3 whips later gives
		// 4,500,000 current, a change of 1,500,000.
		if (firstSeen)
		{
			rangeStart[category.ordinal()] += total;
		}
		// The lambda gets snapshots, because later container events keep mutating these maps and
		// the array while the Swing thread reads.
		long[] start = rangeStart.clone();
		List<SourceValue> sources = new ArrayList<>(sourceValues.values());
		Map<String, List<WealthPanel.ItemValue>> itemsBySource = new HashMap<>(sourceItems);
		SwingUtilities.invokeLater(() -> wealthPanel.update(current, start, sources, itemsBySource));
	}

	/**
	 * Makes the plugin's config interface injectable through the ConfigManager.
	 */
	@Provides
	EssentialsPlusConfig provideConfig(ConfigManager configManager)
	{
		return configManager.getConfig(EssentialsPlusConfig.class);
	}
}
