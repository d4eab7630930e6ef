/*
 * Registers one circular geofence from a LocationAutomation with Google Play location services and
 * delivers transitions to GeofenceBroadcastReceiver through a cached PendingIntent. The first
 * getInstance call creates the GeofencingClient from the context held by AppContextHolder, so that
 * context must be set first. Each addGeofence call reuses the request id "0" and removes the
 * previous fence before adding the new one, so only one fence from this class is active at a time.
 * The outcome is shown as a toast.
 */
package app.state;

import android.app.PendingIntent;
import android.content.Intent;
import android.widget.Toast;

import com.evnelio.homeautomation.models.LocationAutomation;
import com.evnelio.homeautomation.receivers.GeofenceBroadcastReceiver;

import java.util.ArrayList;
import java.util.List;

import core.AppContextHolder;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

public class GeofenceManager {

    private static GeofenceManager instance;

    private com.google.android.gms.location.GeofencingClient geofencingClient;
    private PendingIntent pendingIntent;

    /**
     * Built once and reused so every registration targets the same broadcast; FLAG_MUTABLE lets
     * location services add the geofence event data to the intent.
     */
    private PendingIntent getPendingIntent() {
        if (pendingIntent != null) {
            return pendingIntent;
        } else {
            Intent intent = new Intent(AppContextHolder.getInstance().getContext(), GeofenceBroadcastReceiver.class);
            pendingIntent = PendingIntent.getBroadcast(AppContextHolder.getInstance().getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            return pendingIntent;
        }
    }

    public static synchronized GeofenceManager getInstance() {
        if (instance == null) {
            instance = new GeofenceManager();
            instance.initClient();
        }
        return instance;
    }

    private void initClient() {
        this.geofencingClient = LocationServices.getGeofencingClient(AppContextHolder.getInstance().getContext());
    }

    public void addGeofence(LocationAutomation locationAutomation, int transitionTypes) {
        List<String> idsToClear = new ArrayList<>();
        idsToClear.add("0");
        // Removal is requested without waiting for it to finish, before the add below.
        this.geofencingClient.removeGeofences(idsToClear);
        // Any value other than 1 becomes 2; e.g. 1 stays 1, while 3 or 4 both become 2.
        int type = transitionTypes != 1 ? 2 : 1;
        List<com.google.android.gms.location.Geofence> list = new ArrayList<>();
        list.add(new com.google.android.gms.location.Geofence.Builder()
                .setRequestId("0")
                .setCircularRegion(locationAutomation.getLatLng().latitude, locationAutomation.getLatLng().longitude, locationAutomation.getRadius())
                .setExpirationDuration(-1L)
                .setTransitionTypes(type)
                .build());

        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.setInitialTrigger(3);
        builder.addGeofences(list);

        GeofencingRequest geofencingRequest = builder.build();

        this.geofencingClient.addGeofences(geofencingRequest, getPendingIntent())
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void taskResult) {
                        Toast.makeText(AppContextHolder.getInstance().getContext(), "Geofence added", Toast.LENGTH_SHORT).show();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Toast.makeText(AppContextHolder.getInstance().getContext(), "Geofence adding failed", Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
