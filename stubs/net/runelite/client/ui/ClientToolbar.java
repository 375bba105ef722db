// Stand-in of RuneLite's client, which no reachable registry serves: only the members this project calls.
package net.runelite.client.ui;

import com.google.inject.Singleton;
import java.awt.GraphicsEnvironment;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/** The side bar: with a display, a window holds a tab for each added panel. */
@Singleton
public class ClientToolbar
{
	private final List<NavigationButton> buttons = new CopyOnWriteArrayList<>();
	private JFrame frame;
	private JTabbedPane tabs;

	public void addNavigation(NavigationButton button)
	{
		buttons.add(button);
		if (GraphicsEnvironment.isHeadless())
		{
			return;
		}
		SwingUtilities.invokeLater(() ->
		{
			if (frame == null)
			{
				frame = new JFrame("RuneLite");
				tabs = new JTabbedPane(JTabbedPane.LEFT);
				frame.add(tabs);
				frame.setSize(260, 520);
			}
			tabs.addTab(null, new ImageIcon(button.getIcon()), button.getPanel(), button.getTooltip());
			frame.setVisible(true);
		});
	}

	public void removeNavigation(NavigationButton button)
	{
		buttons.remove(button);
		SwingUtilities.invokeLater(() ->
		{
			if (tabs != null)
			{
				tabs.remove(button.getPanel());
				if (tabs.getTabCount() == 0)
				{
					frame.dispose();
					frame = null;
				}
			}
		});
	}

	public List<NavigationButton> getNavigationButtons()
	{
		return buttons;
	}
}
