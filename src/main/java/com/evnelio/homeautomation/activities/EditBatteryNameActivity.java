/*
 * Lets the user rename a battery. The current name arrives in the launching Intent and fills the
 * text field. The save action sends the entered text to the server with the battery's device ID
 * and the site ID. The toolbar is inflated from a ViewStub whose layout depends on the app's
 * package name. On a successful response the new name goes back to the caller under "new name"
 * with RESULT_OK (-1) and the screen closes.
 */
package com.evnelio.homeautomation.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.evnelio.common.models.Battery;
import com.evnelio.common.models.BatteryNameRequest;
import com.evnelio.common.models.Storage;
import com.evnelio.common.utils.UiUtils;
import com.evnelio.common.utils.FileLogger;

import app.dashboard.charts3.TranslationManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import api.CallEnqueuer;
import api.HomeAutomationApiClient;

import res.IdRes;

import core.AppContextHolder;

import compat.ContextColors;

import res.LayoutRes;

import res.ColorRes;

public class EditBatteryNameActivity extends AppCompatActivity {
    private String pageName = "";
    private long siteId;
    private Battery battery;
    private Toolbar toolbar;
    private TextView hintView;
    private TextView saveButton;
    private ImageView backButton;
    private EditText nameInput;

    private void saveBatteryName() {
        // The name returned to the caller is the one captured in newName when the request is
        // built, not the field's text when the response arrives.
        BatteryNameRequest request = new BatteryNameRequest(battery.getDeviceID(), getEnteredName(), siteId);
        final Call<Storage> call = HomeAutomationApiClient.getInstance3().getApiService().updateBatteryName(request);
        // The result is set and the screen closes only after the server accepts the name.
        // A failed request is logged and the screen stays open.
        final String newName = getEnteredName();
        CallEnqueuer.enqueue(call, new Callback<Storage>() {
            @Override
            public void onResponse(Call<Storage> call, Response<Storage> response) {
                if (response.isSuccessful()) {
                    FileLogger.logDebug("Success duration");
                    Intent data = new Intent();
                    data.putExtra("new name", newName);
                    // -1 is Activity.RESULT_OK; the caller reads the name from the "new name"
                    // extra.
                    setResult(-1, data);
                    finish();
                } else {
                    FileLogger.logDebug("Battery name update failed: " + response.code());
                }
            }

            @Override
            public void onFailure(Call<Storage> call, Throwable t) {
                FileLogger.logDebug("Battery name update failed: " + t.getMessage());
            }
        });
    }

    private void setupViews() {
        // The package name decides both which toolbar layout the stub inflates and whether the
        // status bar is recolored.
        boolean isHomeOwnerFlavor = AppContextHolder.getInstance().getContext().getPackageName().equals("com.evnelio.homeowner");
        ViewStub vsToolbarContainer = (ViewStub) findViewById(IdRes.toolbarStub);
        if (isHomeOwnerFlavor) {
            vsToolbarContainer.setLayoutResource(LayoutRes.toolbarHomeowner);
            getWindow().setStatusBarColor(ContextColors.getColor(this, ColorRes.statusBar));
        } else {
            vsToolbarContainer.setLayoutResource(LayoutRes.toolbarDefault);
        }
        // setLayoutResource must come before inflate(), and the toolbar views looked up below
        // exist only after this call.
        vsToolbarContainer.inflate();
        toolbar = (Toolbar) findViewById(IdRes.customToolbar);
        setSupportActionBar(toolbar);
        hintView = (TextView) findViewById(IdRes.toolbarTitleText);
        // 0 is View.VISIBLE.
        hintView.setVisibility(0);
        saveButton = (TextView) findViewById(IdRes.toolbarActionText);
        backButton = (ImageView) findViewById(IdRes.toolbarBackButton);
        // Home/up and the default title are turned off, so the toolbar shows only the inflated
        // title text, save text and back icon.
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setTitle(null);
        hintView.setText(TranslationManager.getInstance().getString("API_StorEdge_Battery_Name__MAX_40"));
        saveButton.setText(TranslationManager.getInstance().getString("API_Save"));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditBatteryNameActivity.this.onBackPressed();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty text is ignored, so no request is sent for a blank name.
                if (nameInput.getText().length() != 0) {
                    EditBatteryNameActivity.this.saveBatteryName();
                }
            }
        });
    }

    private void initialize() {
        setupViews();
        // Runs after setupViews() and relies on nameInput having been found in onCreate; pageName
        // is "" when no name was passed.
        nameInput.setText(pageName);
    }

    public String getEnteredName() {
        // Returns null only if the field has no Editable; otherwise it returns the text as typed,
        // without trimming.
        if (nameInput.getText() != null) {
            return nameInput.getText().toString();
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activityEditBatteryName);
        boolean isTablet = UiUtils.isTablet(AppContextHolder.getInstance().getContext());
        if (AppContextHolder.getInstance().getContext().getPackageName().equals("com.evnelio.homeowner")) {
            // Only the homeowner package locks orientation: tablets get -1 (unspecified, free
            // rotation) and phones get 1 (portrait).
            setRequestedOrientation(isTablet ? -1 : 1);
        }
        // Must be found before initialize(), which writes the current name into it.
        nameInput = (EditText) findViewById(IdRes.batteryNameInput);
        // All three values are read only when the "battery page name" extra is present; otherwise
        // pageName stays "", siteId 0 and battery null.
        if (getIntent().getExtras() != null && getIntent().hasExtra("battery page name")) {
            // String.valueOf turns the CharSequence extra into a String.
            pageName = String.valueOf(getIntent().getCharSequenceExtra("battery page name"));
            siteId = getIntent().getLongExtra("site_id", 0);
            battery = (Battery) getIntent().getSerializableExtra("battery");
        }
        initialize();
    }
}
