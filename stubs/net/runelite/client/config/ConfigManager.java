// Stand-in of RuneLite's client, which no reachable registry serves: only the members this project calls.
package net.runelite.client.config;

import com.google.inject.Singleton;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Holds the set configuration values; a config interface reads them, else its own defaults. */
@Singleton
public class ConfigManager
{
	private static final Logger log = LoggerFactory.getLogger(ConfigManager.class);

	private final Map<String, String> values = new ConcurrentHashMap<>();

	public void setConfiguration(String group, String key, String value)
	{
		values.put(group + "." + key, value);
	}

	public <T extends Config> T getConfig(Class<T> type)
	{
		String group = type.getAnnotation(ConfigGroup.class).value();
		InvocationHandler handler = (proxy, method, args) ->
		{
			ConfigItem item = method.getAnnotation(ConfigItem.class);
			String value = item == null ? null : values.get(group + "." + item.keyName());
			if (value != null)
			{
				try
				{
					Class<?> returnType = method.getReturnType();
					// Only boolean and int are converted; other return types get the raw string,
					// unlike RuneLite, which also converts enums, colours and more.
					return returnType == boolean.class ? Boolean.valueOf(value)
						: returnType == int.class ? Integer.valueOf(value) : value;
				}
				catch (NumberFormatException e)
				{
					log.warn("Unable to read {}.{} = {}, using its default", group, item.keyName(), value);
				}
			}
			return InvocationHandler.invokeDefault(proxy, method, args);
		};
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler));
	}
}
