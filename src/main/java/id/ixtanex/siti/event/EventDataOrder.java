/*
 * Carries one driver's details as a mutable bean. A poster fills it through the setters and
 * subscribers read it back through the getters, each pair touching only its own field. Nothing
 * validates the values, so a field never set stays null, or 0 for the rating.
 */
package id.ixtanex.siti.event;

/**
 * The assigned driver's data, posted by OrderStepChecking on each accepted, on-trip and finished
 * poll.
 */
public class EventDataOrder {

    /**
     * The fields are package-private, so code in this package can also read and write them
     * directly, bypassing the setters.
     */
    String driverName;
    String driverPhone;
    String driverPhoto;
    /**
     * The only non-string field; it reads 0 until set.
     */
    float driverRating;
    String driverTaxiCompanyName;
    String driverCarRegNumber;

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

    public String getDriverTaxiCompanyName() {
        return driverTaxiCompanyName;
    }

    public void setDriverTaxiCompanyName(String driverTaxiCompanyName) {
        this.driverTaxiCompanyName = driverTaxiCompanyName;
    }

    public String getDriverCarRegNumber() {
        return driverCarRegNumber;
    }

    public void setDriverCarRegNumber(String driverCarRegNumber) {
        this.driverCarRegNumber = driverCarRegNumber;
    }
}
