package ie.nordavex.extremepush.network;

import java.util.List;

/**
 * Makes the items of one kind (tags or impressions) and sends a bundle of them.
 */
interface StrategyDelegate<T> {

    T createElement(String value);

    T createElement(String first, String second);

    void sendBundle(List<T> items);
}
