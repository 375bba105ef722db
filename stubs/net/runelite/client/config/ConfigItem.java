// Stand-in of RuneLite's client, which no reachable registry serves: only the members this project calls.
package net.runelite.client.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ConfigItem
{
	String keyName();

	String name();

	String description();

	int position() default -1;
}
