/*
 * Shows a dialog-sized window offering two auto-activation choices, scheduled or free power, and
 * returns the choice to the caller. The caller's device position is read in onCreate, kept across
 * recreation, and echoed back unchanged beside either choice. Cancel returns RESULT_CANCELED with
 * no data.
 */
package com.evnelio.homeautomation.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.evnelio.common.utils.UiUtils;

import res.IdRes;
import res.LayoutRes;

import app.dashboard.charts3.TranslationManager;

public class AutoActivationDialogActivity extends AppCompatActivity {
    /**
     * Position passed in by the caller under AUTO_ACTIVATION_DEVICE_POSITION; it stays -1 when the
     * intent or saved state has none, and it is returned as is.
     */
    private int devicePosition = -1;

    private TextView cancelButton;
    private LinearLayout scheduledOption;
    private LinearLayout freePowerOption;
    private TextView titleText;
    private TextView setSchedulesTitle;
    private TextView setSchedulesText;
    private TextView useFreePowerTitle;
    private TextView useFreePowerText;

    private TextView additionalOptionsText;

    /**
     * Sets the content view, fills every label with translated text and wires the three buttons.
     * It runs before devicePosition is read, and the listeners read the field only when clicked.
     */
    private void setupViews() {

        setContentView(LayoutRes.activity_auto_activation_dialog);

        cancelButton = findViewById(IdRes.auto_activation_cancel);
        scheduledOption = findViewById(IdRes.auto_activation_scheduled_option);
        freePowerOption = findViewById(IdRes.auto_activation_free_power_option);

        titleText = findViewById(IdRes.auto_activation_title);
        titleText.setText(TranslationManager.getInstance().translate("API_LoadControl_Auto_Activation_Set_Auto_Activation_Title"));

        setSchedulesTitle = findViewById(IdRes.auto_activation_schedules_title);
        setSchedulesTitle.setText(TranslationManager.getInstance().translate("API_LoadControl_Auto_Activation_Set_Schedules_Title"));

        setSchedulesText = findViewById(IdRes.auto_activation_schedules_text);
        setSchedulesText.setText(TranslationManager.getInstance().translate("API_LoadControl_Auto_Activation_Set_Schedules_Text"));

        useFreePowerTitle = findViewById(IdRes.auto_activation_free_power_title);
        useFreePowerTitle.setText(TranslationManager.getInstance().translate("API_LoadControl_Auto_Activation_Use_Free_Power_Title"));

        useFreePowerText = findViewById(IdRes.auto_activation_free_power_text);
        useFreePowerText.setText(TranslationManager.getInstance().translate("API_LoadControl_Auto_Activation_Use_Free_Power_Text"));

        additionalOptionsText = findViewById(IdRes.auto_activation_additional_options);
        additionalOptionsText.setText(TranslationManager.getInstance().translate("API_LoadControl_Auto_Activation_Additional_Options_Text"));


        // The cancel label is shown in upper case.
        cancelButton.setText(TranslationManager.getInstance().translate("API_Cancel").toUpperCase());

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        scheduledOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                // Both options return RESULT_OK with the same two extras and differ only in the
                // option string.
                result.putExtra("AUTO_ACTIVATION_OPTION_SELECTED", "AUTO_ACTIVATION_OPTION_SET_SCHEDULED");
                result.putExtra("AUTO_ACTIVATION_DEVICE_POSITION", devicePosition);
                setResult(RESULT_OK, result);
                finish();
            }
        });

        freePowerOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                result.putExtra("AUTO_ACTIVATION_OPTION_SELECTED", "AUTO_ACTIVATION_OPTION_FREE_POWER");
                result.putExtra("AUTO_ACTIVATION_DEVICE_POSITION", devicePosition);
                setResult(RESULT_OK, result);
                finish();
            }
        });


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupViews();

        if (savedInstanceState == null) {
            Intent intent = getIntent();
            devicePosition = intent.getIntExtra("AUTO_ACTIVATION_DEVICE_POSITION", -1);
        } else {
            // After recreation the position comes from saved state, under the same key that the
            // intent uses.
            devicePosition = savedInstanceState.getInt("AUTO_ACTIVATION_DEVICE_POSITION", -1);
        }

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Without display metrics, the window keeps its default layout size.
        if(metrics == null)
            return;

        // The window width is a fraction of the screen width, 60% on tablets and 80% otherwise, so
        // a 1080-pixel-wide phone gets 864 pixels; the height wraps the content.
        float widthRatio = UiUtils.isTablet(getApplicationContext()) ? 0.6F : 0.8F;
        int width = (int)(metrics.widthPixels * widthRatio);
        getWindow().setLayout(width, LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved so the position survives recreation; onCreate reads it back when
        // savedInstanceState is non-null.
        outState.putInt("AUTO_ACTIVATION_DEVICE_POSITION", devicePosition);
        super.onSaveInstanceState(outState);
    }

}
