/*
 * Holds the route of one order as Gson reads it: a result code, a message, and, under data, the
 * start and end coordinates and the price. Every field also has a setter, so the object can be
 * built or changed by hand as well.
 */
package id.ixtanex.siti.model.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Represents response from API for getting route order.
 */
public class ResponseRouteOrder {

    @SerializedName("code")
    @Expose
    public Integer code;
    @SerializedName("message")
    @Expose
    public String message;
    /**
     * Null when the reply has no data key, so check it before reading any coordinate.
     */
    @SerializedName("data")
    @Expose
    public DataRouteOrder dataRouteOrder;

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public DataRouteOrder getDataRouteOrder() {
        return dataRouteOrder;
    }

    public void setDataRouteOrder(DataRouteOrder dataRouteOrder) {
        this.dataRouteOrder = dataRouteOrder;
    }

    /**
     * Non-static inner class holding the two points and the price of the data object.
     */
    public class DataRouteOrder {

        /**
         * Coordinates are kept as strings, and Gson stores a JSON number here as its text too. A
         * caller must parse them, for example with Double.parseDouble, and a non-numeric value
         * fails at that point rather than during Gson parsing.
         */
        @SerializedName("order_latitude_from")
        @Expose
        public String orderLatitudeFrom;
        @SerializedName("order_longitude_from")
        @Expose
        public String orderLongitudeFrom;
        @SerializedName("order_latitude_to")
        @Expose
        public String orderLatitudeTo;
        @SerializedName("order_longitude_to")
        @Expose
        public String orderLongitudeTo;
        /**
         * The price is also text, so it keeps whatever form the server sent, with no rounding or
         * conversion here.
         */
        @SerializedName("order_price")
        @Expose
        public String orderPrice;

        public String getOrderLatitudeFrom() {
            return orderLatitudeFrom;
        }

        public void setOrderLatitudeFrom(String orderLatitudeFrom) {
            this.orderLatitudeFrom = orderLatitudeFrom;
        }

        public String getOrderLongitudeFrom() {
            return orderLongitudeFrom;
        }

        public void setOrderLongitudeFrom(String orderLongitudeFrom) {
            this.orderLongitudeFrom = orderLongitudeFrom;
        }

        public String getOrderLatitudeTo() {
            return orderLatitudeTo;
        }

        public void setOrderLatitudeTo(String orderLatitudeTo) {
            this.orderLatitudeTo = orderLatitudeTo;
        }

        public String getOrderLongitudeTo() {
            return orderLongitudeTo;
        }

        public void setOrderLongitudeTo(String orderLongitudeTo) {
            this.orderLongitudeTo = orderLongitudeTo;
        }

        public String getOrderPrice() {
            return orderPrice;
        }

        public void setOrderPrice(String orderPrice) {
            this.orderPrice = orderPrice;
        }

    }


}
