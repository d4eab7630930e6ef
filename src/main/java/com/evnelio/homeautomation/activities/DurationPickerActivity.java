/*
 * Shows two NumberPickers, for hours 0–23 and minutes 0–59, that start from the caller's "Hour"
 * and "Minute" extras, or 0 when an extra is absent. OK reads the pickers' current values into a
 * fresh result intent. Cancel and OK each set the result before finishing; leaving any other way
 * keeps the activity's default RESULT_CANCELED.
 */
package com.evnelio.homeautomation.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.evnelio.homeautomation.R;

import app.dashboard.charts3.TranslationManager;

/**
 * Dialog-styled picker of a smart schedule's duration in hours and minutes. Started by
 * ScheduleActivity with the current "Hour" and "Minute"; OK returns the chosen ones in the same
 * extras with RESULT_OK, cancel returns RESULT_CANCELED.
 */
public class DurationPickerActivity extends HomeAutomationBaseActivity {

    private NumberPicker hourPicker;
    private NumberPicker minutePicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_duration_picker);

        TextView title = findViewById(R.id.duration_picker_title);
        title.setText(TranslationManager.getInstance().translate("API_LoadControl_Schedule_Duration"));

        hourPicker = findViewById(R.id.duration_hour_picker);
        hourPicker.setMinValue(0);
        // The longest duration this allows is 23 hours 59 minutes; 0:00 is also accepted.
        hourPicker.setMaxValue(23);
        // The bounds are set before the value, so the incoming value is checked against the final
        // range rather than the picker's initial one.
        hourPicker.setValue(getIntent().getIntExtra("Hour", 0));

        minutePicker = findViewById(R.id.duration_minute_picker);
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);
        minutePicker.setValue(getIntent().getIntExtra("Minute", 0));

        TextView cancelButton = findViewById(R.id.duration_cancel_button);
        cancelButton.setText(TranslationManager.getInstance().translate("API_Cancel"));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        TextView okButton = findViewById(R.id.duration_ok_button);
        okButton.setText(TranslationManager.getInstance().translate("API_OK"));
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                // Values are read when OK is clicked, so the result is exactly what the pickers
                // show at that moment.
                data.putExtra("Hour", hourPicker.getValue());
                data.putExtra("Minute", minutePicker.getValue());
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }
}
