package ie.nordavex.extremepush.network;

import ie.nordavex.extremepush.util.LogEventsUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Items kept for a bundle. tLock / iLock are held while a tag / impression bundle is in flight;
 * ConnectionManager's bundle tasks release them when the answer (or, for tags, the timeout)
 * comes. While a lock is held, a release keeps the items for the next one.
 */
class BundleMemory<T> {
    private static final String TAG = "BundleMemory";

    /**
     * Static, so there is one lock per kind: tLock covers every tag memory and iLock every
     * impression memory.
     */
    static volatile boolean tLock = false;
    static volatile boolean iLock = false;

    private final List<T> items = new ArrayList<>();

    synchronized void saveItem(T item) {
        items.add(item);
    }

    synchronized void saveItems(List<T> list) {
        items.addAll(list);
    }

    synchronized int size() {
        return items.size();
    }

    private synchronized List<T> takeItems() {
        List<T> bundle = new ArrayList<>(items);
        items.clear();
        return bundle;
    }

    void addToTagQueue(StrategyDelegate<T> delegate) {
        // While a bundle is in flight nothing is taken, and new items wait in the list for a later
        // release.
        if (tLock) {
            LogEventsUtils.sendLogTextMessage(TAG, "Tag bundle in flight, " + size() + " tags kept");
            return;
        }
        // Taken out before the send, so hits saved meanwhile go to the next bundle, not this one.
        List<T> bundle = takeItems();
        // An empty memory sends nothing and leaves the lock free.
        if (bundle.isEmpty()) {
            return;
        }
        tLock = true;
        delegate.sendBundle(bundle);
    }

    void addToimpressionQueue(StrategyDelegate<T> delegate) {
        if (iLock) {
            LogEventsUtils.sendLogTextMessage(TAG, "Impression bundle in flight, " + size() + " impressions kept");
            return;
        }
        List<T> bundle = takeItems();
        if (bundle.isEmpty()) {
            return;
        }
        iLock = true;
        delegate.sendBundle(bundle);
    }
}
