/*
 * Shows the scenario icon choices in a list and returns the chosen icon's key and label. onCreate
 * reads the current icon, the edit flag and the site id from saved state or the intent, then
 * initViews builds the recycler, the toolbar and the done button's state, in that order. The
 * adapter reports each selection change, and updateDoneButton then enables or disables done. Done
 * returns the adapter's key and label with RESULT_OK, or RESULT_CANCELED when nothing is selected;
 * back cancels.
 */
package com.evnelio.homeautomation.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.CategoryAdapter;
import app.dashboard.charts3.TranslationManager;

import com.evnelio.common.models.Scenario;
import com.evnelio.common.utils.UiUtils;

import compat.ContextColors;
import core.AppContextHolder;

import res.ColorRes;
import res.DrawableRes;
import res.IdRes;
import res.LayoutRes;

/**
 * Activity for selecting a scenario icon.
 */
public class SelectScenarioIconActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private CategoryAdapter adapter;
    private TextView titleView;
    private Button doneButton;
    private ImageButton backButton;

    /**
     * Key of the icon to preselect. It is overwritten from the intent or saved state, so it can be
     * null.
     */
    private String selectedIcon = "";
    private boolean editMode;
    private long siteId;
    /**
     * Static, so the value is shared across instances; setupToolbar sets the accent matching the
     * package, and updateDoneButton uses it as the enabled text color.
     */
    private static int iconColor = ColorRes.defaultAccent;

    private void setupRecycler() {
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                DividerItemDecoration.VERTICAL);
        Drawable dividerDrawable = ContextColors.getDrawable(this, DrawableRes.listDivider);
        dividerItemDecoration.setDrawable(dividerDrawable);
        recyclerView.addItemDecoration(dividerItemDecoration);
        // The adapter starts with selectedIcon preselected among Scenario.icons and calls back on
        // every change, so the done button follows the selection.
        adapter = new CategoryAdapter(this, selectedIcon, Scenario.icons, new CategoryAdapter.OnCategorySelectedListener() {
            @Override
            public void onSelectionChanged() {
                updateDoneButton();
            }
        });
        recyclerView.setAdapter(adapter);
    }

    private void setupToolbar() {
        boolean isHomeowner = AppContextHolder.getInstance().getContext().getPackageName()
                .equals("com.evnelio.homeowner");
        ViewStub stub = (ViewStub) findViewById(IdRes.toolbarStub);
        if (isHomeowner) {
            stub.setLayoutResource(LayoutRes.homeownerToolbar);
            getWindow().setStatusBarColor(ContextColors.getColor(this, ColorRes.homeownerStatusBar));
            iconColor = ColorRes.homeownerAccent;
        } else {
            stub.setLayoutResource(LayoutRes.defaultToolbar);
            iconColor = ColorRes.defaultAccent;
        }
        stub.inflate();
        Toolbar toolbar = (Toolbar) findViewById(IdRes.toolbar);
        backButton = findViewById(IdRes.toolbarBackButton);
        titleView = findViewById(IdRes.toolbarTitle);
        doneButton = findViewById(IdRes.toolbarDoneButton);
        titleView.setText(TranslationManager.getInstance().translate("API_Scenarios_Icon_Title__MAX_30"));
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (adapter != null) {
                    // A null key means no icon was picked, which cancels rather than returning an
                    // empty result; every branch closes the screen.
                    selectedIcon = adapter.getSelectedKey();
                    String selectedName = adapter.getSelectedLabel();
                    if (selectedIcon != null) {
                        Intent result = new Intent();
                        result.putExtra("selected_icon", selectedIcon);
                        result.putExtra("selected_icon_name", selectedName);
                        setResult(Activity.RESULT_OK, result);
                    } else {
                        setResult(Activity.RESULT_CANCELED);
                    }
                } else {
                    setResult(Activity.RESULT_CANCELED);
                }
                finish();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    /**
     * updateDoneButton must run after setupToolbar, because doneButton is only found there and
     * setOnClickListener makes the button clickable, which the update may need to undo.
     */
    private void initViews() {
        recyclerView = findViewById(IdRes.scenarioIconsList);
        setupRecycler();
        setupToolbar();
        updateDoneButton();
    }

    /**
     * Enabled means accent-colored and clickable. With no adapter or no selected key, the text
     * takes the disabled color and taps are ignored.
     */
    public void updateDoneButton() {
        if (adapter != null && adapter.getSelectedKey() != null) {
            doneButton.setTextColor(getResources().getColor(iconColor));
            doneButton.setClickable(true);
        } else {
            doneButton.setTextColor(getResources().getColor(ColorRes.disabledText));
            doneButton.setClickable(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        setResult(resultCode, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean isTablet = UiUtils.isTablet(AppContextHolder.getInstance().getContext());
        boolean isHomeowner = AppContextHolder.getInstance().getContext().getPackageName()
                .equals("com.evnelio.homeowner");
        if (isHomeowner) {
            setRequestedOrientation(isTablet ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(LayoutRes.activitySelectScenarioIcon);
        if (savedInstanceState != null) {
            selectedIcon = savedInstanceState.getString("selected_icon");
            siteId = savedInstanceState.getLong("site_id");
            editMode = savedInstanceState.getBoolean("is_edit_mode");
        } else {
            selectedIcon = getIntent().getStringExtra("selected_icon");
            editMode = selectedIcon == null ? false : true;
            siteId = getIntent().getLongExtra("site_id", -1);
        }
        initViews();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (adapter != null) {
            outState.putString("selected_icon", adapter.getSelectedKey());
            outState.putLong("site_id", siteId);
            outState.putBoolean("is_edit_mode", editMode);
        }
    }
}
