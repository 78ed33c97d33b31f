/*
 * Routes change notices for publications to listeners, keyed by publication code. addListener and
 * removeListener keep one set per code in a shared static map, and notifyChanged tells that code's
 * listeners first and then every global listener. Both maps are plain static collections with no
 * locking, so all calls are expected on one thread.
 */
package app.sync;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class PublicationChangeNotifier
{
    /**
     * Maps a publication code to its listeners; a set is created on the first addListener for a
     * code and is kept even after it empties.
     */
    public static HashMap<String, Set<PublicationChangeListener>> listenersByCode =
            new HashMap<>();
    /**
     * Listeners told of every code's changes, after the per-code listeners in notifyChanged.
     */
    public static HashSet<PublicationChangeListener> globalListeners =
            new HashSet<>();

    public interface PublicationChangeListener
    {
        void onPublicationChanged(String code);
    }

    public static void notifyChanged(String code)
    {
        Set<PublicationChangeListener> listeners = listenersByCode
                .get(code);
        if (listeners != null)
        {
            // Copies, so a listener may add or remove listeners while it is told.
            for (PublicationChangeListener listener : new HashSet<PublicationChangeListener>(listeners))
            {
                listener.onPublicationChanged(code);
            }
        }
        // Copied for the same reason as the per-code set, so callbacks can change the global set
        // safely during the loop.
        for (PublicationChangeListener listener : new HashSet<PublicationChangeListener>(globalListeners))
        {
            listener.onPublicationChanged(code);
        }
    }

    public static void addListener(String code,
                                   PublicationChangeListener listener)
    {
        Set<PublicationChangeListener> listeners = listenersByCode
                .get(code);
        if (listeners == null)
        {
            listeners = new HashSet<>();
            // HashSet ignores a second add of the same listener, so it is told only once per
            // notice.
            listenersByCode.put(code, listeners);
        }
        listeners.add(listener);
    }

    public static void removeListener(String code,
                                      PublicationChangeListener listener)
    {
        Set<PublicationChangeListener> listeners = listenersByCode
                .get(code);
        if (listeners != null)
        {
            // Removing from an absent code or removing an unknown listener does nothing.
            listeners.remove(listener);
        }
    }
}
