/*
 * Shows one battery's name, serial number, manufacturer, model and nameplate capacity, together
 * with its power-saving and communication status. onCreate takes the Battery, the inverter
 * last-communication time, the site id and two communication status strings from the intent, then
 * calls initViews. initViews fills labels and values and applies the status overlays, which share
 * the same title and since views. The name row can start a rename screen with request code 11.
 * onActivityResult writes the returned name back into the battery and the name text.
 */
package com.evnelio.homeautomation.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.evnelio.common.models.Battery;
import com.evnelio.common.utils.UiUtils;

import java.text.SimpleDateFormat;

import app.dashboard.charts3.TranslationManager;

import compat.ContextColors;
import core.AppContextHolder;
import res.ColorRes;
import res.DrawableRes;
import res.IdRes;
import res.LayoutRes;

public class BatteryActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private TextView toolbarTitle;
    private LinearLayout nameRow;
    private TextView nameText;
    private TextView serialNumberText;
    private TextView manufacturerText;
    private TextView modelText;
    private ImageView statusIcon;
    private ImageView nameArrowIcon;
    private Battery battery;
    private TextView nameLabel;
    private TextView serialNumberLabel;
    private TextView manufacturerLabel;
    private TextView modelLabel;
    private TextView nameplateCapacityLabel;
    private TextView nameplateCapacityText;
    /**
     * Inverter last-communication time in epoch milliseconds, as formatTimestamp expects. It is 0
     * when the extra is missing.
     */
    private Long inverterLastCommTime = 0L;
    private TextView powerSavingTitle;
    private TextView powerSavingSince;
    private TextView notCommunicatingLabel;
    private Long siteId;
    /**
     * Any value other than ACTIVE, including null, is treated as not communicating.
     */
    private String inverterCommStatus;
    private String batteryCommStatus;

    /**
     * Picks the toolbar layout by package name, colouring the status bar only for the homeowner
     * package. It enables the up arrow, whose navigation click goes back.
     */
    private void setupToolbar() {
        boolean isHomeowner = AppContextHolder.getInstance().getContext().getPackageName().equals("com.evnelio.homeowner");
        ViewStub toolbarStub = (ViewStub) findViewById(IdRes.toolbarStub);
        if (isHomeowner) {
            toolbarStub.setLayoutResource(LayoutRes.batteryToolbarHomeowner);
            getWindow().setStatusBarColor(ContextColors.getColor(this, ColorRes.statusBar));
        } else {
            toolbarStub.setLayoutResource(LayoutRes.batteryToolbarDefault);
        }
        toolbarStub.inflate();
        toolbar = (Toolbar) findViewById(IdRes.batteryToolbar);
        setSupportActionBar(toolbar);
        toolbarTitle = (TextView) findViewById(IdRes.batteryToolbarTitle);
        toolbarTitle.setVisibility(View.VISIBLE);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(null);
        toolbarTitle.setText(TranslationManager.getInstance().translate("API_StorEdge_Battery_Info__MAX_40"));

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

    }

    private void initViews() {
        setupToolbar();
        nameRow = (LinearLayout) findViewById(IdRes.batteryNameRow);
        nameText = (TextView) findViewById(IdRes.batteryName);
        serialNumberText = (TextView) findViewById(IdRes.batterySerialNumber);
        manufacturerText = (TextView) findViewById(IdRes.batteryManufacturer);
        modelText = (TextView) findViewById(IdRes.batteryModel);
        statusIcon = (ImageView) findViewById(IdRes.batteryStatusIcon);
        nameArrowIcon = (ImageView) findViewById(IdRes.batteryNameArrow);
        powerSavingTitle = (TextView) findViewById(IdRes.batteryStatusTitle);
        powerSavingSince = (TextView) findViewById(IdRes.batteryStatusSince);
        notCommunicatingLabel = (TextView) findViewById(IdRes.batteryStatusLabel);
        nameLabel = (TextView) findViewById(IdRes.batteryNameLabel);
        serialNumberLabel = (TextView) findViewById(IdRes.batterySerialNumberLabel);
        manufacturerLabel = (TextView) findViewById(IdRes.batteryManufacturerLabel);
        modelLabel = (TextView) findViewById(IdRes.batteryModelLabel);
        nameplateCapacityLabel = (TextView) findViewById(IdRes.batteryCapacityLabel);
        nameplateCapacityText = (TextView) findViewById(IdRes.batteryCapacity);

        nameLabel.setText(TranslationManager.getInstance().translate("API_StorEdge_Name__MAX_10"));
        serialNumberLabel.setText(TranslationManager.getInstance().translate("API_StorEdge_Serial_Number__MAX_30"));
        manufacturerLabel.setText(TranslationManager.getInstance().translate("API_StorEdge_Manufacturer__MAX_20"));
        modelLabel.setText(TranslationManager.getInstance().translate("API_StorEdge_Model__MAX_10"));
        nameplateCapacityLabel.setText(TranslationManager.getInstance().translate("API_StorEdge_Nameplate_Capacity__MAX_50"));


        nameText.setText(battery.getName());
        serialNumberText.setText(battery.getSerialNumber());
        manufacturerText.setText(battery.getManufacturer());
        modelText.setText(battery.getModel());
        // The nameplate energy is divided by 1000 for display, so 13500 shows as 13.5.
        nameplateCapacityText.setText(String.valueOf(battery.getNamePlateEnergy().floatValue()/1000.0f));

        // The status updates run in order: power saving, then inverter, then battery. Each later
        // call overwrites the shared title and since text, so when both links are down the
        // battery's time is the one shown.
        if (battery.getPowerSavingMode()) {
            showPowerSavingMode();
        }
        if (!"ACTIVE".equals(inverterCommStatus)) {
            showNotCommunicating("inverter");
        }
        if (!"ACTIVE".equals(batteryCommStatus)) {
            showNotCommunicating("battery");
        }
        // Only when both links are active does the status icon get extra top and bottom padding,
        // in pixels.
        if ("ACTIVE".equals(batteryCommStatus)&&"ACTIVE".equals(inverterCommStatus)) {
            statusIcon.setPadding(0, 80, 0, 10);
        }

        // The arrow is hidden and the row disabled before the rename click listener is attached.
        nameArrowIcon.setVisibility(View.GONE);
        nameRow.setEnabled(false);
        nameRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BatteryActivity.this, EditBatteryNameActivity.class);
                intent.putExtra("battery page name", nameText.getText());
                intent.putExtra("site_id",siteId);
                intent.putExtra("battery",battery);
                startActivityForResult(intent,11);
            }
        });

    }
    
    private void showPowerSavingMode() {
        powerSavingTitle.setText(TranslationManager.getInstance().translate("API_StorEdge_Backup_Reserve_Power_Saving_Mode__MAX_50"));
        powerSavingTitle.setVisibility(View.VISIBLE);
        powerSavingSince.setVisibility(View.VISIBLE);
        String formattedTimeStamp = formatTimestamp(battery.getLastCommunicationTime());
        powerSavingSince.setText(TranslationManager.getInstance().translate("API_StorEdge_Since__MAX_10") + " " + formattedTimeStamp);
    }
    /**
     * Returns an empty string for null. Otherwise it formats epoch milliseconds as time first and
     * then date, in 24-hour or 12-hour form following the device setting.
     */
    public String formatTimestamp(Long timestamp) {
        if (timestamp == null) {
            return "";
        }
        long lastCommunicationTime =  timestamp;
        if (DateFormat.is24HourFormat(AppContextHolder.getInstance().getContext())) {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm, MMM dd, yyyy");
            return sdf.format(lastCommunicationTime);
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a, MMM dd, yyyy");
            return sdf.format(lastCommunicationTime);
        }
    }
    /**
     * Switches the icon to the not-communicating image and reuses the power-saving title and since
     * views. The time shown comes from the inverter when the argument is "inverter" and from the
     * battery for any other argument.
     */
    public void showNotCommunicating(String whatNotCommunicating) {
        statusIcon.setImageResource(DrawableRes.batteryNotCommunicating);
        powerSavingTitle.setVisibility(View.VISIBLE);
        powerSavingTitle.setText(TranslationManager.getInstance().translate("API_StorEdge_Battery_Not_Communicating__MAX_50"));
        powerSavingSince.setVisibility(View.VISIBLE);
        Long lastCommTime;
        if(whatNotCommunicating.equals("inverter")){
            lastCommTime = inverterLastCommTime;
        } else {
            lastCommTime = battery.getLastCommunicationTime();
        }
        String formattedTimeStamp = formatTimestamp(lastCommTime);
        powerSavingSince.setText(TranslationManager.getInstance().translate("API_StorEdge_Since__MAX_10") + " " + formattedTimeStamp);
        nameArrowIcon.setVisibility(View.INVISIBLE);
        nameRow.setEnabled(false);
        notCommunicatingLabel.setVisibility(View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null){
        }else if (requestCode == 11) {
            String newName = data.getStringExtra("new name");
            battery.setName(newName);
            nameText.setText(battery.getName());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean isLargeTablet = UiUtils.isLargeTablet(AppContextHolder.getInstance().getContext());

        // set vertical orientation by default for the homeowner app
        if (AppContextHolder.getInstance().getContext().getPackageName().equals("com.evnelio.homeowner")) {
            setRequestedOrientation(isLargeTablet ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Starts from a new Battery, so the field is set even when no battery extra arrives. The
        // other extras are read only when the battery extra is present.
        battery = new Battery("");
        if (getIntent().getExtras() != null && getIntent().hasExtra("battery")) {
            battery = (Battery) getIntent().getSerializableExtra("battery");
            // Missing long extras fall back to 0 for both the inverter time and the site id.
            inverterLastCommTime = getIntent().getLongExtra("inverter",0);
            siteId = getIntent().getLongExtra("site_id",0);
            inverterCommStatus = getIntent().getStringExtra("communication with inverter");
            batteryCommStatus = getIntent().getStringExtra("communication with battery");
        }
        setContentView(LayoutRes.activityBattery);

        initViews();
    }
}
