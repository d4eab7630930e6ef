/*
 * Lets the user set a battery backup reserve percentage and a backup duration, then sends both to
 * the server. onCreate reads the current values from Intent extras, then setupViews inflates the
 * header, binds translated texts and wires the listeners. setupSeekBar keeps the slider at or
 * above minReserve and redraws a custom bitmap track on each change. The duration row opens a
 * picker activity, whose result comes back through onActivityResult and overwrites durationHours,
 * previousReserve and the reset text. Save runs through an optional weather-guard confirmation
 * dialog into saveBackupReserve, which finishes the activity with RESULT_OK only after the server
 * reports "PASSED".
 */
package com.evnelio.homeautomation.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.evnelio.common.models.BackupReserveRequest;
import com.evnelio.common.models.Storage;
import com.evnelio.common.utils.FileLogger;
import com.evnelio.common.utils.UiUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.dashboard.charts3.LocaleProvider;
import app.dashboard.charts3.ToastHelper;
import app.dashboard.charts3.TranslationManager;

import api.CallEnqueuer;
import api.HomeAutomationApiClient;

import app.selrero.StorageFragment;

import retrofit2.Callback;
import retrofit2.Response;

import compat.ContextColors;
import core.AppContextHolder;
import res.R;

/**
 * Field values are filled from Intent extras in onCreate before setupViews runs, because the view
 * setup reads minReserve, reserve, durationHours and timeLeft directly.
 */
public class BackupReserveActivity extends AppCompatActivity {

    private TextView titleText, saveButton, descriptionText, durationValue, durationLabel, percentText, resetText, readMoreButton, minimumText;
    private Long siteId;
    private ImageView backButton;
    /**
     * Current slider value in percent; it is sent to the server and rounded for the analytics
     * label, e.g. 57.6 is logged as "58%".
     */
    private Float reserve;
    private int progress;
    private Float previousReserve;
    /**
     * Lower bound of the slider; onProgressChanged snaps any smaller progress back to it, and the
     * track draws it as a separate segment.
     */
    private Integer minReserve;
    /**
     * 0 means no duration has been picked and blocks saving; -1 means unlimited; any other value
     * is a number of hours.
     */
    private Integer durationHours;
    private LinearLayout durationLayout;
    private FrameLayout loadingOverlay;
    /**
     * Expiry of the current setting in seconds; 0 means none, which hides the reset line in
     * hideTimeLeftIfUnset.
     */
    private long timeLeft = 0;
    private String timeLeftText = "";
    private Toolbar toolbar;
    private Dialog weatherGuardDialog;
    private boolean saveInProgress, descriptionExpanded = true, manageUpToX = false, weatherGuard = false;
    private Integer batteryLimit;
    private FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(AppContextHolder.getInstance().getContext());
    /**
     * Held so anonymous listeners can build the Dialog with the activity, since inside them "this"
     * is the listener.
     */
    private Context context = this;

    /**
     * Converts seconds to a localized day, date and time string, choosing a 24-hour or am/pm
     * pattern from the device setting.
     */
    private String formatTime(long timeLeftVal) {
        SimpleDateFormat format = null;
        // Date takes milliseconds, so the seconds value is multiplied by 1000; 90 seconds becomes
        // 90000 ms.
        Date date = new Date(timeLeftVal * 1000);
        Locale timeLocale = LocaleProvider.getInstance().getLocale(AppContextHolder.getInstance().getContext());
        if (DateFormat.is24HourFormat(AppContextHolder.getInstance().getContext()))
            format = new SimpleDateFormat("EEEE, MMM dd, HH:mm, yyyy", timeLocale);
        else
            format = new SimpleDateFormat("EEEE, MMM dd, hh:mm a, yyyy", timeLocale);
        return format.format(date);
    }

