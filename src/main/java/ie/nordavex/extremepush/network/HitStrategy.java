package ie.nordavex.extremepush.network;

import java.util.List;

/**
 * How tag and impression hits are delivered; HitStrategyFactory makes one per Type.
 */
public interface HitStrategy<T> {

    /**
     * SINGLE: each hit is sent at once.
     * BUNDLE: hits are kept and sent together once the limit is reached (or on releaseElements).
     * MANUAL: hits are kept until releaseElements is called.
     */
    enum Type {
        SINGLE,
        BUNDLE,
        MANUAL
    }

    /**
     * A hit with no value.
     */
    void saveElement(String value);

    /**
     * A hit with a value; first is the tag or impression name, second its value.
     */
    void saveElement(String first, String second);

    /**
     * Takes back items whose bundle was not delivered.
     */
    void saveElements(List<T> items);

    /**
     * Sends the kept hits now; SINGLE keeps none, so it does nothing.
     */
    void releaseElements();
}
