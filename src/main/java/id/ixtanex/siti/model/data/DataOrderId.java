package id.ixtanex.siti.model.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Represents response data from API server
 * containing order_id only.
 * SITI App
 */
public class DataOrderId {

    /**
     * Boxed, so a reply without order_id leaves this null instead of 0.
     */
    @SerializedName("order_id")
    @Expose
    public Integer orderId;

    public Integer getOrderId() {
        return orderId;
    }

    public void setOrderId(Integer orderId) {
        this.orderId = orderId;
    }

}
