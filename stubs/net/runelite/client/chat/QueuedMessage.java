// Stand-in of RuneLite's client, which no reachable registry serves: only the members this project calls.
package net.runelite.client.chat;

import net.runelite.api.ChatMessageType;

public class QueuedMessage
{
	private final ChatMessageType type;
	private final String runeLiteFormattedMessage;

	private QueuedMessage(ChatMessageType type, String runeLiteFormattedMessage)
	{
		this.type = type;
		this.runeLiteFormattedMessage = runeLiteFormattedMessage;
	}

	public static Builder builder()
	{
		return new Builder();
	}

	public ChatMessageType getType()
	{
		return type;
	}

	public String getRuneLiteFormattedMessage()
	{
		return runeLiteFormattedMessage;
	}

	/**
	 * Takes only type and formatted text in this stub; RuneLite's builder also takes value, name
	 * and sender.
	 */
	public static class Builder
	{
		private ChatMessageType type;
		private String runeLiteFormattedMessage;

		public Builder type(ChatMessageType type)
		{
			this.type = type;
			return this;
		}

		public Builder runeLiteFormattedMessage(String runeLiteFormattedMessage)
		{
			this.runeLiteFormattedMessage = runeLiteFormattedMessage;
			return this;
		}

		public QueuedMessage build()
		{
			return new QueuedMessage(type, runeLiteFormattedMessage);
		}
	}
}
