/*
 * Builds elements from string values through the delegate and stores them in the bundle memory,
 * where they stay until releaseElements is called. On release the delegate goes to either the tag
 * queue or the impression queue, a choice fixed by the constructor flag.
 */
package ie.nordavex.extremepush.network;

import java.util.List;

class ManualReleaseStrategy<T> implements HitStrategy<T> {
    private final BundleMemory<T> bundleMemory;
    private final StrategyDelegate<T> delegate;
    /**
     * Picks the queue used by releaseElements: true for the tag queue, false for the impression
     * queue.
     */
    private final boolean isTag;

    public ManualReleaseStrategy(BundleMemory<T> bundleMemory, StrategyDelegate<T> delegate, boolean isTag) {
        this.bundleMemory = bundleMemory;
        this.delegate = delegate;
        this.isTag = isTag;
    }

    @Override
    public void saveElement(String value) {
        T element = delegate.createElement(value);
        bundleMemory.saveItem(element);
    }

    @Override
    public void saveElement(String first, String second) {
        T element = delegate.createElement(first, second);
        bundleMemory.saveItem(element);
    }

    @Override
    public void saveElements(List<T> items) {
        bundleMemory.saveItems(items);
    }

    /**
     * Saving only reaches bundleMemory.saveItem or saveItems; the hand-off to a queue happens only
     * here, so callers must invoke this to move stored items on.
     */
    @Override
    public void releaseElements() {
        if (isTag) {
            bundleMemory.addToTagQueue(delegate);
        } else {
            bundleMemory.addToimpressionQueue(delegate);
        }
    }
}
