package id.ixtanex.siti.model.data;

/**
 * One parking area from the parking reply, decoded by Gson from its JSON keys.
 */
public class DataParkingArea {

    public String parking_name;
    public double parking_latitude;
    public double parking_longitude;

    public String getParking_name() {
        return parking_name;
    }

    public double getParking_latitude() {
        return parking_latitude;
    }

    public double getParking_longitude() {
        return parking_longitude;
    }
}
