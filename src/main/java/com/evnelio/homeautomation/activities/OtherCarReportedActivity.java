/*
 * Shows a notice made of a translated title, body and button under a toolbar whose layout depends
 * on the host app's package name. The button, the toolbar's up arrow and the back key all lead to
 * onBackPressed, which always finishes with RESULT_OK.
 */
package com.evnelio.homeautomation.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.evnelio.common.utils.UiUtils;
import com.evnelio.homeautomation.R;

import app.dashboard.charts3.TranslationManager;

import core.AppContextHolder;
import compat.ContextColors;

public class OtherCarReportedActivity extends HomeAutomationBaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Large tablets follow the device orientation; every other device is locked to portrait.
        setRequestedOrientation(UiUtils.isLargeTablet(AppContextHolder.getInstance().getContext()) ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_load_control);

        setupTexts();
        setupToolbar();
    }

    private void setupToolbar() {
        // The homeowner package gets its own toolbar layout and status bar color; any other
        // package gets the default toolbar.
        boolean isHomeowner = AppContextHolder.getInstance().getContext().getPackageName().equals("com.evnelio.homeowner");
        ViewStub toolbarStub = (ViewStub) findViewById(com.evnelio.homeautomation.R.id.toolbar_Wrapper);
        if (isHomeowner) {
            toolbarStub.setLayoutResource(R.layout.homeowner_toolbar);
            getWindow().setStatusBarColor(ContextColors.getColor(this, R.color.status_bar_color));
        } else {
            toolbarStub.setLayoutResource(R.layout.default_toolbar);
        }

        // Inflating replaces the stub with the chosen layout, and toolbar_main is looked up only
        // after that.
        toolbarStub.inflate();
        Toolbar toolbar = (Toolbar) findViewById(com.evnelio.homeautomation.R.id.toolbar_main);
        setSupportActionBar(toolbar);

        // Shows the up arrow and hides the built-in title; the translated title goes into the
        // toolbar's own title view instead.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        String title = TranslationManager.getInstance().translate("API_SelreRo_Car_Details");

        TextView toolbarTitle = (TextView) toolbar.findViewById(core.R.id.toolbar_title);
        toolbarTitle.setVisibility(View.VISIBLE);
        toolbarTitle.setText(title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The up arrow is handled like back; any other item goes to the superclass.
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                return super.onOptionsItemSelected(menuItem);
        }

        return true;
    }

    private void setupTexts(){
        TextView title = findViewById(R.id.other_car_reported_title);
        TextView body = findViewById(R.id.other_car_reported_body);
        Button button = findViewById(R.id.other_car_reported_button);

        title.setText(TranslationManager.getInstance().translate("API_SelreRo_Other_Car_Reported_Title"));
        body.setText(TranslationManager.getInstance().translate("API_SelreRo_Other_Car_Reported_Body"));
        button.setText(TranslationManager.getInstance().translate("API_SelreRo_Other_Car_Reported_Button"));
        button.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        // Does not call super, so leaving this screen by any route gives RESULT_OK, never a
        // cancelled result.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.other_car_reported_button) {
            onBackPressed();
        }
    }
}
