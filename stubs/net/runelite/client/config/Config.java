// Stand-in of RuneLite's client, which no reachable registry serves: only the members this project calls.
package net.runelite.client.config;

/** A plug-in's configuration interface, its items default methods. */
public interface Config
{
}
