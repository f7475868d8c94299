/*
 * Adds one data object to the shared code and message. Its single string is read from the
 * user_image key and is null when the reply omits it.
 */
package id.ixtanex.siti.model.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Profile image upload reply: the URL of the stored image.
 */
public class ResponseUploadImage extends ResponseShort {

    @SerializedName("data")
    @Expose
    private DataImage data;

    public DataImage getData() {
        return data;
    }

    public class DataImage {

        @SerializedName("user_image")
        @Expose
        private String userImage;

        public String getUserImage() {
            return userImage;
        }
    }
}
