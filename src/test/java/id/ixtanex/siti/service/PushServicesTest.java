/*
 * Starts the app's push services the way the push host would: hostStarts resolves a service for
 * the action inside the app's package through the manifest, loads that class and runs create and
 * one start command. The token test reads the token back from the app's preferences and, by
 * polling, from the server's fcm endpoint for the stored phone. The message test reads the log
 * line the messaging service writes.
 */
package id.ixtanex.siti.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.firebase.iid.FirebaseInstanceId;

import id.ixtanex.siti.R;
import id.ixtanex.siti.TestSupport;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** J17 push token and J18 push message: the services the push host finds in the manifest. */
@RunWith(RobolectricTestRunner.class)
public class PushServicesTest {

    /** Starts the app's service for a push host action, as the host does: found by its intent filter. */
    @SuppressWarnings("unchecked")
    private static void hostStarts(Application app, Intent intent) throws Exception {
        // setPackage limits resolution to this app's own services; if no intent filter matches,
        // found is null and the test fails on the next line.
        ResolveInfo found = app.getPackageManager().resolveService(intent.setPackage(app.getPackageName()), 0);
        // The class named in the manifest is loaded by reflection, which is why the cast is
        // unchecked.
        Class<? extends Service> service = (Class<? extends Service>) Class.forName(found.serviceInfo.name);
        Robolectric.buildService(service, intent).create().startCommand(0, 1);
    }

    private static String storedToken(Application app, String phone) throws Exception {
        // Sends a GET to the API base URL plus v1/passenger/fcm/ and the phone.
        try (InputStream in = new URL(app.getString(R.string.siti_api_base_url) + "v1/passenger/fcm/" + phone).openStream();
             Scanner scanner = new Scanner(in, "UTF-8")) {
            // The \A delimiter makes the whole response body a single token.
            return scanner.useDelimiter("\\A").next();
        } catch (java.io.FileNotFoundException e) {
            return "";
        }
    }

    @Test
    public void tokenRefreshSavesTheTokenAndSendsItWithTheStoredPhoneOnly() throws Exception {
        Application app = TestSupport.signedInApp();
        hostStarts(app, new Intent("com.google.firebase.INSTANCE_ID_EVENT"));
        // This is the token the service is expected to have saved and sent.
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, app.getSharedPreferences("user_data", Context.MODE_PRIVATE).getString("user_fcm_id", null));
        // Polls the server until the passenger_fcm field holds this token for the stored phone.
        TestSupport.waitFor(() -> storedToken(app, TestSupport.USER_PHONE).contains("\"passenger_fcm\":\"" + token + "\""));

        // Clearing user_data removes the phone and the saved token before the second refresh.
        app.getSharedPreferences("user_data", Context.MODE_PRIVATE).edit().clear().commit();
        hostStarts(app, new Intent("com.google.firebase.INSTANCE_ID_EVENT"));
        // Even with no stored phone, the refreshed token is saved locally again.
        assertEquals(token, app.getSharedPreferences("user_data", Context.MODE_PRIVATE).getString("user_fcm_id", null));
    }

    @Test
    public void pushMessageLogsItsSenderAndData() throws Exception {
        Application app = TestSupport.signedInApp();
        hostStarts(app, new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("from", "siti-server").putExtra("order_id", "1001"));
        // Reads the first log entry under the SitiFcmService tag, which must contain the sender
        // and the message data.
        String logged = ShadowLog.getLogsForTag("SitiFcmService").get(0).msg;
        assertTrue(logged, logged.contains("From: siti-server") && logged.contains("order_id=1001"));
    }
}
