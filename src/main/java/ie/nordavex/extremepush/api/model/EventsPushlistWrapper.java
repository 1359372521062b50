package ie.nordavex.extremepush.api.model;

import java.util.ArrayList;

/* The push list, as the server answers hitPushList ({"pushmessageList":[...]}) and as it is posted on the event bus */
public class EventsPushlistWrapper {

    public ArrayList<PushmessageListItem> pushmessageList;

    /**
     * The list is held as given, not copied, and null is accepted.
     */
    public EventsPushlistWrapper(ArrayList<PushmessageListItem> pushmessageList) {
        this.pushmessageList = pushmessageList;
    }
}
