/*
 * Builds a location-triggered automation from two choices. One is a saved place, picked in
 * SelectLocationAutomationActivity under request 155; the other is a trigger direction, picked in
 * SetAutomationDirectionActivity under request 156. Once a place is chosen, a non-interactive map
 * previews its circular area. Create registers the pair with GeofenceManager and returns
 * RESULT_OK. The state is taken from saved state, otherwise from the launch intent, otherwise it
 * stays null and 0. Background location permission is requested on creation and requested again
 * once after a denial.
 */
package com.evnelio.homeautomation.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.SphericalUtil;
import com.evnelio.common.utils.UiUtils;
import com.evnelio.homeautomation.models.LocationAutomation;

import java.text.DecimalFormat;

import core.AppContextHolder;
import app.state.GeofenceManager;
import homeautomation.R;
import app.dashboard.charts3.TranslationManager;

public class CreateLocationAutomationActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * The chosen place; while it is null the map section is hidden and Create refuses to proceed.
     */
    private LocationAutomation automation;
    /**
     * Trigger code: 1 is shown as enter and 2 as exit, while 0 or any other value is shown as off;
     * Create refuses only 0.
     */
    private int direction = 0;

    //UI
    private ImageButton backButton;
    private TextView locationText;
    private TextView locationNameText;
    private TextView directionText;
    private TextView radiusText;
    private TextView triggerLabel;
    private TextView titleView;
    private Button createButton;

    private ConstraintLayout mapContainer;
    private ConstraintLayout boundsContainer;
    private ConstraintLayout locationSection;

    private View locationRow;
    private View directionRow;
    private ImageView directionIcon;
    private SupportMapFragment mapFragment;
    /**
     * Limits the automatic re-request to one per instance; it is not saved, so a recreated
     * activity may retry again.
     */
    private boolean backgroundPermissionRetried = false;


    /**
     * A separate background-location permission exists only from Android Q, so older versions skip
     * the request. Request code 121 is matched in onRequestPermissionsResult.
     */
    private void requestBackgroundLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 121);
            }
        }
    }

    /**
     * The toolbar variant must be set on the stub before it is inflated, and the back, title and
     * create views can only be found after inflation.
     */
    private void setupHeader() {
        boolean isHomeowner = AppContextHolder.getInstance().getContext().getPackageName().equals("com.evnelio.homeowner");
        ViewStub actionBarStub = findViewById(R.id.toolbar_stub);

        if (isHomeowner) {
            actionBarStub.setLayoutResource(R.layout.toolbar_app_layout_for_view_stub);
            this.getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.primary_dark_homeowner));
        } else {
            actionBarStub.setLayoutResource(R.layout.toolbar_red_layout_for_view_stub);
        }

        actionBarStub.inflate();

        Toolbar toolbar = findViewById(R.id.toolbar);

        backButton = findViewById(R.id.location_activation_calendar_toolbar_back_button);
        titleView = findViewById(R.id.location_activation_calendar_toolbar_title);
        createButton = findViewById(R.id.location_activation_calendar_toolbar_create_button);

        titleView.setText(TranslationManager.getInstance().translate("API_Location_Activation_Title__MAX_30"));

        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Create the fence
                if (automation == null || direction == 0) {
                    Toast.makeText(CreateLocationAutomationActivity.this, "ERROR!!!!", Toast.LENGTH_SHORT).show();
                } else {
                    GeofenceManager.getInstance().addGeofence(automation, direction);
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }


    private void initViews() {
        setupHeader();

        locationSection = findViewById(R.id.location_activation_calendar_map_layout);

        mapContainer = findViewById(R.id.location_activation_calendar_map_container);
        boundsContainer = findViewById(R.id.location_activation_calendar_map_bounds_container);
        findViewById(R.id.location_activation_calendar_map_center_marker);
        ImageView radiusArrowLeft = findViewById(R.id.location_activation_calendar_map_radius_arrow_left);
        ImageView radiusArrowRight = findViewById(R.id.location_activation_calendar_map_radius_arrow_right);
        radiusText = findViewById(R.id.location_activation_calendar_map_radius_text);

        directionIcon = findViewById(R.id.location_activation_calendar_location_direction_icon);

        directionRow = findViewById(R.id.location_activation_calendar_create_operation_layout);
        triggerLabel = findViewById(R.id.location_activation_calendar_trigger_label);
        directionText = findViewById(R.id.location_activation_calendar_direction_text);
        locationRow = findViewById(R.id.location_activation_calendar_create_location_layout);
        locationText = findViewById(R.id.location_activation_calendar_location_text);
        locationNameText = findViewById(R.id.location_activation_calendar_location_name_text);

        triggerLabel.setText(TranslationManager.getInstance().translate("API_Location_Activation_Trigger__MAX_20"));
        locationText.setText(TranslationManager.getInstance().translate("API_Location_Activation_Location__MAX_20"));

        locationRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the current place so the picker can start from it, and the reply arrives
                // in onActivityResult under code 155.
                Intent intent = new Intent(CreateLocationAutomationActivity.this, SelectLocationAutomationActivity.class);
                intent.putExtra("selected_location_automation", automation);
                startActivityForResult(intent, 155);
            }
        });

        directionRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the current direction, and the reply arrives under code 156.
                Intent intent = new Intent(CreateLocationAutomationActivity.this, SetAutomationDirectionActivity.class);
                intent.putExtra("selected_direction", direction);
                startActivityForResult(intent, 156);
            }
        });
    }

    /**
     * On each call with a place, it looks up the map fragment and requests the map again, so
     * onMapReady redraws for the newly chosen place.
     */
    private void updateLocationView() {
        if (automation == null) {
            locationSection.setVisibility(View.GONE);
            locationNameText.setText(TranslationManager.getInstance().translate("API_Location_Activation_Off__MAX_10"));
        } else {
            locationSection.setVisibility(View.VISIBLE);
            locationNameText.setText(automation.getName());

            mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.location_activation_calendar_map);
            mapFragment.getMapAsync(this);
        }
    }

    /**
     * The arrow icon points up (0°) for enter and is flipped (180°) for exit; for off it is made
     * INVISIBLE, so it keeps its space in the layout.
     */
    private void updateDirectionView() {
        switch (direction) {
            case 0: {
                directionText.setText(TranslationManager.getInstance().translate("API_Location_Activation_Off__MAX_10"));
                directionIcon.setVisibility(View.INVISIBLE);
                break;
            }
            case 1: {
                directionText.setText(TranslationManager.getInstance().translate("API_Location_Activation_Enter_Status__MAX_25"));
                directionIcon.setVisibility(View.VISIBLE);
                directionIcon.setRotation(0);
                break;
            }
            case 2: {
                directionText.setText(TranslationManager.getInstance().translate("API_Location_Activation_Exit_Status__MAX_25"));
                directionIcon.setVisibility(View.VISIBLE);
                directionIcon.setRotation(180);
                break;
            }
            default: {
                directionText.setText(TranslationManager.getInstance().translate("API_Location_Activation_Off__MAX_10"));
                directionIcon.setVisibility(View.INVISIBLE);
            }
        }
    }


    @Override
    public void onMapReady(final GoogleMap googleMap) {
        // Gestures are disabled so the map acts as a fixed preview of the area.
        googleMap.getUiSettings().setAllGesturesEnabled(false);

        // Offsets the centre by the radius in metres to the north, east, south and west (headings
        // 0, 90, 180 and 270), so the bounds built from the four points enclose the whole circle.
        // For example, a 500 m radius gives a box about 1 km across.
        LatLng northLatLng = SphericalUtil.computeOffset(automation.getLatLng(), automation.getRadius(), 0.0);
        LatLng eastLatLng = SphericalUtil.computeOffset(automation.getLatLng(), automation.getRadius(), 90.0);
        LatLng southLatLng = SphericalUtil.computeOffset(automation.getLatLng(), automation.getRadius(), 180.0);
        LatLng westLatLng = SphericalUtil.computeOffset(automation.getLatLng(), automation.getRadius(), 270.0);

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(northLatLng);
        builder.include(eastLatLng);
        builder.include(southLatLng);
        builder.include(westLatLng);
        LatLngBounds bounds = builder.build();

        // The padding in pixels is the vertical gap between the map container and the inner bounds
        // container, so the fitted circle lines up with that inner frame.
        int padding = (int) (boundsContainer.getTop() - mapContainer.getTop());

        googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));

        // A radius up to and including 1000 is shown as whole metres, so 750 shows as 750 with the
        // metre label. Larger values are divided by 1000, and "##.##" shows at most two decimals
        // and drops trailing zeros.
        if (automation.getRadius() <= 1000) {
            radiusText.setText((int) (automation.getRadius()) + " " + TranslationManager.getInstance().translate("API_Meter_Short__MAX_5"));
        } else {
            DecimalFormat f = new DecimalFormat("##.##");
            radiusText.setText(f.format(automation.getRadius() / 1000) + " " + TranslationManager.getInstance().translate("API_Kilometer_Short__MAX_5"));
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Each request code updates only its own field and view; a cancelled pick keeps the
        // previous choice.
        if (requestCode == 155 && resultCode == RESULT_OK) {
            automation = data.getParcelableExtra("selected_location_automation");
            updateLocationView();
        }

        if (requestCode == 156 && resultCode == RESULT_OK) {
            direction = data.getIntExtra("selected_direction", 0);
            updateDirectionView();
        }
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set first, because initViews and both update methods look up views
        // from it.
        setContentView(R.layout.activity_create_automation_location);

        boolean isLargeTablet = UiUtils.isLargeTablet(AppContextHolder.getInstance().getContext());
        boolean isHomeowner = AppContextHolder.getInstance().getContext().getPackageName().equals("com.evnelio.homeowner");
        if (isHomeowner) {
            setRequestedOrientation(isLargeTablet  ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Saved state is used only when it holds both keys; otherwise the intent is used only when
        // it has both extras. Failing both, the place stays null and the direction 0.
        if (savedInstanceState != null && savedInstanceState.containsKey("selected_location_automation") &&
                savedInstanceState.containsKey("selected_direction")) {
            automation = savedInstanceState.getParcelable("selected_location_automation");
            direction = savedInstanceState.getInt("selected_direction", 0);
        } else if (getIntent().hasExtra("selected_location_automation") &&
                getIntent().hasExtra("selected_direction")) {
            automation = getIntent().getParcelableExtra("selected_location_automation");
            direction = getIntent().getIntExtra("selected_direction", 0);
        }

        requestBackgroundLocationPermission();
        // Views must exist before updateLocationView and updateDirectionView fill them from the
        // restored state.
        initViews();
        updateLocationView();
        updateDirectionView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mapFragment is null until a place has been shown, so these forwards to the map fragment
        // only happen after that.
        if (mapFragment != null)
            mapFragment.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapFragment != null)
            mapFragment.onLowMemory();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mapFragment != null)
            mapFragment.onPause();
    }

    @Override public void onRequestPermissionsResult(int requestCode,
                                                     String[] permissions,
                                                     int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array is ignored. A first denial triggers the request once more.
        if (requestCode == 121 && grantResults.length > 0) {
            // Only one permission is requested under 121, so only the first grant result is
            // checked.
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED && !backgroundPermissionRetried) {
                backgroundPermissionRetried = true;
                requestBackgroundLocationPermission();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mapFragment != null)
            mapFragment.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves both choices under the same keys that onCreate reads, so a recreated screen keeps
        // them; the map fragment's state is saved too when it exists.
        outState.putParcelable("selected_location_automation", automation);
        outState.putInt("selected_direction", direction);
        if (mapFragment != null)
            mapFragment.onSaveInstanceState(outState);
    }
}
