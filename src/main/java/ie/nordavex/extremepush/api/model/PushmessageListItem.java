package ie.nordavex.extremepush.api.model;

/* One entry of the push list: {"id","title","text","read","timestamp"} */
public class PushmessageListItem {

    public String id;
    public String title;
    public String text;
    /**
     * Whether the entry has been read, as the server reports it.
     */
    public boolean read;
    public long timestamp;
}
