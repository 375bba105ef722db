// Stand-in of RuneLite's client, which no reachable registry serves: only the members this project calls.
package net.runelite.client.eventbus;

import com.google.inject.Singleton;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class EventBus
{
	private static final Logger log = LoggerFactory.getLogger(EventBus.class);

	private final List<Subscriber> subscribers = new CopyOnWriteArrayList<>();

	public void register(Object object)
	{
		for (Method method : object.getClass().getDeclaredMethods())
		{
			// A @Subscribe method without exactly one parameter is skipped here, while RuneLite's
			// bus rejects it with an exception.
			if (method.isAnnotationPresent(Subscribe.class) && method.getParameterCount() == 1)
			{
				method.setAccessible(true);
				subscribers.add(new Subscriber(object, method));
			}
		}
	}

	public void unregister(Object object)
	{
		subscribers.removeIf(subscriber -> subscriber.object == object);
	}

	/** Calls each subscriber of the event's type; one that throws is logged and the rest still run. */
	public void post(Object event)
	{
		for (Subscriber subscriber : subscribers)
		{
			if (subscriber.method.getParameterTypes()[0].isInstance(event))
			{
				try
				{
					subscriber.method.invoke(subscriber.object, event);
				}
				catch (InvocationTargetException | IllegalAccessException e)
				{
					log.warn("Uncaught exception in event subscriber {}", subscriber.method, e.getCause() != null ? e.getCause() : e);
				}
			}
		}
	}

	private static final class Subscriber
	{
		private final Object object;
		private final Method method;

		private Subscriber(Object object, Method method)
		{
			this.object = object;
			this.method = method;
		}
	}
}
