// Stand-in of RuneLite's client, which no reachable registry serves: only the members this project calls.
package net.runelite.client.chat;

import com.google.inject.Singleton;

/** The host has no chat box: each queued message is printed, its colour tags left out, to standard output. */
@Singleton
public class ChatMessageManager
{
	public void queue(QueuedMessage message)
	{
		System.out.println("[" + message.getType() + "] " + message.getRuneLiteFormattedMessage().replaceAll("<[^>]*>", ""));
	}
}
