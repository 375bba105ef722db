// Stand-in of RuneLite's client, which no reachable registry serves: only the members this project calls.
package net.runelite.client.ui;

import javax.swing.JPanel;

/** A panel of the client's side bar. */
public abstract class PluginPanel extends JPanel
{
}
