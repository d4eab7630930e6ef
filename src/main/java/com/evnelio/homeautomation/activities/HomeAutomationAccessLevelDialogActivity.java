/*
 * Shows a confirmation screen about access level, with a translated header, warning body and
 * footer, and reports the user's choice back to the activity that started it for a result. Cancel
 * finishes with RESULT_CANCELED and no data intent. Confirm finishes with RESULT_OK and an intent
 * carrying ARG_ACCESS_GRANTED set to true.
 */
package com.evnelio.homeautomation.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.dashboard.charts3.TranslationManager;

import res.IdRes;
import res.LayoutRes;

public class HomeAutomationAccessLevelDialogActivity extends AppCompatActivity {

    private TextView cancelText;
    private TextView confirmText;
    private TextView headerText;
    private TextView bodyText;
    private TextView footerText;

    /**
     * Sets the content view itself, so it must run from onCreate before any view lookup. The
     * footer and button texts are upper-cased after translation.
     */
    private void initViews() {
        setContentView(LayoutRes.activity_home_automation_access_level_dialog);
        cancelText = findViewById(IdRes.cancel_view);
        confirmText = findViewById(IdRes.confirm_view);
        headerText = findViewById(IdRes.header_text);
        headerText.setText(TranslationManager.getInstance().translate(TranslationManager.accessLevelDialogText));

        bodyText = findViewById(IdRes.body_text);
        bodyText.setText(TranslationManager.getInstance().translate(TranslationManager.accessLevelDialogWarning));

        footerText = findViewById(IdRes.footer_text);
        footerText.setText(TranslationManager.getInstance().translate(TranslationManager.accessLevelDialogTitle).toUpperCase());
        cancelText.setText(TranslationManager.getInstance().translate("API_Cancel").toUpperCase());
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No intent is attached, so the caller receives null data on cancel.
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });


        confirmText.setText(TranslationManager.getInstance().translate(TranslationManager.accessLevelDialogContinue).toUpperCase());
        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The caller reads the boolean ARG_ACCESS_GRANTED from this intent.
                // HomeAutomationGainControlDialogActivity returns the same key and value on
                // confirm.
                Intent resultIntent = new Intent();
                resultIntent.putExtra("ARG_ACCESS_GRANTED", true);
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }
}
