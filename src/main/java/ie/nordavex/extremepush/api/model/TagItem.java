package ie.nordavex.extremepush.api.model;

/**
 * One tag hit kept for a bundle; timestamp is when it was hit (ms).
 */
public class TagItem {

    public final String tag;
    public final String value;
    public final long timestamp;

    public TagItem(String tag, String value) {
        this.tag = tag;
        this.value = value;
        this.timestamp = System.currentTimeMillis();
    }
}
