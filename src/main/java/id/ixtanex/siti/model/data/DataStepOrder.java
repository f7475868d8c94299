/*
 * Holds the driver details of an order step, which Gson maps from snake_case keys through
 * @SerializedName. OrderStepChecking parses the data part of an accepted, on-trip or finished
 * reply into this class and copies every field except driverId into an EventDataOrder.
 */
package id.ixtanex.siti.model.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DataStepOrder {

    /**
     * This is an Integer, so it stays null when the key is absent.
     */
    @SerializedName("driver_id")
    @Expose
    public Integer driverId;
    /**
     * The JSON key and the field name differ here. Gson goes by the annotation string, so only
     * changing that string alters parsing.
     */
    @SerializedName("taxi_company_name")
    @Expose
    public String driverTaxiCompanyName;
    @SerializedName("driver_name")
    @Expose
    public String driverName;
    @SerializedName("driver_phone")
    @Expose
    public String driverPhone;
    @SerializedName("driver_photo")
    @Expose
    public String driverPhoto;
    /**
     * This is a primitive float, so a missing or null rating leaves 0.0 rather than null.
     */
    @SerializedName("driver_rating")
    @Expose
    public float driverRating;
    /**
     * Filled from driver_plate_number, not from a key named after the field.
     */
    @SerializedName("driver_plate_number")
    @Expose
    public String driverCarRegNumber;

    public Integer getDriverId() {
        return driverId;
    }

    public void setDriverId(Integer driverId) {
        this.driverId = driverId;
    }

    public String getDriverTaxiCompanyName() {
        return driverTaxiCompanyName;
    }

    public void setDriverTaxiCompanyName(String driverTaxiCompanyName) {
        this.driverTaxiCompanyName = driverTaxiCompanyName;
    }

    public String getDriverName() {
        return driverName;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public String getDriverPhone() {
        return driverPhone;
    }

    public void setDriverPhone(String driverPhone) {
        this.driverPhone = driverPhone;
    }

    public String getDriverPhoto() {
        return driverPhoto;
    }

    public void setDriverPhoto(String driverPhoto) {
        this.driverPhoto = driverPhoto;
    }

    public float getDriverRating() {
        return driverRating;
    }

    public void setDriverRating(float driverRating) {
        this.driverRating = driverRating;
    }

    public String getDriverCarRegNumber() {
        return driverCarRegNumber;
    }

    public void setDriverCarRegNumber(String driverCarRegNumber) {
        this.driverCarRegNumber = driverCarRegNumber;
    }
}
