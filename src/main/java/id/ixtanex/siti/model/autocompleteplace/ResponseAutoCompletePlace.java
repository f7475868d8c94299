/*
 * Holds an autocomplete reply as Gson parses it: the predictions list and the status string from
 * their JSON keys. predictions stays null when its key is absent.
 */
package id.ixtanex.siti.model.autocompleteplace;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ResponseAutoCompletePlace {

    @SerializedName("predictions")
    @Expose
    public List<Prediction> predictions = null;
    @SerializedName("status")
    @Expose
    public String status;

    public List<Prediction> getPredictions() {
        return predictions;
    }

    public String getStatus() {
        return status;
    }
}