    /**
     * Picks one of two toolbar layouts by app package, inflates it, and makes it the action bar
     * with the default home button and title turned off so only the custom header views show.
     */
    private void setupHeader() {

        boolean isHomeOwner = AppContextHolder.getInstance().getContext().getPackageName().equals("com.evnelio.homeowner");
        ViewStub toolbarViewStub = (ViewStub) findViewById(R.id.toolbar_layout);
        // The home-owner app gets the energy header and a status bar tinted with the Background
        // color; any other package gets the installer header.
        if (isHomeOwner) {
            toolbarViewStub.setLayoutResource(R.layout.header_layout_xml_energy_header);
            getWindow().setStatusBarColor(ContextColors.getColor(this, R.color.Background));
        } else {
            toolbarViewStub.setLayoutResource(R.layout.header_layout_xml_installer_header);
        }
        // The stub must be inflated before the lookups below, because the toolbar, title and
        // header buttons exist only in the inflated layout.
        toolbarViewStub.inflate();
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        titleText = findViewById(R.id.headerTitle);
        titleText.setVisibility(View.VISIBLE);
        saveButton = findViewById(R.id.headerRightButton);
        backButton = findViewById(R.id.headerLeftButton);
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setTitle(null);

    }

    /**
     * Binds all views, fills them with translated strings built from the values read in onCreate,
     * and attaches the back, save, duration and read-more listeners.
     */
    private void setupViews() {

        setupHeader();
        reserveSeekBar = findViewById(R.id.seekBar);
        readMoreButton = findViewById(R.id.readMoreButton);
        durationLabel = findViewById(R.id.durationTitle);
        descriptionText = findViewById(R.id.backupReserveDescription);
        percentText = findViewById(R.id.percentage);
        durationLayout = findViewById(R.id.durationLayout);
        durationValue = findViewById(R.id.durationValue);
        minimumText = findViewById(R.id.minimumText);
        resetText = findViewById(R.id.resetToPreviousReserve);
        LinearLayout parentLayout = findViewById(R.id.ll_progressbar_parent);
        LinearLayout childLayout = findViewById(R.id.ll_progressbar);
        descriptionText.setText(TranslationManager.getInstance().getString("API_StorEdge_Backup_Reserve_Essence_Description__MAX_200"));
        durationLabel.setText(TranslationManager.getInstance().getString("API_StorEdge_Backup_Reserve_Duration__MAX_15"));
        titleText.setText(TranslationManager.getInstance().getString("API_StorEdge_Backup_Reserve__MAX_20"));
        saveButton.setText(TranslationManager.getInstance().getString("API_Save"));
        String minimumBackupReserve = TranslationManager.getInstance().getString("API_StorEdge_Backup_Reserve_Minimum_Value__MAX_50");
        minimumText.setText(TranslationManager.getInstance().getFormattedString("API_StorEdge_Backup_Reserve_Minimum_Value__MAX_50", String.valueOf(minReserve)));
        minimumText.setVisibility(minReserve > 0 ? View.VISIBLE : View.INVISIBLE);
        // The reset line combines previousReserve with timeLeft formatted by formatTime; it is
        // hidden right after if timeLeft is 0.
        resetText.setText(TranslationManager.getInstance().getFormattedString("API_StorEdge_Reset_To_Previous_Setting__MAX_150", previousReserve + "%", formatTime(timeLeft)));
        loadingOverlay = findViewById(R.id.loadingOverlay);
        hideTimeLeftIfUnset();

        // When durationHours matches StorageFragment.durationTime the value label stays hidden;
        // otherwise -1 shows the unlimited string and a number such as 48 shows 48 followed by the
        // translated hours unit.
        if (durationHours == StorageFragment.durationTime)
            durationValue.setVisibility(View.INVISIBLE);
        else {
            durationValue.setVisibility(View.VISIBLE);
            durationValue.setText(durationHours == -1 ? TranslationManager.getInstance().getString("API_Priority_Unlimited")
                    : durationHours + " " + TranslationManager.getInstance().getString("API_SelreRo_Units_Hours__MAX_15"));
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Save is blocked while durationHours is 0; otherwise it either saves right away or, when
        // weatherGuard is set, first asks for confirmation in a dialog.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveInProgress = true;
                if (durationHours == 0) {
                    String message = TranslationManager.getInstance().getString("API_StorEdge_Please_Select_Duration__MAX_50");
                    ToastHelper.getInstance().showToast(message, Toast.LENGTH_SHORT);
                } else {
                    if (!weatherGuard) {
                        String durationRequest = "";
                        // Maps the duration to an analytics action: -1 gives "Unlimited", 24, 48
                        // or 72 give "24h", "48h" or "72h", and anything else, such as 36, gives
                        // "Custom".
                        switch (durationHours) {
                            case -1:
                                durationRequest = "Unlimited";
                                break;
                            case 24:
                            case 48:
                            case 72:
                                durationRequest = durationHours + "h";
                                break;
                            default:
                                durationRequest = "Custom";
                                break;
                        }
                        Bundle params = new Bundle();
                        params.putString("action", durationRequest);
                        params.putString("label", Math.round(reserve) + "%");
                        analytics.logEvent("Backup_Reserve_Changed", params);

                        // The Backup_Reserve_Changed event is logged only on this direct path, not
                        // when saving through the weather-guard dialog.
                        saveBackupReserve();
                    } else {
                        // return a dialog to ask "Are you sure?"
                        if (weatherGuardDialog != null && weatherGuardDialog.isShowing())
                            weatherGuardDialog.dismiss();
                        weatherGuardDialog = new Dialog(context);
                        weatherGuardDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        weatherGuardDialog.setContentView(R.layout.weather_guard_dialog_layout_xml);
                        weatherGuardDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation; //style id
                        // Not cancelable, so back presses and outside taps are ignored and only
                        // the Cancel or Yes button can close it.
                        weatherGuardDialog.setCancelable(false);
                        saveInProgress = false;

                        TextView title = (TextView) weatherGuardDialog.findViewById(R.id.weatherGuardTitle);
                        TextView body = (TextView) weatherGuardDialog.findViewById(R.id.weatherGuardDialogBody);
                        TextView cancelButton = weatherGuardDialog.findViewById(R.id.Cancel);
                        TextView finishButton = weatherGuardDialog.findViewById(R.id.yesButton);

                        title.setText(TranslationManager.getInstance().getString("API_StorEdge_Weather_Guard_Dialog_Override_Title__MAX_100"));
                        body.setText(TranslationManager.getInstance().getString("API_StorEdge_Weather_Guard_Dialog_Override_Body__MAX_500"));
                        cancelButton.setText(TranslationManager.getInstance().getString("API_Cancel"));
                        finishButton.setText(TranslationManager.getInstance().getString("API_StorEdge_Weather_Guard_Dialog_Override_Button_Yes__MAX_50"));

                        cancelButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                saveInProgress = false;
                                weatherGuardDialog.dismiss();
                                Bundle params = new Bundle();
                                params.putString("action", "Cancel");
                                analytics.logEvent("Weather_Guard_Override_Backup_Reserve", params);
                            }
                        });

                        // Yes dismisses the dialog, starts the same save as the direct path and
                        // logs the override choice.
                        finishButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                saveInProgress = true;
                                weatherGuardDialog.dismiss();
                                saveBackupReserve();

                                Bundle params = new Bundle();
                                params.putString("action", "Yes");
                                analytics.logEvent("Weather_Guard_Override_Backup_Reserve", params);
                            }
                        });

                        if (! weatherGuardDialog.isShowing())
                            weatherGuardDialog.show();
                    }
                }
            }
        });

        // Called after the fields are bound because setupSeekBar writes to percentText and
        // reserveSeekBar.
        setupSeekBar();

        durationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the current duration, previous reserve and battery-limit options to the
                // picker; request code 11 equals StorageBackupReserveDurationRequestCode, so the
                // reply reaches the switch case in onActivityResult.
                Intent intent = new Intent(BackupReserveActivity.this, BackupReserveDuration.class);
                intent.putExtra("Duration time", durationHours);
                intent.putExtra("previous backup reserve", previousReserve);
                intent.putExtra("ManageBatteryBackupReserveUpToX", manageUpToX);
                intent.putExtra("BatteryBackupReserveLimit", batteryLimit);
                startActivityForResult(intent, 11);
            }
        });

        // Toggles between short and full description text, with the button label switching between
        // read more and read less to match.
        readMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (descriptionExpanded) {
                    descriptionText.setText(TranslationManager.getInstance().getString("API_StorEdge_Backup_Reserve_Full_Description__MAX_1000"));
                    readMoreButton.setText(TranslationManager.getInstance().getString("API_StorEdge_Backup_Reserve_Read_Less__MAX_20"));
                    descriptionExpanded = false;
                } else {
                    descriptionText.setText(TranslationManager.getInstance().getString("API_StorEdge_Backup_Reserve_Essence_Description__MAX_200"));
                    readMoreButton.setText(TranslationManager.getInstance().getString("API_StorEdge_Backup_Reserve_Read_More__MAX_20"));
                    descriptionExpanded = true;
                }
            }
        });

    }

    /**
     * Sends reserve and durationHours to the backup-reserve endpoint for siteId, keeping the
     * loading overlay up until a result is known.
     */
    private void saveBackupReserve() {
        if (durationHours == 0) {
            String message = TranslationManager.getInstance().getString("API_StorEdge_Please_Select_Duration__MAX_50");
            ToastHelper.getInstance().showToast(message, Toast.LENGTH_SHORT);
        } else {
            loadingOverlay.setVisibility(View.VISIBLE);
            final BackupReserveRequest backupReserveRequest = new BackupReserveRequest(reserve, durationHours); // has both reserve and duration of backup reserve
            retrofit2.Call<Storage> call = HomeAutomationApiClient.getInstance3()
                    .getApiService().setBackupReserve(siteId, backupReserveRequest);

            CallEnqueuer.enqueue(call, new Callback<Storage>() {
                @Override
                public void onFailure(retrofit2.Call<Storage> call, Throwable t) {
                    loadingOverlay.setVisibility(View.GONE);
                    String message = TranslationManager.getInstance().getString("API_List_No_Internet_Connection");
                    ToastHelper.getInstance().showToast(message, Toast.LENGTH_LONG);

                }

                @Override
                public void onResponse(retrofit2.Call<Storage> call, final Response<Storage> response) {
                    final Intent resultIntent = new Intent();
                    // Only a successful HTTP response with a body whose status is "PASSED" counts
                    // as saved; a non-2xx code, a null body or any other status falls through to
                    // the generic error toast.
                    if (response.isSuccessful() && response.body() != null) {
                        if ("PASSED".equals(response.body().getStatus())) {
                            FileLogger.logDebug("Success duration");
                            final Handler handler = new Handler();
                            // The overlay stays visible for 5000 ms before RESULT_OK is set and
                            // the activity finishes, so the caller only gets the result after that
                            // delay.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    loadingOverlay.setVisibility(View.GONE);
                                    setResult(RESULT_OK, resultIntent);
                                    finish();
                                }
                            }, 5000);
                            // Returning here skips the error handling below, which runs for every
                            // other outcome.
                            return;
                        }
                    }
                    loadingOverlay.setVisibility(View.GONE);
                    ToastHelper.getInstance().showToast(TranslationManager.getInstance().getString("API_Error_Something_Went_Wrong"), Toast.LENGTH_LONG);
                }
            });
        }
    }

    /**
     * Sets the starting position at max(reserve, minReserve), draws the track, and installs the
     * listener that enforces the minimum.
     */
    private void setupSeekBar() {

        progress = Math.round(reserve);
        updateProgressDrawable(Math.max(progress, minReserve));
        // Runs after layout so getWidth returns the measured width and not 0; the left padding
        // lines the progress container up with the minimum, e.g. width 1000 px and minReserve 20
        // give 200 px.
        reserveSeekBar.post(new Runnable() {
            @Override
            public void run() {
                View ll = (View) findViewById(R.id.ll_progressbar);
                int progBarLeft = reserveSeekBar.getWidth();
                ll.setPadding((int) (progBarLeft * (minReserve / 100.0f)), 0, 0, 0);
            }
        });

        // The start value is clamped to the minimum, so a reserve of 10 with minReserve 20 starts
        // the bar and label at 20%.
        reserveSeekBar.setProgress(Math.max(progress, minReserve));
        percentText.setText(Math.max(progress, minReserve) + "%");
        reserveSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progressInt, boolean b) {

                // Dragging below the minimum snaps the bar back to it; the setProgress call fires
                // this listener again with minReserve, and that second pass stores the minimum in
                // reserve.
                if (progressInt < minReserve) {
                    seekBar.setProgress(minReserve);
                    percentText.setText(new Integer(minReserve) + "%");
                } else {
                    percentText.setText(new Integer(progressInt) + "%");
                    reserve = new Float(progressInt);
                }
                updateProgressDrawable(progressInt);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

    }

    /**
     * Redraws the whole track as one bitmap: a full-width background bar, the selected span up to
     * progress, then the minimum span drawn last so it covers the start of the selected span.
     */
    private void updateProgressDrawable(final int progress) {
        // Posted so the SeekBar's measured width and height are used instead of 0 before layout.
        this.reserveSeekBar.post(new Runnable() {
            @Override
            public void run() {

                int progressBarHeight = reserveSeekBar.getHeight();
                final int currentHeight = (int) UiUtils.dpToPx(7, BackupReserveActivity.this);
                // Centers a 7 dp bar vertically; a 48 px tall bar with 7 dp at density 3 (21 px)
                // gives top 13.5 and bottom 34.5.
                final float top = ((float) progressBarHeight - currentHeight) / 2;
                final float bottom = top + currentHeight;
                Bitmap bitmap = Bitmap.createBitmap(reserveSeekBar.getWidth(), reserveSeekBar.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas cvs = new Canvas(bitmap);
                Paint paint = new Paint();
                paint.setColor(getResources().getColor(R.color.BackupReserveMin));
                paint.setStrokeWidth(0);
                Paint selectedPaint = new Paint();
                selectedPaint.setColor(getResources().getColor(R.color.BackupReserveSlider));
                selectedPaint.setStrokeWidth(0);
                Paint backgroundPaint = new Paint();
                backgroundPaint.setColor(getResources().getColor(R.color.BackupReserveBC));
                backgroundPaint.setStrokeWidth(0);
                cvs.drawRoundRect(0, top, reserveSeekBar.getWidth(), bottom, 20, 20, backgroundPaint);//drawing the background bar
                // The selected span ends at a fraction of the width: progress 60 on a 1000 px bar
                // ends at 600 px.
                cvs.drawRoundRect(0, top, (reserveSeekBar.getWidth() * (progress / 100.0f)), bottom, 20, 20, selectedPaint);//drawing the progress bar
                cvs.drawRoundRect(0, top, (reserveSeekBar.getWidth() * (minReserve / 100.0f)), bottom, 20, 20, paint);//drawing the minimum bar

                Drawable backgroundDrawable = new BitmapDrawable(getResources(), bitmap);

                LayerDrawable progressDrawable = new LayerDrawable(new Drawable[]{
                        backgroundDrawable
                });

                // Tagging the single layer with the progress id lets the SeekBar treat the bitmap
                // as its progress layer.
                progressDrawable.setId(0, android.R.id.progress);
                reserveSeekBar.setProgressDrawable(progressDrawable);
            }
        });

    }

    /**
     * With no expiry time there is nothing to reset to, so the reset line is removed and the
     * duration row gets 30 px bottom padding in its place.
     */
    private void hideTimeLeftIfUnset() {
        if (timeLeft == 0) {
            resetText.setVisibility(View.GONE);
            durationLayout.setPadding(0, 0, 0, 30);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent data) {
        super.onActivityResult(requestCode, responseCode, data);

        //handle duration time picker response
        if (data != null) {
            switch (requestCode) {
                case StorageBackupReserveDurationRequestCode:
                    durationValue.setVisibility(View.VISIBLE); // picker has value, so it is visible
                    // A reply without the extra falls back to 0, which makes the save button
                    // refuse to save until a duration is picked again.
                    durationHours = data.getIntExtra("Duration time", 0);
                    previousReserve = data.getFloatExtra("previous backup reserve", 0f);
                    timeLeftText = data.getStringExtra("backup reserve time left");
                    durationValue.setText(durationHours + " " + TranslationManager.getInstance().getString("API_SelreRo_Units_Hours__MAX_15"));
                    int previousReserveInt = Math.round(previousReserve);
                    resetText.setText(TranslationManager.getInstance().getFormattedString("API_StorEdge_Reset_To_Previous_Setting__MAX_150", previousReserveInt + "%", timeLeftText));
                    resetText.setVisibility(View.VISIBLE);

                    // An unlimited duration replaces the hours text with the unlimited string and
                    // hides the reset line, as there is no end time to return from.
                    if (durationHours == -1) {
                        durationValue.setText(TranslationManager.getInstance().getString("API_Priority_Unlimited"));
                        resetText.setVisibility(View.GONE);
                        durationLayout.setPadding(0, 0, 0, 30);
                    }
                    break;
            }
        }
    }

    private SeekBar reserveSeekBar;
    private final int StorageBackupReserveDurationRequestCode = 11;

    /**
     * Locks phones to portrait in the home-owner app, sets the layout, copies every known extra
     * into the fields, then builds the views from them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        boolean isTablet = UiUtils.isLargeTablet(AppContextHolder.getInstance().getContext());
        boolean isHomeOwner = AppContextHolder.getInstance().getContext().getPackageName().equals("com.evnelio.homeowner");
        if (isHomeOwner) {
            // Large tablets keep an unspecified orientation; every other device in the home-owner
            // app is fixed to portrait, and other packages leave orientation unchanged.
            setRequestedOrientation(isTablet ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // The layout must be set before setupViews, since all of its findViewById lookups depend
        // on it.
        setContentView(R.layout.backup_reserve_activity);

        // Each field is set only when its extra is present, so missing extras leave the field
        // defaults, such as timeLeft 0 and weatherGuard false.
        if (getIntent().getExtras() != null) {
            if (getIntent().hasExtra("Duration time"))
                durationHours = getIntent().getIntExtra("Duration time", 0);
            if (getIntent().hasExtra("backupMinSOE"))
                minReserve = getIntent().getIntExtra("backupMinSOE", 0);
            if (getIntent().hasExtra("backupReserve")) {
                reserve = getIntent().getFloatExtra("backupReserve", 0f);
                progress = Math.round(reserve);
            }
            if (getIntent().hasExtra("previous backup reserve")) {
                previousReserve = getIntent().getFloatExtra("previous backup reserve", 0f);
                Math.round(previousReserve);
            }
            if (getIntent().hasExtra("backup reserve time left"))
                timeLeft = getIntent().getLongExtra("backup reserve time left", 0);
            if (getIntent().hasExtra("site_id"))
                siteId = getIntent().getLongExtra("site_id", 0);
            if (getIntent().hasExtra("WeatherGuard"))
                weatherGuard = getIntent().getBooleanExtra("WeatherGuard", false);
            // The battery limit is read only together with the ManageBatteryBackupReserveUpToX
            // flag, and both are forwarded unchanged to the duration picker.
            if( getIntent().hasExtra( "ManageBatteryBackupReserveUpToX" ) )
            {
                manageUpToX = getIntent().getBooleanExtra( "ManageBatteryBackupReserveUpToX", false );
                batteryLimit = getIntent().getIntExtra("BatteryBackupReserveLimit", 0 );
            }
        }
        setupViews();
    }
}
