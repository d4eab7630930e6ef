/*
 * Lets the user choose whether an automation fires on entering or on exiting, shown as two
 * radio-style rows, and returns the choice as an int extra. onCreate takes the starting direction
 * from saved state, then the intent, then 0, and setupOptions wires the rows, builds the toolbar
 * and draws the current state. Each row tap sets direction and redraws through updateIcons, which
 * enables done only for 1 or 2. Done returns the value with RESULT_OK; close cancels.
 */
package com.evnelio.homeautomation.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.dashboard.charts3.TranslationManager;

import com.evnelio.common.utils.UiUtils;

import compat.ContextColors;
import core.AppContextHolder;

import res.ColorRes;
import res.DrawableRes;
import res.IdRes;
import res.LayoutRes;

public class SetAutomationDirectionActivity extends AppCompatActivity {

    private TextView titleView;
    private TextView headerView;
    private Button doneButton;
    private ImageButton closeButton;
    private LinearLayout enterOption;
    private ImageView enterIcon;
    private TextView enterStatusView;
    private LinearLayout exitOption;
    private ImageView exitIcon;
    private TextView exitStatusView;

    // 0 = none, 1 = enter, 2 = exit
    private int direction = 0;

    /**
     * Toolbar views can only be looked up after the stub is inflated with the layout chosen by
     * package name.
     */
    private void setupToolbar() {
        boolean isHomeowner = AppContextHolder.getInstance().getContext().getPackageName()
                .equals("com.evnelio.homeowner");
        ViewStub stub = (ViewStub) findViewById(IdRes.toolbarStub);
        if (isHomeowner) {
            stub.setLayoutResource(LayoutRes.homeownerToolbar);
            getWindow().setStatusBarColor(ContextColors.getColor(this, ColorRes.homeownerStatusBar));
        } else {
            stub.setLayoutResource(LayoutRes.defaultToolbar);
        }
        stub.inflate();
        Toolbar toolbar = (Toolbar) findViewById(IdRes.toolbar);
        titleView = findViewById(IdRes.toolbarTitle);
        doneButton = findViewById(IdRes.toolbarDoneButton);
        closeButton = findViewById(IdRes.toolbarCloseButton);
        titleView.setText(TranslationManager.getInstance().translate("API_Direction_Trigger_Title__MAX_30"));
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent result = new Intent();
                // Sends direction as it stands; updateIcons disables this button while the value
                // is 0.
                result.putExtra("selected_direction", direction);
                setResult(Activity.RESULT_OK, result);
                finish();
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
    }

    private void setupOptions() {
        headerView = findViewById(IdRes.directionHeader);
        enterOption = findViewById(IdRes.enterOption);
        enterIcon = findViewById(IdRes.enterIcon);
        enterStatusView = findViewById(IdRes.enterStatus);
        exitOption = findViewById(IdRes.exitOption);
        exitIcon = findViewById(IdRes.exitIcon);
        exitStatusView = findViewById(IdRes.exitStatus);

        headerView.setText(TranslationManager.getInstance().translate("API_Direction_Trigger_Header__MAX_50"));
        enterStatusView.setText(TranslationManager.getInstance().translate("API_Direction_Trigger_Enter_Status__MAX_50"));
        exitStatusView.setText(TranslationManager.getInstance().translate("API_Direction_Trigger_Exit_Status__MAX_50"));

        enterOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                direction = 1;
                updateIcons();
            }
        });

        exitOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                direction = 2;
                updateIcons();
            }
        });

        // setupToolbar must come before updateIcons, which touches doneButton. Setting the done
        // listener makes the button clickable, so updateIcons runs last to disable it when
        // direction is 0.
        setupToolbar();
        updateIcons();
    }

    private void updateIcons() {
        // Direction 1 selects the enter radio and 2 the exit radio; 0 or any other value leaves
        // both unselected, with done at half alpha and not clickable.
        enterIcon.setImageResource(direction == 1 ? DrawableRes.radioSelected : DrawableRes.radioUnselected);
        exitIcon.setImageResource(direction == 2 ? DrawableRes.radioSelected : DrawableRes.radioUnselected);
        doneButton.setAlpha(direction == 1 || direction == 2 ? 1.0f : 0.5f);
        doneButton.setClickable(direction == 1 || direction == 2);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean isTablet = UiUtils.isTablet(AppContextHolder.getInstance().getContext());
        boolean isHomeowner = AppContextHolder.getInstance().getContext().getPackageName()
                .equals("com.evnelio.homeowner");
        // In the homeowner package, phones are locked to portrait and tablets rotate freely; other
        // packages keep the default orientation.
        if (isHomeowner) {
            setRequestedOrientation(isTablet ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                    : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(LayoutRes.activitySetAutomationDirection);

        // Saved state comes first, so a rotation keeps a tap made after launch; an intent without
        // the extra leaves direction at 0.
        if (savedInstanceState != null && savedInstanceState.containsKey("selected_direction")) {
            direction = savedInstanceState.getInt("selected_direction");
        } else if (getIntent().hasExtra("selected_direction")) {
            direction = getIntent().getIntExtra("selected_direction", 0);
        }

        setupOptions();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Always written, so onCreate's containsKey check finds it after recreation.
        outState.putInt("selected_direction", direction);
    }
}
