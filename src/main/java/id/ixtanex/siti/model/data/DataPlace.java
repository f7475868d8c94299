/*
 * Keeps one place as four strings (id, description, name and address), which the constructor takes
 * in that order. Nothing validates them, so null or empty values pass through to the getters
 * unchanged.
 */
package id.ixtanex.siti.model.data;

public class DataPlace {

    public String placeId;
    public String placeDesc;
    public String placeName;
    public String placeAddress;

    public DataPlace(String placeId, String placeDesc, String placeName, String placeAddress) {
        this.placeId = placeId;
        this.placeDesc = placeDesc;
        this.placeName = placeName;
        this.placeAddress = placeAddress;
    }

    public String getPlaceId() {
        return placeId;
    }

    public String getPlaceDesc() {
        return placeDesc;
    }

    public String getPlaceName() {
        return placeName;
    }

    public String getPlaceAddress() {
        return placeAddress;
    }

}
