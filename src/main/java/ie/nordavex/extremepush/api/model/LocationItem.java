package ie.nordavex.extremepush.api.model;

/* One server location (a geofence to watch): {"id","title","latitude","longitude","radius"} */
public class LocationItem {

    public String id;
    public String title;
    public double latitude;
    public double longitude;
    /**
     * A float, matching the radius in meters that Play services geofences take.
     */
    public float radius;
}
