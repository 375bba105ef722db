/*
 * Sets prices and container contents through host commands, then works the wealth panel on the
 * Swing thread. It reads the breakdown's row tooltips, presses rows to open a source's item list,
 * checks the labels shown, and returns with the panel's first button. Inventory's start is 5,000
 * from its first report plus 100 from the looting bag's; its later whip and emptied slot leave it
 * at 5,100. Bank starts at 2 whips (3,000,000) and ends at 3 (4,500,000).
 */
package com.example.essentialsplus.ui;

import com.example.essentialsplus.TestHost;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import net.runelite.client.ui.ClientToolbar;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WealthPanelTest
{
	@Test
	void valuesTheContainersAgainstTheirStartAndOpensASourcesItems() throws Exception
	{
		try (TestHost host = new TestHost("price 995 1 Coins", "price 4151 1500000 Abyssal whip",
			"item inventory 995 5000", "item inventory 4151 1", "item inventory 4151 0", "item lootingbag 995 100", "item bank 4151 2", "item bank 4151 3"))
		{
			WealthPanel panel = (WealthPanel) host.get(ClientToolbar.class).getNavigationButtons().get(0).getPanel();
			// invokeAndWait queues behind the panel updates that value posted with invokeLater, so
			// the panel already shows the last container state.
			SwingUtilities.invokeAndWait(() ->
			{
				BreakdownView view = find(panel, BreakdownView.class).get(0);
				// The view is sized to its preferred height and painted once into an offscreen
				// image before its tooltips and clicks are checked.
				view.setSize(220, view.getPreferredSize().height);
				view.paint(new BufferedImage(220, view.getHeight(), BufferedImage.TYPE_INT_ARGB).getGraphics());
				// Rows by value: Bank, then Inventory with its sources Inventory and Looting bag, whose value when
				// first seen joins the start.
				assertEquals("<html><b>Bank</b><br>4,500,000 gp<br>Start of range: 3,000,000 gp<br>Change: 1,500,000 gp</html>",
					view.getToolTipText(mouse(view, MouseEvent.MOUSE_MOVED, 10)));
				assertEquals("<html><b>Inventory</b><br>5,100 gp<br>Start of range: 5,100 gp<br>Change: 0 gp</html>",
					view.getToolTipText(mouse(view, MouseEvent.MOUSE_MOVED, 50)));

				// y 104 (4 + 40 + 40 + 15 + 5) lands on the Looting bag source row under
				// Inventory.
				view.dispatchEvent(mouse(view, MouseEvent.MOUSE_PRESSED, 4 + 40 + 40 + 15 + 5));
				// Labels are the source, then per item its name, quantity with grouping and value
				// in short form: 100 coins at 1 gp show as 100 and 100.
				assertEquals(List.of("Looting bag", "Coins", "100", "100"), labels(panel));
				// The first button closes the item list and shows the breakdown again.
				find(panel, JButton.class).get(0).doClick();
				assertTrue(view.getParent().isVisible());
				// The inventory's emptied slot is no item.
				view.dispatchEvent(mouse(view, MouseEvent.MOUSE_PRESSED, 50));
				assertEquals(List.of("Inventory", "Coins", "5,000", "5K", "Coins", "100", "100"), labels(panel));
				find(panel, JButton.class).get(0).doClick();
				view.dispatchEvent(mouse(view, MouseEvent.MOUSE_PRESSED, 10));
				assertEquals(List.of("Bank", "Abyssal whip", "3", "4.5M"), labels(panel));
			});
		}
	}

	private static MouseEvent mouse(Component view, int type, int y)
	{
		// A single-click event at x 50 and the given y.
		return new MouseEvent(view, type, 0, 0, 50, y, 1, false);
	}

	/** The texts of the labels now shown. */
	private static List<String> labels(Container panel)
	{
		List<String> texts = new ArrayList<>();
		find(panel, JLabel.class).forEach(label -> texts.add(label.getText()));
		return texts;
	}

	/** The components of that type in the shown part of the container. */
	private static <T> List<T> find(Container container, Class<T> type)
	{
		List<T> found = new ArrayList<>();
		for (Component child : container.getComponents())
		{
			if (type.isInstance(child))
			{
				found.add(type.cast(child));
			}
			// Only visible containers are searched, so labels in hidden views are left out.
			if (child instanceof Container && child.isVisible())
			{
				found.addAll(find((Container) child, type));
			}
		}
		return found;
	}
}
