package id.ixtanex.siti.model.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import id.ixtanex.siti.model.data.DataOrderId;

/**
 * New order reply: the id of the order made.
 */
public class ResponseOrder extends ResponseShort {

    @SerializedName("data")
    @Expose
    private DataOrderId dataOrderId;

    public DataOrderId getDataOrderId() {
        return dataOrderId;
    }
}
