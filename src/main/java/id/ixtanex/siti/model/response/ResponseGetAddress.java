/*
 * Holds a reply with a result code, a message and an address nested under data, each read by Gson
 * from its key.
 */
package id.ixtanex.siti.model.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Represents response from API server containing an address
 */
public class ResponseGetAddress {

    @SerializedName("data")
    @Expose
    private DataAddress dataAddress;
    @SerializedName("code")
    @Expose
    private Integer code;
    @SerializedName("message")
    @Expose
    private String message;
    
    public Integer getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public DataAddress getDataAddress() {
        return dataAddress;
    }

    /**
     * Non-static inner class for the data object. getDataAddress returns null when the reply has
     * no data, so check it before calling getAddress.
     */
    public class DataAddress {

        @SerializedName("address")
        @Expose
        private String address;

        public String getAddress() {
            return address;
        }

    }

}
