/*
 * Holds the two text parts of one formatted entry, which Gson reads from the main_text and
 * secondary_text keys; each stays null when its key is missing.
 */
package id.ixtanex.siti.model.autocompleteplace;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class StructuredFormatting {

    @SerializedName("main_text")
    @Expose
    public String mainText;
    @SerializedName("secondary_text")
    @Expose
    public String secondaryText;

    public String getMainText() {
        return mainText;
    }

    public String getSecondaryText() {
        return secondaryText;
    }
}
