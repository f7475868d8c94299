/*
 * Adds one data object to the shared code and message. Gson fills its phone, name and email
 * strings from the snake_case keys named below.
 */
package id.ixtanex.siti.model.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Profile update reply: the profile as the server stored it.
 */
public class ResponseUpdateProfile extends ResponseShort {

    @SerializedName("data")
    @Expose
    private DataProfile data;

    public DataProfile getData() {
        return data;
    }

    /**
     * A key absent from the reply leaves the matching getter returning null.
     */
    public class DataProfile {

        @SerializedName("user_phone")
        @Expose
        private String userPhone;
        @SerializedName("user_name")
        @Expose
        private String userName;
        @SerializedName("user_email")
        @Expose
        private String userEmail;

        public String getUserPhone() {
            return userPhone;
        }

        public String getUserName() {
            return userName;
        }

        public String getUserEmail() {
            return userEmail;
        }
    }
}
