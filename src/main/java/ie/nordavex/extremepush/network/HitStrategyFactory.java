/*
 * Builds the tag and impression strategies that ConnectionManager uses to deliver hits. Each
 * getter wraps a StrategyDelegate that turns strings into a TagItem or ImpressionItem and hands
 * finished bundles to the matching ConnectionManager send method. getStrategy picks the strategy
 * class from the type. The isTag flag tells SingleStrategy which single-hit call to make, and
 * tells the keeping strategies which queue they belong to.
 */
package ie.nordavex.extremepush.network;

import ie.nordavex.extremepush.api.model.ImpressionItem;
import ie.nordavex.extremepush.api.model.TagItem;
import ie.nordavex.extremepush.util.LogEventsUtils;

import java.util.Collections;
import java.util.List;

/**
 * Makes the tag and impression strategies ConnectionManager uses, one per HitStrategy.Type.
 */
public class HitStrategyFactory {
    private static final String TAG = "HitStrategyFactory";

    public static HitStrategy<TagItem> getTagStrategy(final ConnectionManager connectionManager, HitStrategy.Type type, int limit) {
        // The one-argument form makes an item with a null value, the two-argument form keeps the
        // value, and sendBundle passes whole lists to sendTagsBundle.
        StrategyDelegate<TagItem> delegate = new StrategyDelegate<TagItem>() {
            @Override
            public TagItem createElement(String value) {
                return new TagItem(value, null);
            }

            @Override
            public TagItem createElement(String first, String second) {
                return new TagItem(first, second);
            }

            @Override
            public void sendBundle(List<TagItem> items) {
                connectionManager.sendTagsBundle(items);
            }
        };
        // true marks these as tags, so a SingleStrategy sends plain hits through sendHitTag.
        return getStrategy(connectionManager, delegate, true, type, limit);
    }

    public static HitStrategy<ImpressionItem> getImpressionStrategy(final ConnectionManager connectionManager, HitStrategy.Type type, int limit) {
        StrategyDelegate<ImpressionItem> delegate = new StrategyDelegate<ImpressionItem>() {
            @Override
            public ImpressionItem createElement(String value) {
                return new ImpressionItem(value, null);
            }

            @Override
            public ImpressionItem createElement(String first, String second) {
                return new ImpressionItem(first, second);
            }

            @Override
            public void sendBundle(List<ImpressionItem> items) {
                connectionManager.sendImpresssionsBundle(items);
            }
        };
        // false marks these as impressions, so a SingleStrategy sends plain hits through
        // sendHitImpression.
        return getStrategy(connectionManager, delegate, false, type, limit);
    }

    private static <T> HitStrategy<T> getStrategy(ConnectionManager connectionManager, StrategyDelegate<T> delegate,
                                                  boolean isTag, HitStrategy.Type type, int limit) {
        // Any type other than BUNDLE or MANUAL, which here is SINGLE, falls to the default branch.
        switch (type) {
            case BUNDLE:
                // Each call creates its own BundleMemory, so tags and impressions are kept apart.
                // The in-flight flags tLock and iLock are static, however, and shared by every
                // memory.
                return new BundleStrategy<>(new BundleMemory<T>(), delegate, isTag, limit);
            case MANUAL:
                return new ManualReleaseStrategy<>(new BundleMemory<T>(), delegate, isTag);
            default:
                return new SingleStrategy<>(connectionManager, delegate, isTag);
        }
    }

    /**
     * Sends each hit at once. A hit with a value goes as a bundle of one, the only request that
     * carries values; a bundle that fails is not kept, as single hits are not retried either.
     */
    private static class SingleStrategy<T> implements HitStrategy<T> {
        private final ConnectionManager connectionManager;
        private final StrategyDelegate<T> delegate;
        private final boolean isTag;

        SingleStrategy(ConnectionManager connectionManager, StrategyDelegate<T> delegate, boolean isTag) {
            this.connectionManager = connectionManager;
            this.delegate = delegate;
            this.isTag = isTag;
        }

        @Override
        public void saveElement(String value) {
            // A hit without a value needs no item and goes straight to the plain single-hit call.
            if (isTag) {
                connectionManager.sendHitTag(value);
            } else {
                connectionManager.sendHitImpression(value);
            }
        }

        @Override
        public void saveElement(String first, String second) {
            // For example, saveElement("color", "blue") on the tag strategy builds
            // TagItem("color", "blue") and sends a one-item list through sendTagsBundle without
            // passing through any BundleMemory.
            delegate.sendBundle(Collections.singletonList(delegate.createElement(first, second)));
        }

        @Override
        public void saveElements(List<T> items) {
            // The returned items are only counted in the log and then discarded.
            LogEventsUtils.sendLogTextMessage(TAG, items.size() + " undelivered hits dropped");
        }

        @Override
        public void releaseElements() {
            // Nothing is kept.
        }
    }

    /**
     * Keeps hits like ManualReleaseStrategy and releases them itself once limit hits are kept.
     */
    private static class BundleStrategy<T> extends ManualReleaseStrategy<T> {
        /**
         * Refers to the same memory given to the superclass, so the size can be read after each
         * save.
         */
        private final BundleMemory<T> bundleMemory;
        private final int limit;

        BundleStrategy(BundleMemory<T> bundleMemory, StrategyDelegate<T> delegate, boolean isTag, int limit) {
            super(bundleMemory, delegate, isTag);
            this.bundleMemory = bundleMemory;
            this.limit = limit;
        }

        @Override
        public void saveElement(String value) {
            // The superclass keeps the hit first, so the hit that reaches the limit is part of the
            // release.
            super.saveElement(value);
            releaseIfFull();
        }

        @Override
        public void saveElement(String first, String second) {
            super.saveElement(first, second);
            releaseIfFull();
        }

        private void releaseIfFull() {
            // With limit 10, the tenth kept hit triggers releaseElements, and a limit of 0 or
            // below releases on every save. If hits are still kept after a release, the size stays
            // at or above the limit, so each later save tries the release again.
            if (bundleMemory.size() >= limit) {
                releaseElements();
            }
        }
    }
}
