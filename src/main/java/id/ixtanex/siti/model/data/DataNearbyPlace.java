package id.ixtanex.siti.model.data;

/**
 * One place from the nearby-place reply, decoded by Gson from its JSON keys.
 */
public class DataNearbyPlace {

    public String place_name;
    public double place_latitude;
    public double place_longitude;

    public String getPlace_name() {
        return place_name;
    }

    public double getPlace_latitude() {
        return place_latitude;
    }

    public double getPlace_longitude() {
        return place_longitude;
    }
}
