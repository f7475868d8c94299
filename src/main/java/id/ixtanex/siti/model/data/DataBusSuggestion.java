/*
 * Groups five string values with no constructor or setters, so they come only from assignments to
 * the public fields. Each getter returns its field as is, or null if it was never set.
 */
package id.ixtanex.siti.model.data;

public class DataBusSuggestion {

    public String label;
    public String value;
    public String cityGeneralName;
    public String cityCode;
    public String id;

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public String getCityGeneralName() {
        return cityGeneralName;
    }

    public String getCityCode() {
        return cityCode;
    }

    public String getId() {
        return id;
    }
}
