/*
 * Lets the user choose how long a backup reserve setting lasts: unlimited, 24, 48 or 72 hours, or
 * a custom length from a spinner. The choice is returned to the calling activity. onCreate reads
 * the current duration, the previous reserve and an optional limit from the intent extras.
 * initViews then builds the toolbar, option rows and spinner, and restoreSelection replays the
 * click for the incoming duration. Each option handler calls clearOptionSelection, highlights its
 * own row, shows its hint and writes durationHours, which the Save button packs into the result
 * intent.
 */
package com.evnelio.homeautomation.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.evnelio.common.utils.UiUtils;
import com.evnelio.common.views.HintSpinner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.dashboard.charts3.LocaleProvider;
import app.dashboard.charts3.TranslationManager;
import app.ui.adapters.DisabledFirstItemAdapter;

import compat.ContextColors;
import core.AppContextHolder;
import res.ColorRes;
import res.IdRes;
import res.LayoutRes;

public class BackupReserveDuration extends AppCompatActivity {
    private LinearLayout optionUnlimited;
    private LinearLayout option24Hours;
    private LinearLayout option48Hours;
    private LinearLayout option72Hours;
    private LinearLayout optionCustom;
    private ImageView checkUnlimited;
    private ImageView check24Hours;
    private ImageView check48Hours;
    private ImageView check72Hours;
    private ImageView checkCustom;
    private ImageView backButton;
    private TextView saveButton;
    private TextView titleText;
    private Toolbar toolbar;
    private TextView label24Hours;
    private TextView label48Hours;
    private TextView label72Hours;
    private TextView labelUnlimited;
    private HintSpinner durationSpinner;
    private TextView hint24Hours;
    private TextView hint48Hours;
    private TextView hint72Hours;
    private TextView hintCustom;
    /**
     * Selected duration in hours. -1 means unlimited, and 0 is what remains when no duration extra
     * arrives. The value drives restoreSelection, the end-time hints and the result intent.
     */
    private int durationHours;
    /**
     * Previous reserve rounded to a whole percent for the hint text, so 37.6 becomes 38. It stays
     * 0 when the extra is absent.
     */
    private int previousReservePercent;
    /**
     * Unrounded previous reserve, passed back unchanged on Save. It stays null if the extra was
     * absent.
     */
    private Float previousReserve;
    /**
     * When true, the Unlimited row is hidden and the spinner list is capped at
     * batteryReserveLimit.
     */
    private boolean limitEnabled = false;
    /**
     * Upper bound in hours for custom durations when limitEnabled is set. Zero or negative values
     * fall back to 168 in initViews.
     */
    private Integer batteryReserveLimit;

    public BackupReserveDuration() {
        FirebaseAnalytics.getInstance(AppContextHolder.getInstance().getContext());
        // The listener is created in the constructor, before any view exists, and is attached only
        // in setupDurationSpinner. Its body touches the option views, so it relies on initViews
        // having run.
        itemSelectedListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                LinearLayout selectedView = (LinearLayout) view;;

                // The spinner can report a selection with no item view, or the Custom entry at
                // position 0; nothing changes then.
                if (selectedView != null && position != 0) {
                    clearOptionSelection();
                    // Entries step by two hours from 24, with Custom at index 0. Position 1 gives
                    // 24, position 3 gives 28 and position 73 gives 168, matching the list built
                    // in initViews.
                    durationHours = 24 + ((position - 1) * 2); // start from 24h and add 2h for each item
                    hintCustom.setVisibility(View.VISIBLE);
                    // The hint combines the previous percent with the time the custom duration
                    // would end, counted from now.
                    hintCustom.setText(TranslationManager.getInstance().format("API_StorEdge_Reset_To_Previous_Setting__MAX_150", new String[]{previousReservePercent + "%", formatEndTime(currentTimeMillis(), durationHours)}));
                    checkCustom.setVisibility(View.VISIBLE);
                    optionCustom.setBackgroundColor(ContextColors.getColor(getApplicationContext(), ColorRes.selectedOption));

                    String selectedItem = ((TextView) selectedView.getChildAt(0)).getText().toString();

                    if (position == 0) {
                        clearOptionSelection();
                    }
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        };
    }

