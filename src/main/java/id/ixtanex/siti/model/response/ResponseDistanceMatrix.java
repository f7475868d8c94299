/*
 * Mirrors only the parts of a distance matrix reply that the app reads. Gson fills each nested
 * list and object from the keys named in SerializedName, and any key missing from the reply leaves
 * its field null.
 */
package id.ixtanex.siti.model.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Google distance matrix reply: rows of elements, each with distance and duration texts.
 */
public class ResponseDistanceMatrix {

    /**
     * One row per origin. With a single origin and destination, the lone result is at
     * getRows().get(0).getElements().get(0).
     */
    @SerializedName("rows")
    @Expose
    private List<Row> rows;

    public List<Row> getRows() {
        return rows;
    }

    public class Row {

        @SerializedName("elements")
        @Expose
        private List<Element> elements;

        public List<Element> getElements() {
            return elements;
        }
    }

    public class Element {

        @SerializedName("distance")
        @Expose
        private Distance distance;
        @SerializedName("duration")
        @Expose
        private Duration duration;

        public Distance getDistance() {
            return distance;
        }

        public Duration getDuration() {
            return duration;
        }
    }

    public class Distance {

        /**
         * Holds the display text as the reply gives it, a distance with its unit, not a number to
         * compute with.
         */
        @SerializedName("text")
        @Expose
        private String distanceText;

        public String getDistanceText() {
            return distanceText;
        }
    }

    public class Duration {

        @SerializedName("text")
        @Expose
        private String durationText;

        public String getDurationText() {
            return durationText;
        }
    }
}
