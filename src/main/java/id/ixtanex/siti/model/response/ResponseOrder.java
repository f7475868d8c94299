package id.ixtanex.siti.model.response;

import id.ixtanex.siti.model.data.DataOrderId;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * New order reply: the id of the order made.
 */
public class ResponseOrder {

    @SerializedName("code")
    @Expose
    private Integer code;
    @SerializedName("message")
    @Expose
    private String message;
    @SerializedName("data")
    @Expose
    private DataOrderId dataOrderId;

    public Integer getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public DataOrderId getDataOrderId() {
        return dataOrderId;
    }
}