    /**
     * Adds the duration to the given time and formats the result in the app locale, using 24-hour
     * or 12-hour form to follow the device setting. For example, 24 hours added to Monday 09:00
     * reads as the following Tuesday at 09:00 (or 09:00 AM), followed by month, day and year.
     */
    private String formatEndTime(long currentTimeMillis, int durationHours) {
        // The product is computed in int. The largest spinner value, 168 hours, gives 604,800,000
        // ms, which stays within int range.
        long endTimeMillis = currentTimeMillis + durationHours * 60 * 60 * 1000;
        Locale currentLocale = LocaleProvider.getInstance().getLocale(AppContextHolder.getInstance().getContext());
        SimpleDateFormat sdf;

        if (DateFormat.is24HourFormat(AppContextHolder.getInstance().getContext())) {
            sdf = new SimpleDateFormat("EEEE, MMM dd, HH:mm, yyyy", currentLocale);
        }else {
            sdf = new SimpleDateFormat("EEEE, MMM dd, hh:mm a, yyyy", currentLocale);
        }
        return sdf.format(new Date(endTimeMillis));
    }

    private long currentTimeMillis() {
        return new Date().getTime();
    }


    /**
     * Inflates one of two toolbar layouts into the stub depending on the package name, and colours
     * the status bar only for the homeowner package. The title, save and back views are then
     * looked up by the same ids, so both layouts must provide them.
     */
    private void setupToolbar(){
        boolean isHomeowner = AppContextHolder.getInstance().getContext().getPackageName().equals("com.evnelio.homeowner") ;
        ViewStub toolbarStub = (ViewStub) findViewById(IdRes.toolbarStub);
        if (isHomeowner){
            toolbarStub.setLayoutResource(LayoutRes.durationToolbarHomeowner);
            getWindow().setStatusBarColor(ContextColors.getColor(this, ColorRes.statusBar));
        }else{
            toolbarStub.setLayoutResource(LayoutRes.durationToolbarDefault);
        }
        toolbarStub.inflate();
        toolbar = (Toolbar) findViewById(IdRes.durationToolbar);
        setSupportActionBar(toolbar);
        titleText = (TextView) findViewById(IdRes.durationToolbarTitle);
        titleText.setVisibility(View.VISIBLE);
        saveButton = (TextView) findViewById(IdRes.durationToolbarSave);
        backButton = (ImageView) findViewById(IdRes.durationToolbarBack);

        titleText.setText(TranslationManager.getInstance().translate("API_StorEdge_Backup_Reserve_Duration__MAX_15"));
        saveButton.setText(TranslationManager.getInstance().translate("API_Save"));

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns the selected hours (-1 for unlimited), the previous reserve as received,
                // and an end-time text recomputed at the moment of saving. These use the same
                // extra keys that onCreate reads.
                Intent resultIntent = new Intent();
                resultIntent.putExtra("Duration time",durationHours);
                resultIntent.putExtra("previous backup reserve",previousReserve);
                resultIntent.putExtra("backup reserve time left", formatEndTime(currentTimeMillis(), durationHours) );
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        });
    }

    /**
     * Must run after setContentView and after the extras are parsed, because it reads limitEnabled
     * and batteryReserveLimit.
     */
    private void initViews() {
        setupToolbar();
        optionUnlimited = (LinearLayout) findViewById(IdRes.unlimitedOption);
        option24Hours = (LinearLayout) findViewById(IdRes.option24Hours);
        option48Hours = (LinearLayout) findViewById(IdRes.option48Hours);
        option72Hours = (LinearLayout) findViewById(IdRes.option72Hours);
        optionCustom = (LinearLayout) findViewById(IdRes.customOption);
        checkUnlimited = (ImageView) findViewById(IdRes.unlimitedCheck);
        check24Hours = (ImageView) findViewById(IdRes.check24Hours);
        check48Hours = (ImageView) findViewById(IdRes.check48Hours);
        check72Hours = (ImageView) findViewById(IdRes.check72Hours);
        checkCustom = (ImageView) findViewById(IdRes.customCheck);
        durationSpinner = (HintSpinner) findViewById(IdRes.durationSpinner);
        label24Hours = (TextView) findViewById(IdRes.label24Hours);
        label48Hours = (TextView) findViewById(IdRes.label48Hours);
        label72Hours = (TextView) findViewById(IdRes.label72Hours);
        labelUnlimited = (TextView) findViewById(IdRes.unlimitedLabel);
        hint24Hours = (TextView) findViewById(IdRes.hint24Hours);
        hint48Hours = (TextView) findViewById(IdRes.hint48Hours);
        hint72Hours = (TextView) findViewById(IdRes.hint72Hours);
        hintCustom = (TextView) findViewById(IdRes.customHint);
        labelUnlimited.setText(TranslationManager.getInstance().translate("API_StorEdge_Unlimited__MAX_10"));
        label24Hours.setText("24 " + TranslationManager.getInstance().translate("API_LoadControl_Schedule_Hours_Title"));
        label48Hours.setText("48 " + TranslationManager.getInstance().translate("API_LoadControl_Schedule_Hours_Title"));
        label72Hours.setText("72 " + TranslationManager.getInstance().translate("API_LoadControl_Schedule_Hours_Title"));

        // setupToolbar made the toolbar the action bar. The default home, up and title are
        // switched off because the layout supplies its own back button and title view.
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setTitle(null);


        if (limitEnabled) {
            optionUnlimited.setVisibility(View.GONE);
        }

        // create a list of numbers, starting from 24 and increasing by 2 on each iteration
        List<String> spinnerArray = new ArrayList<>();
        // With a limit of 30 the list is 24, 26, 28 and 30. Without a limit, or with a limit of
        // zero or less, it runs from 24 to 168 in steps of 2, giving 73 entries.
        int maxValue = limitEnabled ? (batteryReserveLimit > 0 ? batteryReserveLimit : 168) : 168;
        for (int i = 24; i <= maxValue; i += 2) {
            spinnerArray.add(i + " " + TranslationManager.getInstance().translate("API_SelreRo_Units_Hours__MAX_15"));
        }

        // Listeners must be attached before restoreSelection, because its callOnClick calls only
        // reach attached listeners.
        setupUnlimitedClick();
        setupOption24HoursClick();
        setupOption48HoursClick();
        setupOption72HoursClick();
        setupDurationSpinner(spinnerArray);

        restoreSelection();
    }

    /**
     * Starts with the Custom row highlighted, and restoreSelection replaces this when a preset
     * matches. The Custom label is inserted at index 0, which shifts every hour entry up by one
     * position.
     */
    private void setupDurationSpinner(List<String> spinnerArray) {
        hintCustom.setVisibility(View.VISIBLE);
        checkCustom.setVisibility(View.VISIBLE);
        optionCustom.setBackgroundColor(ContextColors.getColor(getApplicationContext(), ColorRes.selectedOption));
        spinnerArray.add(0, TranslationManager.getInstance().translate("API_StorEdge_Custom__MAX_10"));
        ArrayAdapter adapter = new DisabledFirstItemAdapter(BackupReserveDuration.this, LayoutRes.spinnerItem, IdRes.spinner_item_text, spinnerArray);
        adapter.setDropDownViewResource(LayoutRes.spinnerItem);
        durationSpinner.setAdapter(adapter);
        durationSpinner.setOnItemSelectedListener(itemSelectedListener);
    }

    /**
     * Any other value, such as 0 or a custom 30, matches no case. The Custom highlight from
     * setupDurationSpinner then stays, and the spinner is not moved to that value.
     */
    private void restoreSelection() {
        switch (durationHours) {
            case 24:
                // Invoking the option's click listener applies its highlight, hint and duration.
                option24Hours.callOnClick();
                break;
            case 48:
                option48Hours.callOnClick();
                break;
            case 72:
                option72Hours.callOnClick();
                break;
            case -1:
                optionUnlimited.callOnClick();
                break;
        }

    }

    public void setupOption24HoursClick() {
        option24Hours.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearOptionSelection();
                hint24Hours.setVisibility(View.VISIBLE);
                hint24Hours.setText(TranslationManager.getInstance().format("API_StorEdge_Reset_To_Previous_Setting__MAX_150", new String[]{previousReservePercent + "%", formatEndTime(currentTimeMillis(), 24)}));
                durationHours = 24;
                check24Hours.setVisibility(View.VISIBLE);
                option24Hours.setBackgroundColor(ContextColors.getColor(getApplicationContext(), ColorRes.selectedOption));
            }
        });

    }

    public void setupOption48HoursClick() {
        option48Hours.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearOptionSelection();
                hint48Hours.setVisibility(View.VISIBLE);
                hint48Hours.setText(TranslationManager.getInstance().format("API_StorEdge_Reset_To_Previous_Setting__MAX_150", new String[]{previousReservePercent + "%", formatEndTime(currentTimeMillis(), 48)}));
                durationHours = 48;
                check48Hours.setVisibility(View.VISIBLE);
                option48Hours.setBackgroundColor(ContextColors.getColor(getApplicationContext(), ColorRes.selectedOption));
            }
        });
    }

    public void setupOption72HoursClick() {
        option72Hours.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearOptionSelection();
                hint72Hours.setVisibility(View.VISIBLE);
                hint72Hours.setText(TranslationManager.getInstance().format("API_StorEdge_Reset_To_Previous_Setting__MAX_150", new String[]{previousReservePercent + "%", formatEndTime(currentTimeMillis(), 72)}));
                durationHours = 72;
                check72Hours.setVisibility(View.VISIBLE);
                option72Hours.setBackgroundColor(ContextColors.getColor(getApplicationContext(), ColorRes.selectedOption));

            }
        });
    }

    public void setupUnlimitedClick() {
        optionUnlimited.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearOptionSelection();
                // Unlimited is encoded as -1, and no hint is shown because there is no end time.
                durationHours = -1;
                checkUnlimited.setVisibility(View.VISIBLE);
                optionUnlimited.setBackgroundColor(ContextColors.getColor(getApplicationContext(), ColorRes.selectedOption));

            }
        });
    }

    private AdapterView.OnItemSelectedListener itemSelectedListener;

    // Helper method to deselect all options
    public void clearOptionSelection() {
        optionUnlimited.setBackgroundColor(Color.WHITE);
        option24Hours.setBackgroundColor(Color.WHITE);
        option48Hours.setBackgroundColor(Color.WHITE);
        option72Hours.setBackgroundColor(Color.WHITE);
        optionCustom.setBackgroundColor(Color.WHITE);
        checkUnlimited.setVisibility(View.INVISIBLE);
        check24Hours.setVisibility(View.INVISIBLE);
        check48Hours.setVisibility(View.INVISIBLE);
        check72Hours.setVisibility(View.INVISIBLE);
        checkCustom.setVisibility(View.INVISIBLE);
        hint24Hours.setVisibility(View.GONE);
        hint48Hours.setVisibility(View.GONE);
        hint72Hours.setVisibility(View.GONE);
        hintCustom.setVisibility(View.GONE);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean isLargeTablet = UiUtils.isLargeTablet(AppContextHolder.getInstance().getContext());

        // set vertical orientation by default for the homeowner app
        if (AppContextHolder.getInstance().getContext().getPackageName().equals("com.evnelio.homeowner")) {
            // Only for the homeowner package: large tablets keep any orientation, and other
            // devices are locked to portrait.
            setRequestedOrientation(isLargeTablet ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(LayoutRes.activityBackupReserveDuration);

        // Each extra is read only if present, so missing ones keep the field defaults: duration 0,
        // percent 0, reserve null and no limit.
        if (getIntent().getExtras() != null) {
            if (getIntent().hasExtra("Duration time")) {
                durationHours = getIntent().getIntExtra("Duration time",0);
            }
            if (getIntent().hasExtra("previous backup reserve")){
                previousReserve = getIntent().getFloatExtra("previous backup reserve",0);
                previousReservePercent = Math.round(previousReserve);
            }
            if (getIntent().hasExtra("ManageBatteryBackupReserveUpToX")){
                limitEnabled = getIntent().getBooleanExtra("ManageBatteryBackupReserveUpToX",false);
                // The limit is read only together with the flag. An absent limit extra becomes 0,
                // which initViews treats as a cap of 168.
                batteryReserveLimit = getIntent().getIntExtra("BatteryBackupReserveLimit",0);
            }
        }

        initViews();
    }

}
