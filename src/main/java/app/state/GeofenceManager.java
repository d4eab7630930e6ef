package app.state;

import android.app.PendingIntent;
import android.content.Intent;
import android.widget.Toast;

import com.evnelio.homeautomation.models.LocationAutomation;
import com.evnelio.homeautomation.receivers.GeofenceBroadcastReceiver;

import java.util.ArrayList;
import java.util.List;

import core.AppContextHolder;

import k5.g_2;

import z4.e_2;
import z4.h_2;

public class GeofenceManager {

    private static GeofenceManager instance;

    private z4.c_2 geofencingClient;
    private PendingIntent pendingIntent;

    /**
     * Built once and reused on later calls. Request code 0 with FLAG_UPDATE_CURRENT makes Android
     * return the same broadcast PendingIntent for this receiver, updating its extras.
     */
    private PendingIntent getPendingIntent() {
        if (pendingIntent != null) {
            return pendingIntent;
        } else {
            Intent intent = new Intent(AppContextHolder.getInstance().getContext(), GeofenceBroadcastReceiver.class);
            pendingIntent = PendingIntent.getBroadcast(AppContextHolder.getInstance().getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            return pendingIntent;
        }
    }

    /**
     * initClient runs once, inside the synchronized method, so no caller gets the instance before
     * its client is set.
     */
    public static synchronized GeofenceManager getInstance() {
        if (instance == null) {
            instance = new GeofenceManager();
            instance.initClient();
        }
        return instance;
    }

    private void initClient() {
        this.geofencingClient = h_2.c(AppContextHolder.getInstance().getContext());
    }

    public void addGeofence(LocationAutomation locationAutomation, int transitionTypes) {
        // The id "0" is also the one given to the new entry below, so every call works on one
        // fixed id.
        List<String> idsToClear = new ArrayList<>();
        idsToClear.add("0");
        this.geofencingClient.y(idsToClear);
        // A transitionTypes of 1 stays 1; any other value, such as 0 or 4, becomes 2.
        int type = transitionTypes != 1 ? 2 : 1;
        List<z4.a_2> list = new ArrayList<>();
        list.add(new z4.a_2.a_3()
                .d("0")
                .b(locationAutomation.getLatLng().o, locationAutomation.getLatLng().p, locationAutomation.getRadius())
                .c(-1L)
                .e(type)
                .a());

        e_2.a_2 builder = new e_2.a_2();
        builder.d(3);
        builder.b(list);

        e_2 geofencingRequest = builder.c();

        this.geofencingClient.x(geofencingRequest, getPendingIntent())
                .k(new k5.h_2<Void>() {
                    @Override
                    public void b(Void taskResult) {
                        Toast.makeText(AppContextHolder.getInstance().getContext(), "Geofence added", Toast.LENGTH_SHORT).show();
                    }
                })
                .h(new g_2() {
                    @Override
                    public void a(Exception e) {
                        Toast.makeText(AppContextHolder.getInstance().getContext(), "Geofence adding failed", Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
