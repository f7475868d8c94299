// Stand-in for the map arithmetic of the SITI API server and Google's web APIs, which can't be had here;
// great-circle distances, points along a line, Google's encoded-polyline format and distance/duration texts.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class Geo {
    private static final double EARTH_KM = 6371.0088;

    private Geo() {
    }

    /** Haversine distance in km. */
    static double km(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * EARTH_KM * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** The point km away from (lat, lng) on the given bearing (degrees from north); fine for a few km. */
    static double[] offset(double lat, double lng, double km, double bearingDeg) {
        double b = Math.toRadians(bearingDeg);
        double dLat = km * Math.cos(b) / 111.32;
        double dLng = km * Math.sin(b) / (111.32 * Math.cos(Math.toRadians(lat)));
        return new double[]{lat + dLat, lng + dLng};
    }

    /** n+1 points evenly spaced from a to b, both ends included. */
    static List<double[]> line(double[] a, double[] b, int n) {
        List<double[]> pts = new ArrayList<>();
        for (int i = 0; i <= n; i++) {
            double t = (double) i / n;
            pts.add(new double[]{a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t});
        }
        return pts;
    }

    /** Google's polyline encoding: deltas of 1e-5 degrees, zig-zag signed, in 5-bit chunks offset by 63. */
    static String encodePolyline(List<double[]> pts) {
        StringBuilder sb = new StringBuilder();
        long prevLat = 0, prevLng = 0;
        for (double[] p : pts) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            encodeValue(lat - prevLat, sb);
            encodeValue(lng - prevLng, sb);
            prevLat = lat;
            prevLng = lng;
        }
        return sb.toString();
    }

    private static void encodeValue(long v, StringBuilder sb) {
        long s = v < 0 ? ~(v << 1) : (v << 1);
        while (s >= 0x20) {
            sb.append((char) ((0x20 | (s & 0x1f)) + 63));
            s >>= 5;
        }
        sb.append((char) (s + 63));
    }

    /** "850 m" below one km, else "3.2 km". */
    static String distanceText(long meters) {
        return meters < 1000 ? meters + " m" : String.format(Locale.US, "%.1f km", meters / 1000.0);
    }

    /** "1 min", "9 mins", "1 hour 5 mins", "2 hours". */
    static String durationText(long seconds) {
        long mins = Math.max(1, Math.round(seconds / 60.0));
        if (mins < 60) return mins + (mins == 1 ? " min" : " mins");
        long h = mins / 60, m = mins % 60;
        String text = h + (h == 1 ? " hour" : " hours");
        return m == 0 ? text : text + " " + m + (m == 1 ? " min" : " mins");
    }
}
