/*
 * Polls the server every three seconds for the step of one order and turns each step into either a
 * system notification or an EventBus event. onStartCommand reads the order id from the order_data
 * preferences and starts a Handler loop, and each run of that loop calls doCheckStatusOrder, whose
 * reply callback picks a branch by the message string. When Constant.isOnOrderVisible is false, a
 * per-step Constant flag lets each step notify only once; when it is true, an event is posted
 * instead. The accepted, on-trip and finished steps also post the driver data first. The loop runs
 * until onDestroy removes its callbacks.
 */
package id.ixtanex.siti.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import id.ixtanex.siti.R;
import id.ixtanex.siti.activity.OnOrderActivity;
import id.ixtanex.siti.event.EventDataOrder;
import id.ixtanex.siti.event.EventOrderAccepted;
import id.ixtanex.siti.event.EventOrderExpired;
import id.ixtanex.siti.event.EventOrderFinding;
import id.ixtanex.siti.event.EventOrderFinished;
import id.ixtanex.siti.event.EventOrderOnTrip;
import id.ixtanex.siti.helper.Constant;
import id.ixtanex.siti.helper.HttpClient;
import id.ixtanex.siti.model.data.DataStepOrder;
import id.ixtanex.siti.model.response.ResponseCheckStep;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public class OrderStepChecking extends Service {

    private static final String TAG = "OrderStepChecking";
    /**
     * Null until the first onStartCommand; every scheduled poll is posted on it.
     */
    private Handler handler;
    EventBus eventBus = EventBus.getDefault();
    /**
     * The order every request asks about. It is reloaded from preferences on each start, so a new
     * start picks up a newly saved id.
     */
    private int orderId;

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences orderData = getSharedPreferences("order_data", MODE_PRIVATE);
        // With no saved id this is 0, and the polls then ask for v1/order/check/0.
        orderId = orderData.getInt("order_id", 0);
        // Each start command builds a new Handler and a new loop, after ending the loop of the one
        // before, so one loop runs and onDestroy clears its callbacks.
        runHandlerCheckOrderStep();
        // The base result asks the system to restart the service after it is killed. The intent is
        // not read, so a restart with a null intent still reloads order_id.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Removes all pending polls. A request already sent can still reach its callback and
        // notify or post after this point.
        stopHandlerCheckOrderStep();
        super.onDestroy();
    }

    private void runHandlerCheckOrderStep() {
        // In milliseconds: the first check runs 3000 ms after start, then each next one 3000 ms
        // after the previous run returns, so at about 3 s, 6 s, 9 s and so on.
        int intervalTime = 3000;
        if (handler != null) {
            stopHandlerCheckOrderStep();
        }
        // Created without a Looper argument, so it binds to the calling thread's looper, which is
        // the main thread for onStartCommand, and every run executes there.
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                doCheckStatusOrder();
                // Re-posts this same Runnable whatever the check did, so the loop only ends
                // through removeCallbacksAndMessages.
                handler.postDelayed(this, intervalTime);
            }
        }, intervalTime);
    }

    private void stopHandlerCheckOrderStep() {
        // A null token removes every callback and message on this handler, including the
        // self-posting Runnable.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Asks the server for the current step of orderId and branches on the reply's message string.
     * Any non-200 code or unreadable reply, or a message other than the five below, is ignored.
     */
    private void doCheckStatusOrder() {
        try {
            HttpClient.get(this, "v1/order/check/" + orderId, new Callback() {
                // Left empty, so a failed request is dropped and the next poll, 3 s later, serves
                // as the retry.
                @Override
                public void onFailure(Call call, IOException e) {

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // string() reads the whole body into memory and closes it, so the body cannot
                    // be read a second time.
                    String responses = response.body().string();
                    ResponseCheckStep responseCheckStep;
                    try {
                        responseCheckStep = new Gson()
                                .fromJson(responses, ResponseCheckStep.class);
                    } catch (JsonSyntaxException e) {
                        // A reply that is not JSON, such as an error page, is dropped like a
                        // failure.
                        return;
                    }
                    // getCode() returns an Integer, and comparing it with the int 200 unboxes it,
                    // which is why null is tested first.
                    if (responseCheckStep != null && responseCheckStep.getCode() != null
                            && responseCheckStep.getCode() == 200) {
                        // Each branch follows one pattern. For example, with the screen hidden,
                        // two finding replies in a row give only one notification, because the
                        // first sets isNotifOrderFindingShow and this class never clears it.
                        if (responseCheckStep.getMessage().equals("finding")) {
                            if (!Constant.isOnOrderVisible) {
                                if (!Constant.isNotifOrderFindingShow) {
                                    makeNotification(
                                            getString(R.string.title_notif_order),
                                            getString(R.string.content_notif_finding)
                                    );
                                    Constant.isNotifOrderFindingShow = true;
                                }
                            } else {
                                eventBus.post(new EventOrderFinding());
                            }
                        } else if (responseCheckStep.getMessage().equals("expired")) {
                            if (!Constant.isOnOrderVisible) {
                                if (!Constant.isNotifOrderExpiredShow) {
                                    makeNotification(
                                            getString(R.string.title_notif_order),
                                            getString(R.string.content_notif_expired)
                                    );
                                    Constant.isNotifOrderExpiredShow = true;
                                }
                            } else {
                                eventBus.post(new EventOrderExpired());
                            }
                        } else if (responseCheckStep.getMessage().equals("accepted")) {
                            // Driver data is posted before the step is handled and whether or not
                            // the screen is visible; the finding and expired branches post none.
                            getAndPostOrderData(responseCheckStep);

                            if (!Constant.isOnOrderVisible) {
                                if (!Constant.isNotifOrderAcceptedShow) {
                                    makeNotification(
                                            getString(R.string.title_notif_order),
                                            getString(R.string.content_notif_accepted)
                                    );
                                    Constant.isNotifOrderAcceptedShow = true;
                                }
                            } else {
                                eventBus.post(new EventOrderAccepted());
                            }
                        } else if (responseCheckStep.getMessage().equals("on_trip")) {
                            getAndPostOrderData(responseCheckStep);

                            if (!Constant.isOnOrderVisible) {
                                if (!Constant.isNotifOrderOnTripShow) {
                                    makeNotification(
                                            getString(R.string.title_notif_order),
                                            getString(R.string.content_notif_ontrip)
                                    );
                                    Constant.isNotifOrderOnTripShow = true;
                                }
                            } else {
                                eventBus.post(new EventOrderOnTrip());
                            }
                        } else if (responseCheckStep.getMessage().equals("finished")) {
                            getAndPostOrderData(responseCheckStep);
                            if (!Constant.isOnOrderVisible) {
                                if (!Constant.isNotifOrderFinishedShow) {
                                    makeNotification(
                                            getString(R.string.title_notif_order),
                                            getString(R.string.content_notif_finished)
                                    );
                                    Constant.isNotifOrderFinishedShow = true;
                                }
                            } else {
                                eventBus.post(new EventOrderFinished());
                            }
                        }
                    }
                }
            });
        } catch (IOException e) {
            // Thrown by HttpClient.get before any callback runs; it is printed, and the loop still
            // re-posts.
            e.printStackTrace();
        }
    }

    private void getAndPostOrderData(ResponseCheckStep responseCheckStep) {
        // The data part is parsed a second time, into DataStepOrder. driverId is read but not
        // copied into the event.
        DataStepOrder dataStepOrder = new Gson().fromJson(responseCheckStep.getData(), DataStepOrder.class);
        EventDataOrder eventDataOrder = new EventDataOrder();
        eventDataOrder.setDriverName(dataStepOrder.getDriverName());
        eventDataOrder.setDriverPhone(dataStepOrder.getDriverPhone());
        eventDataOrder.setDriverPhoto(dataStepOrder.getDriverPhoto());
        eventDataOrder.setDriverRating(dataStepOrder.getDriverRating());
        eventDataOrder.setDriverTaxiCompanyName(dataStepOrder.getDriverTaxiCompanyName());
        eventDataOrder.setDriverCarRegNumber(dataStepOrder.getDriverCarRegNumber());
        eventBus.post(eventDataOrder);
    }

    private void makeNotification(String notificationTitle, String notificationContent) {
        Intent intent = new Intent(this, OnOrderActivity.class);
        // CLEAR_TOP brings an OnOrderActivity already in the task to the top and closes the
        // activities above it, instead of stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With request code 0 and FLAG_ONE_SHOT, this PendingIntent can be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                intent, PendingIntent.FLAG_ONE_SHOT);
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The sound is the default notification tone. Auto-cancel is off, so a tap does not remove
        // the notification.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_siti_logo)
                        .setContentTitle(notificationTitle)
                        .setContentText(notificationContent)
                        .setAutoCancel(false)
                        .setSound(uri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Every step uses the fixed id 99, so a newer notification replaces the older one: a
        // finding notification followed by an accepted one leaves only the accepted one shown.
        notificationManager.notify(99, notificationBuilder.build());
    }
}
