/*
 * Adds the driver position object, built by Gson from the data key, to the shared code and
 * message. The object is null if the reply carries no data.
 */
package id.ixtanex.siti.model.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Tracking reply: the taxi driver's position, as strings.
 */
public class ResponseTrackingTaxi extends ResponseShort {

    @SerializedName("data")
    @Expose
    private DataTaxiPosition dataTaxiPosition;

    public DataTaxiPosition getDataTaxiPosition() {
        return dataTaxiPosition;
    }

    public class DataTaxiPosition {

        /**
         * Coordinates arrive as strings, so a caller must parse both before making a map position.
         * A non-numeric value fails at that parse, not here.
         */
        @SerializedName("driver_latitude")
        @Expose
        private String driverLatitude;
        @SerializedName("driver_longitude")
        @Expose
        private String driverLongitude;

        public String getDriverLatitude() {
            return driverLatitude;
        }

        public String getDriverLongitude() {
            return driverLongitude;
        }
    }
}
