// Stand-in of RuneLite's client, which no reachable registry serves: only the members this project calls.
package net.runelite.client.chat;

import java.awt.Color;

/** Builds a chat message in RuneLite's tagged format. */
public class ChatMessageBuilder
{
	private final StringBuilder message = new StringBuilder();

	public ChatMessageBuilder append(Color color, String text)
	{
		message.append(String.format("<col=%06x>", color.getRGB() & 0xFFFFFF)).append(text).append("</col>");
		return this;
	}

	public String build()
	{
		return message.toString();
	}
}
