/*
 * Lets the user pick a map location, a radius and a name for a location automation, and returns it
 * to the calling activity as the "added_location" extra. The views are built and the map requested
 * only once fine location permission is granted. onMapReady then either frames an existing
 * automation or centres on the last known position. Each time the camera stops, the radius label
 * is recomputed from the on-screen circle placeholder and a reverse geocode of the map centre is
 * scheduled 3 seconds later, with saving disabled until the address arrives. The address can also
 * be chosen through the Places autocomplete screen, whose result moves the camera.
 */
package com.evnelio.homeautomation.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.evnelio.common.utils.UiUtils;
import com.evnelio.homeautomation.R;
import com.evnelio.homeautomation.models.LocationAutomation;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.dashboard.charts3.TranslationManager;

import app.webview.StringIds;

import core.AppContextHolder;

import com.google.maps.android.SphericalUtil;

/**
 * Activity for adding/editing location automation.
 */
public class AddLocationAutomationActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Automation being edited, read from saved state or the launching intent; null means a new one
     * is being added, which hides the delete button and lets onMapReady centre on the device
     * instead of prefilling.
     */
    private LocationAutomation automation;

    /**
     * Set in onCreate and by the permission callbacks; views and the map are only set up when it
     * is true.
     */
    private boolean hasLocationPermission;

    //UI Elements
    private TextView titleView;
    private Button saveButton;
    private ImageButton backButton;
    private EditText locationInput;
    private TextView addressView;
    private View centerView;
    private ImageView centerMarker;
    private ProgressBar loadingBar;
    private FrameLayout mapContainer;
    private TextView distanceView;
    private Button deleteButton;

    //dependencies
    private SupportMapFragment mapFragment;
    /**
     * Assigned in onMapReady; showExistingAutomation and onActivityResult use it, so they rely on
     * the map already being ready.
     */
    private GoogleMap googleMap;
    private Handler handler;
    /**
     * Last delayed geocode posted to handler, kept so the next camera stop can cancel it before
     * posting a new one.
     */
    private Runnable pendingCameraTask;

    /**
     * True from the moment a geocode is scheduled until its result is shown; while true the
     * address label ignores taps and the save button is dimmed and unclickable.
     */
    private boolean isLoadingAddress = false;

    /**
     * Coordinates saved with the automation: set from the existing automation, from the map centre
     * when a geocode runs, or from an autocomplete pick.
     */
    private LatLng selectedLatLng;
    /**
     * Radius in meters shown in the distance label, recomputed on every label update and saved
     * with the automation.
     */
    private float distanceMeters;

    /**
     * get the correct view for the client
     */
    private void setupToolbar() {
        // Package name decides the toolbar layout: the homeowner package gets the orange toolbar
        // and status bar colour, any other package the admin toolbar.
        boolean isHomeOwner = AppContextHolder.getInstance().getContext().getPackageName().equals("com.evnelio.homeowner");
        ViewStub toolbarStub = findViewById(R.id.toolbar_stub);

        if (isHomeOwner) {
            toolbarStub.setLayoutResource(R.layout.toolbar_small_orange);
            Window window = this.getWindow();
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.ho_statusbar));
        } else {
            toolbarStub.setLayoutResource(R.layout.toolbar_small_admin);
        }
        // Must be inflated before the lookups below, since the title, save and back views live in
        // the inflated layout.
        toolbarStub.inflate();

        Toolbar toolbar = findViewById(R.id.toolbar);

        titleView = findViewById(R.id.name);
        saveButton = findViewById(R.id.ontext);
        backButton = findViewById(R.id.back_button);

        titleView.setText(TranslationManager.getInstance().translate("API_Add_Location_Automation_Title__MAX_30"));

        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds the result from the current selection, the typed name, the radius and the
                // address label text, and returns it with RESULT_OK.
                LocationAutomation added = new LocationAutomation(selectedLatLng, locationInput.getText().toString(), distanceMeters, addressView.getText().toString());
                Intent intent = new Intent();
                intent.putExtra("added_location", added);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * init the UI
     */
    private void setupViews() {
        locationInput = findViewById(R.id.location_name_et);
        addressView = findViewById(R.id.address_tv);
        ConstraintLayout constraintLayout = findViewById(R.id.map_container_cl);
        loadingBar = findViewById(R.id.progress_bar);
        centerMarker = findViewById(R.id.center_marker_iv);
        mapContainer = findViewById(R.id.map_fl);
        distanceView = findViewById(R.id.distance_place_holder_tv);
        centerView = findViewById(R.id.distance_place_holder_v);
        deleteButton = findViewById(R.id.delete_button);

        locationInput.setHint(TranslationManager.getInstance().translate("API_Add_Location_Automation_Add_Location_Hint__MAX_30"));
        deleteButton.setText(TranslationManager.getInstance().translate("API_Add_Location_Automation_Delete_Button__MAX_40"));

        deleteButton.setVisibility(automation == null?View.GONE:View.VISIBLE);

        // setupToolbar assigns titleView and saveButton, which the text watcher and later camera
        // updates use, so it runs before the map is requested.
        setupToolbar();

        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The map arrives asynchronously in onMapReady, which stores googleMap and installs the
        // camera listener.
        mapFragment.getMapAsync(AddLocationAutomationActivity.this);

        locationInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Mirrors the typed name in the toolbar title, falling back to a fixed title when
                // the field is cleared.
                if (editable.toString().isEmpty()) {
                    titleView.setText("Add Location");
                } else {
                    titleView.setText(editable.toString());
                }
            }
        });

        addressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens autocomplete biased to the last known position; nothing happens while a
                // geocode is pending, and if the last-location task fails no screen opens.
                if (isLoadingAddress) {
                    return;
                }

                FusedLocationProviderClient locationProviderClient = LocationServices.getFusedLocationProviderClient(
                        AddLocationAutomationActivity.this);
                locationProviderClient.getLastLocation().addOnCompleteListener(AddLocationAutomationActivity.this,
                        new OnCompleteListener<Location>() {
                            @Override
                            public void onComplete(@NonNull Task<Location> task) {
                                if (task.isSuccessful()) {
                                    Location location = task.getResult();
                                    launchAutocomplete(location);
                                }
                            }
                        });
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Result code 126 with no data, distinct from RESULT_OK and RESULT_CANCELED, so
                // the caller can tell a delete apart from a save or a cancel.
                setResult(126);
                finish();
            }
        });
    }

    /**
     * show existing automation, pre fills data and sets up map correctly
     */
    private void showExistingAutomation() {
        locationInput.setText(automation.getName());
        addressView.setText(automation.getAddress());
        selectedLatLng = automation.getLatLng();
        // Points radius meters due north, east, south and west of the centre; their bounding box
        // encloses the circle, so fitting the camera to it shows the whole radius, e.g. radius 500
        // gives a box about 1 km on each side.
        LatLng northPoint = SphericalUtil.computeOffset(automation.getLatLng(), automation.getRadius(), 0);
        LatLng eastPoint = SphericalUtil.computeOffset(automation.getLatLng(), automation.getRadius(), 90);
        LatLng southPoint = SphericalUtil.computeOffset(automation.getLatLng(), automation.getRadius(), 180);
        LatLng westPoint = SphericalUtil.computeOffset(automation.getLatLng(), automation.getRadius(), 270);
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(northPoint);
        builder.include(eastPoint);
        builder.include(southPoint);
        builder.include(westPoint);

        // The padding works out to centerView.getLeft() minus mapContainer.getLeft(), the
        // horizontal gap between the map and the circle placeholder, so the fitted box is inset by
        // that gap on each side.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), mapContainer.getLeft() - mapContainer.getLeft() + centerView.getLeft() - mapContainer.getLeft());
        googleMap.moveCamera(cameraUpdate);
        // false: the address comes from the stored automation, so only the radius label is
        // refreshed and no geocode is scheduled.
        updateDistanceLabel(googleMap, false);
    }

    /**
     * lauch the places API for auto completeing address
     * @param location position to start search
     */
    private void launchAutocomplete(Location location) {
        // Only address and coordinates are requested, the two values onActivityResult reads.
        List<Place.Field> fields = Arrays.asList(Place.Field.ADDRESS, Place.Field.LAT_LNG);
        RectangularBounds rectangularBounds = null;
        // With no last known location the bias stays null; otherwise both corners are the device
        // position.
        if (location != null) {
            rectangularBounds = RectangularBounds.newInstance(
                    new LatLng(location.getLatitude(), location.getLongitude()),
                    new LatLng(location.getLatitude(), location.getLongitude()));
        }
        Intent intent = new Autocomplete.IntentBuilder(
                AutocompleteActivityMode.FULLSCREEN, fields)
                .setTypeFilter(TypeFilter.ADDRESS)
                .setLocationBias(rectangularBounds)
                .build(this);
        // The result is handled in onActivityResult under request code 125.
        startActivityForResult(intent, 125);
    }

    /**
     * update the selected location with position of center pin
     * @param gMap google map object
     */
    private void updateAddressFromCenter(GoogleMap gMap) {
        // Centre of the circle placeholder in screen pixels, the same point the radius is measured
        // from, converted to map coordinates.
        Point centerPoint = new Point(centerView.getLeft() + (centerView.getWidth() / 2),
                centerView.getTop() + (centerView.getHeight() / 2));
        selectedLatLng = gMap.getProjection().fromScreenLocation(centerPoint);

        // Geocoder results use the app's translation locale rather than the device locale.
        Locale locale = new Locale(TranslationManager.getInstance().getLocale().toString());

        final Geocoder geocoder = new Geocoder(this, locale);
        final LatLng lookupLatLng = selectedLatLng;
        // getFromLocation blocks on the network, so it runs off the main thread and the views are
        // updated back on it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Address> addresses = Collections.emptyList();
                try {
                    addresses = geocoder.getFromLocation(lookupLatLng.latitude, lookupLatLng.longitude, 1);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // If no address is found, or the lookup fails, the label becomes empty. Only the
                // first match is used.
                final String addressStr = addresses.isEmpty()?"":addresses.get(0).getAddressLine(0);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        addressView.setText(addressStr);
                        loadingBar.setVisibility(View.INVISIBLE);
                        centerMarker.setVisibility(View.VISIBLE);
                        isLoadingAddress = false;
                        saveButton.setAlpha(1.0f);
                        saveButton.setClickable(true);
                    }
                });
            }
        }).start();
    }

    /**
     * Records an existing grant or asks for fine location with request code 124, which
     * onRequestPermissionsResult answers.
     */
    private void requestLocationPermission() {
        int locationPermission = ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION);

        if (locationPermission == PackageManager.PERMISSION_GRANTED) {
            hasLocationPermission = true;
        } else {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 124);
        }
    }

    /**
     * update distance label and schedule an address update for the map center
     * @param gMap google map object
     * @param updateAddress if true update address label
     */
    private void updateDistanceLabel(GoogleMap gMap, boolean updateAddress) {
        // Loading state: dims and blocks save, swaps the centre marker for a spinner and shows a
        // loading text until updateAddressFromCenter restores them.
        if (updateAddress) {
            isLoadingAddress = true;
            saveButton.setAlpha(0.5f);
            saveButton.setClickable(false);
            loadingBar.setVisibility(View.VISIBLE);
            centerMarker.setVisibility(View.INVISIBLE);
            addressView.setText(TranslationManager.getInstance().translate("API_Add_Location_Automation_Loading_Address_Text__MAX_40"));
        }
        // The radius comes from half the placeholder's width: the map points under its centre and
        // under its right edge, at the same height, are measured apart in meters. E.g. a 300 px
        // wide placeholder at 2 m per pixel gives 150 px, about 300 m.
        LatLng latLng1 = gMap.getProjection().fromScreenLocation(new Point(centerView.getRight() - (centerView.getWidth() / 2),
                centerView.getTop() + (centerView.getHeight() / 2)));
        LatLng latLng2 = gMap.getProjection().fromScreenLocation(new Point(centerView.getRight(),
                centerView.getTop() + (centerView.getHeight() / 2)));

        float[] results = new float[1];
        Location.distanceBetween(latLng1.latitude, latLng1.longitude, latLng2.latitude, latLng2.longitude, results);
        distanceMeters = results[0];

        // Up to 1000 m the value is truncated to whole meters, e.g. 742.8 becomes "742"; above
        // that it shows kilometers with at most two decimals, e.g. 1500 m becomes "1.5".
        if (distanceMeters <= 1000) {
            distanceView.setText((int) (distanceMeters) + " " + TranslationManager.getInstance().translate("API_Meter_Short__MAX_5"));
        } else {
            float distance = distanceMeters / 1000;
            DecimalFormat decimalFormat = new DecimalFormat("##.##");
            distanceView.setText(decimalFormat.format(distance) + " " + TranslationManager.getInstance().translate("API_Kilometer_Short__MAX_5"));
        }
        if (updateAddress) {
            // Debounce: each camera stop cancels the still-pending lookup and starts a new 3
            // second wait, so only a position held for 3 seconds is geocoded.
            if (pendingCameraTask != null) {
                handler.removeCallbacks(pendingCameraTask);
            }
            pendingCameraTask = new Runnable() {
                @Override
                public void run() {
                    updateAddressFromCenter(gMap);
                }
            };
            // Runs on the main thread through handler, which onCreate creates.
            handler.postDelayed(pendingCameraTask, 3000);

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The flag is reset first, so a denial or another request code leaves it false. A denial
        // closes the screen, and the views are built only after the permission is granted.
        hasLocationPermission = false;
        if (requestCode == 124) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                hasLocationPermission = true;
                setupViews();
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Homeowner builds lock phones to portrait and let large tablets rotate; other packages
        // keep the default orientation.
        boolean isTablet = UiUtils.isLargeTablet(AppContextHolder.getInstance().getContext());
        boolean isHomeOwner = AppContextHolder.getInstance().getContext().getPackageName().equals("com.evnelio.homeowner");
        if (isHomeOwner) {
            if (isTablet) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            } else {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        this.setContentView(R.layout.add_location_automation_activity);
        // Places must be initialized before the autocomplete intent is built; the key is a string
        // resource.
        Places.initialize(this, getString(StringIds.placesApiKey), Locale.ENGLISH);

        // Saved state takes precedence over the intent so the automation survives recreation.
        if (savedInstanceState != null && savedInstanceState.containsKey("selected_location_automation")) {
            automation = savedInstanceState.getParcelable("selected_location_automation");
        } else if (getIntent().hasExtra("selected_location_automation")) {
            automation = getIntent().getParcelableExtra("selected_location_automation");
        }

        // Handler for the delayed geocodes; it is created before setupViews so the first camera
        // stop can post to it.
        handler = new Handler();
        // With the permission already granted, the views are built at once; otherwise they wait
        // for onRequestPermissionsResult.
        hasLocationPermission = ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (hasLocationPermission) {
            setupViews();
        } else {
            requestLocationPermission();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // mapFragment is only assigned in setupViews, so it stays null while permission is
        // pending.
        if (mapFragment != null) {
            mapFragment.onPause();
        }
    }

    @Override
    public void onBackPressed() {
        // Back always cancels; the toolbar back button also lands here.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mapFragment != null) {
            mapFragment.onResume();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapFragment != null) {
            mapFragment.onLowMemory();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mapFragment != null) {
            mapFragment.onDestroy();
        }

    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written under the key onCreate reads first; null when adding.
        outState.putParcelable("selected_location_automation", automation);
        if (mapFragment != null) {
            mapFragment.onSaveInstanceState(outState);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Autocomplete pick: the address label and selection come from the place, and the camera
        // moves to it at the current zoom.
        if (requestCode == 125) {
            if (resultCode == RESULT_OK) {
                Place autocompletePlace = Autocomplete.getPlaceFromIntent(data);
                selectedLatLng = autocompletePlace.getLatLng();
                addressView.setText(autocompletePlace.getAddress());
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(new LatLng(autocompletePlace.getLatLng().latitude, autocompletePlace.getLatLng().longitude));
                googleMap.moveCamera(cameraUpdate);
                // false: the address just came from the place, so no geocode is scheduled.
                updateDistanceLabel(googleMap, false);
            }
        }
    }

    @Override
    public void onMapReady(final GoogleMap gMap) {
        this.googleMap = gMap;

        // onMapReady is only reached through setupViews, which runs only after fine location
        // permission is granted, so the my-location layer can be turned on here.
        gMap.setMyLocationEnabled(true);
        gMap.getUiSettings().setMyLocationButtonEnabled(true);

        gMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                // Every camera stop refreshes the radius and schedules a geocode of the new
                // centre.
                updateDistanceLabel(gMap, true);
            }
        });

        // An existing automation is framed by its radius; otherwise the camera jumps to the last
        // known location at zoom 16, and stays put if none is available.
        if (automation != null) {
            showExistingAutomation();
        } else {
            FusedLocationProviderClient locationProviderClient = LocationServices.getFusedLocationProviderClient(this);
            locationProviderClient.getLastLocation().addOnCompleteListener(this, new OnCompleteListener<Location>() {
                @Override
                public void onComplete(@NonNull Task<Location> task) {
                    if (task.isSuccessful()) {
                        Location location = task.getResult();
                        if (location != null) {
                            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 16);
                            gMap.moveCamera(cameraUpdate);
                            updateDistanceLabel(gMap, true);
                        }
                    }
                }
            });
        }


    }
}
