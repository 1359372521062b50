package ie.nordavex.extremepush.api.model;

/* The unread count of the inbox, as the server answers getInboxBadge and deleteInboxMessage ({"badge":n})
   and as it is posted on the event bus */
public class EventsInboxBadgeWrapper {

    /**
     * The inbox's unread count, as shown on a badge.
     */
    public int badge;
}
