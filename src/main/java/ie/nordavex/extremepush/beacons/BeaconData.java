package ie.nordavex.extremepush.beacons;

/**
 * One iBeacon sighting, identified by its proximity uuid and its major and minor numbers.
 */
public class BeaconData {

    public final String uuid;
    public final int major;
    /**
     * Major and minor are iBeacon's unsigned 16-bit numbers, 0 to 65535, so they are kept in int.
     */
    public final int minor;

    public BeaconData(String uuid, int major, int minor) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
    }
}
