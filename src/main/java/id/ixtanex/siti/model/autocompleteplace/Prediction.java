package id.ixtanex.siti.model.autocompleteplace;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one place-autocomplete prediction: its place id, full description and the text
 * split into main and secondary parts.
 */
public class Prediction {

    @SerializedName("place_id")
    @Expose
    public String placeId;
    @SerializedName("description")
    @Expose
    public String description;
    @SerializedName("structured_formatting")
    @Expose
    public StructuredFormatting structuredFormatting;

    public String getPlaceId() {
        return placeId;
    }

    public String getDescription() {
        return description;
    }

    public StructuredFormatting getStructuredFormatting() {
        return structuredFormatting;
    }
}
