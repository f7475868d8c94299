package id.ixtanex.siti.model.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Price reply: the order price, and the distance limit that a too_far reply names.
 */
public class ResponseGetPrice {

    @SerializedName("code")
    @Expose
    private Integer code;
    @SerializedName("message")
    @Expose
    private String message;
    @SerializedName("data")
    @Expose
    private DataPrice data;

    public Integer getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public DataPrice getData() {
        return data;
    }

    public class DataPrice {

        @SerializedName("order_price")
        @Expose
        private String orderPrice;
        @SerializedName("order_distance_limit")
        @Expose
        private String orderDistanceLimit;

        public String getOrderPrice() {
            return orderPrice;
        }

        public String getOrderDistanceLimit() {
            return orderDistanceLimit;
        }
    }
}
