/*
 * Holds one push message and lets it pass between Android components as a Parcelable. The parcel
 * constructor reads the fields back in exactly the order writeToParcel writes them, and the data
 * map travels as an entry count followed by key and value pairs.
 */
package ie.nordavex.extremepush.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/* One push message as the server sends it: {"id","title","text","icon","picture","inapp","data":{...}} */
public class Message implements Parcelable {

    public String id;
    public String title;
    public String text;
    public String icon;
    public String picture;
    public String inapp;
    /**
     * Starts as an empty map, so the parcel constructor can fill it directly and a new Message
     * writes a count of 0.
     */
    public Map<String, String> data = new HashMap<>();

    public Message() {
    }

    /**
     * Must mirror writeToParcel step for step, since a Parcel has no field names: reading out of
     * order would assign each later string to the wrong field.
     */
    protected Message(Parcel in) {
        id = in.readString();
        title = in.readString();
        text = in.readString();
        icon = in.readString();
        picture = in.readString();
        inapp = in.readString();
        // The count read here drives the loop. For example, a map of two entries was written as 2,
        // then key1, value1, key2, value2.
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            data.put(in.readString(), in.readString());
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(text);
        dest.writeString(icon);
        dest.writeString(picture);
        dest.writeString(inapp);
        // The count goes first so the reader knows how many pairs follow.
        dest.writeInt(data.size());
        for (Map.Entry<String, String> entry : data.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Message> CREATOR = new Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };
}
