/*
 * Holds a nearby-place reply: a count and a list that Gson parses from separate keys, so nothing
 * ties placeCount to the list size. places is null when its key is absent.
 */
package id.ixtanex.siti.model.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import id.ixtanex.siti.model.data.DataNearbyPlace;

import java.util.List;

public class ResponseGetNearbyPlace {

    @SerializedName("place_count")
    @Expose
    public Integer placeCount;
    @SerializedName("places")
    @Expose
    public List<DataNearbyPlace> places = null;

    public Integer getPlaceCount() {
        return placeCount;
    }

    public List<DataNearbyPlace> getPlaces() {
        return places;
    }

}
