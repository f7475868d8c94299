/*
 * Holds one order record: its status, creation time, route, price and note, beside the driver's
 * name, plate, car number and photo and the taxi company. There are no setters or annotations, so
 * any filling goes straight to the public fields under these exact snake_case names.
 */
package id.ixtanex.siti.model.data;

public class DataHistory {

    public String status;
    public String order_created_at;
    /**
     * This is a boxed Integer, so an unset id reads as null, not 0.
     */
    public Integer order_id;
    public String order_location_from;
    public String order_location_to;
    public String order_price;
    public String driver_name;
    public String driver_plate_number;
    public String driver_car_number;
    public String driver_photo;
    public String taxi_company_name;
    public String order_note;

    public String getStatus() {
        return status;
    }

    public String getOrder_created_at() {
        return order_created_at;
    }

    public Integer getOrder_id() {
        return order_id;
    }

    public String getOrder_location_from() {
        return order_location_from;
    }

    public String getOrder_location_to() {
        return order_location_to;
    }

    public String getOrder_price() {
        return order_price;
    }

    public String getDriver_name() {
        return driver_name;
    }

    public String getDriver_plate_number() {
        return driver_plate_number;
    }

    public String getDriver_car_number() {
        return driver_car_number;
    }

    public String getDriver_photo() {
        return driver_photo;
    }

    public String getTaxi_company_name() {
        return taxi_company_name;
    }

    public String getOrder_note() {
        return order_note;
    }
}
