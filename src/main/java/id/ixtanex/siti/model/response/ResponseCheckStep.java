package id.ixtanex.siti.model.response;

import com.google.gson.JsonElement;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Order-step reply: the step is the message, and data holds the driver (read as DataStepOrder)
 * once one is assigned.
 */
public class ResponseCheckStep extends ResponseShort {

    @SerializedName("data")
    @Expose
    private JsonElement data;

    public JsonElement getData() {
        return data;
    }
}
