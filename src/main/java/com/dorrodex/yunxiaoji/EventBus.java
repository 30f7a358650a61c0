/*
 * Keeps one process-wide listener list and delivers each dispatched event type with its arguments
 * to every registered listener on the main thread. A dispatch made off the main looper is posted
 * to a Handler on the main looper; a dispatch made on the main looper is delivered synchronously
 * before dispatch returns. Delivery loops over a copy of the list, so a listener may add or remove
 * listeners inside onEvent without disturbing the loop, and the change applies from the next
 * dispatch.
 */
package com.dorrodex.yunxiaoji;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class EventBus
{
    private static ArrayList<EventListener> listeners = new ArrayList<>();

    public static void addListener(EventListener listener)
    {
        synchronized (listeners)
        {
            // contains uses equals, so a listener already present is not added twice and gets each
            // event once per dispatch.
            if (!listeners.contains(listener))
            {
                listeners.add(listener);
            }
        }
    }

    public static void clearListeners()
    {
        synchronized (listeners)
        {
            listeners.clear();
        }
    }

    public static void removeListener(EventListener listener)
    {
        synchronized (listeners)
        {
            if (listeners.size() > 0)
            {
                for (int i = 0; i < listeners.size(); i++)
                {
                    EventListener item = listeners.get(i);
                    // Matches by reference rather than equals; the i-- keeps the index on the
                    // element that shifted into slot i after removal.
                    if (listener == item)
                    {
                        listeners.remove(i);
                        i--;
                    }
                }
            }
        }
    }

    public static void dispatch(final EventType type, final Object... args)
    {
        // A null type is dropped without notifying anyone.
        if (type == null)
        {
            return;
        }

        // When no listener is registered at call time, nothing is delivered or posted.
        if (listeners.size() > 0)
        {
            if (Looper.getMainLooper() != Looper.myLooper())
            {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        synchronized (listeners)
                        {
                            // The copy is taken when the posted task runs, so a listener added
                            // between the post and the run also receives the event.
                            ArrayList<EventListener> items = new ArrayList<>(listeners);
                            for (EventListener item : items)
                            {
                                if (item != null){ item.onEvent(type, args); }
                            }
                        }
                    }
                });
            }
            else
            {
                synchronized (listeners)
                {
                    ArrayList<EventListener> items = new ArrayList<>(listeners);
                    for (EventListener item : items)
                    {
                        if (item != null){ item.onEvent(type, args); }
                    }
                }
            }
        }
    }

    public interface EventListener
    {
        void onEvent(EventType type, Object[] args);
    }
}
