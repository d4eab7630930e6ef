/*
 * Shows a gain-access confirmation screen with an upper-cased translated title, an HTML text whose
 * links can be tapped, and cancel and confirm buttons. Cancel finishes with RESULT_CANCELED and no
 * data intent. Confirm finishes with RESULT_OK and ARG_ACCESS_GRANTED set to true. This is the
 * same result shape as the access level dialog, so a caller that started it for a result reads the
 * choice the same way.
 */
package com.evnelio.homeautomation.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.evnelio.common.utils.UiUtils;

import app.dashboard.charts3.TranslationManager;

import androidx.core.content.ContextCompat;

import res.ColorRes;
import res.IdRes;
import res.LayoutRes;

public class HomeAutomationGainControlDialogActivity extends AppCompatActivity {

    private TextView cancelText;
    private TextView confirmText;
    private TextView linkText;
    private TextView titleText;

    /**
     * Sets the content view itself, so it must run before any view lookup; onCreate calls it once,
     * after super.onCreate.
     */
    private void initViews() {
        setContentView(LayoutRes.activity_home_automation_gain_control_dialog);
        cancelText = findViewById(IdRes.gain_control_cancel_view);
        confirmText = findViewById(IdRes.gain_control_confirm_view);
        linkText = findViewById(IdRes.link_text);
        titleText = findViewById(IdRes.title_text);

        titleText.setText(TranslationManager.getInstance().translate(TranslationManager.gainAccessDialogWarning).toUpperCase());
        // The translated text is turned into styled Spanned text. Without LinkMovementMethod on
        // the next line, its links would render but not respond to taps; the link color comes from
        // gain_control_link.
        linkText.setText(UiUtils.toSpannedHtml(TranslationManager.getInstance().translate(TranslationManager.gainAccessDialogText)));
        linkText.setMovementMethod(LinkMovementMethod.getInstance());
        linkText.setLinkTextColor(ContextCompat.getColor(this, ColorRes.gain_control_link));

        cancelText.setText(TranslationManager.getInstance().translate("API_Cancel").toUpperCase());
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No intent is attached, so the caller receives null data on cancel.
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });


        confirmText.setText(TranslationManager.getInstance().translate(TranslationManager.gainAccessDialogGainAccess).toUpperCase());
        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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
