/*
 * Adds the price data object, which Gson fills from the data key, to the shared code and message.
 * Both values stay strings as sent, so callers convert them before any arithmetic.
 */
package id.ixtanex.siti.model.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Price reply: the order price, and the distance limit that a too_far reply names.
 */
public class ResponseGetPrice extends ResponseShort {

    /**
     * Null when the reply has no data key.
     */
    @SerializedName("data")
    @Expose
    private DataPrice data;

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
