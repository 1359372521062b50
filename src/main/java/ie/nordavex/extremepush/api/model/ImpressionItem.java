package ie.nordavex.extremepush.api.model;

/**
 * One impression hit kept for a bundle; timestamp is when it was hit (ms).
 */
public class ImpressionItem {

    public final String impression;
    public final String value;
    public final long timestamp;

    public ImpressionItem(String impression, String value) {
        this.impression = impression;
        this.value = value;
        // Set at creation, so it records when the hit happened, not when it was sent.
        this.timestamp = System.currentTimeMillis();
    }
}
