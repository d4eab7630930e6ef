/*
 * Lets the user pick one location automation from a list, add new ones, and edit or delete
 * existing ones, then returns the pick to the caller. onCreate restores the list, the current pick
 * and the row being edited from saved state or the launch intent, then initViews builds the
 * toolbar and the RecyclerView. Adds and edits go out to AddLocationAutomationActivity and come
 * back through onActivityResult, which patches the shared automations list and tells the adapter
 * which rows changed. Done hands back the adapter's selection with RESULT_OK; close cancels.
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
import androidx.recyclerview.widget.SimpleItemAnimator;

import app.adapters.LocationAutomationAdapter;
import app.dashboard.charts3.TranslationManager;

import com.evnelio.common.utils.UiUtils;
import com.evnelio.homeautomation.models.LocationAutomation;

import java.util.ArrayList;

import compat.ContextColors;
import core.AppContextHolder;

import res.ColorRes;
import res.DrawableRes;
import res.IdRes;
import res.LayoutRes;

public class SelectLocationAutomationActivity extends AppCompatActivity {
    private TextView titleView;
    private Button confirmButton;
    private ImageButton closeButton;
    private RecyclerView recyclerView;
    private LocationAutomationAdapter adapter;
    /**
     * Static, so the list outlives a single instance and is shared by every instance; onCreate
     * replaces it only when saved state holds both the list and the pick.
     */
    private static ArrayList<LocationAutomation> automations = new ArrayList<>();

    /**
     * Adapter position of the row sent off for editing, kept until its result arrives and then
     * reset to 0. It is one ahead of the list index, so position 3 edits automations.get(2).
     */
    private int editPosition;

    private LocationAutomation selectedAutomation;

    private void setupRecycler() {
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                DividerItemDecoration.VERTICAL);
        Drawable dividerDrawable = ContextColors.getDrawable(this, DrawableRes.listDivider);
        dividerItemDecoration.setDrawable(dividerDrawable);
        recyclerView.addItemDecoration(dividerItemDecoration);
        // The adapter gets the same list object that onActivityResult mutates, and each change is
        // pushed again with setAutomations before the notify call.
        adapter = new LocationAutomationAdapter(this, automations, selectedAutomation,
                new LocationAutomationAdapter.LocationListener() {
                    @Override
                    public void onEditLocation(LocationAutomation location, int position) {
                        editPosition = position;
                        Intent addIntent = new Intent(SelectLocationAutomationActivity.this,
                                AddLocationAutomationActivity.class);
                        if (location != null) {
                            addIntent.putExtra("selected_location_automation", location);
                        }
                        // A null location means a new entry and uses request code 144; an existing
                        // one goes out as an extra with code 145, and onActivityResult branches on
                        // that code.
                        startActivityForResult(addIntent, location == null ? 144 : 145);
                    }

                    @Override
                    public void onDeleteLocation(LocationAutomation location, int position) {
                        // Adapter positions start one past the list, so position - 1 is the list
                        // index; position 1 removes the first automation.
                        automations.remove(position - 1);
                        adapter.setAutomations(automations);
                        adapter.notifyItemRemoved(position);
                    }
                });
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        // Turning off change animations stops notifyItemChanged from cross-fading an edited row.
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        recyclerView.setAdapter(adapter);
    }

    /**
     * Picks the toolbar layout by package name and inflates it, and only then looks up its views,
     * because they don't exist until the stub is inflated.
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
        confirmButton = findViewById(IdRes.toolbarDoneButton);
        closeButton = findViewById(IdRes.toolbarCloseButton);
        titleView.setText(TranslationManager.getInstance().translate("API_Select_Location_Automation_Title__MAX_30"));
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping done with nothing selected does nothing and the screen stays open.
                if (adapter != null && adapter.getSelected() != null) {
                    Intent result = new Intent();
                    result.putExtra("selected_location_automation", adapter.getSelected());
                    setResult(Activity.RESULT_OK, result);
                    finish();
                }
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

    /**
     * The toolbar is set up before the recycler, so the done listener can't assume an adapter and
     * checks for null.
     */
    private void initViews() {
        recyclerView = findViewById(IdRes.locationAutomationsList);
        setupToolbar();
        setupRecycler();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 144) {
            if (resultCode == Activity.RESULT_OK) {
                LocationAutomation location = data.getParcelableExtra("added_location");
                automations.add(location);
                adapter.setAutomations(automations);
                adapter.notifyDataSetChanged();
            }
        } else if (requestCode == 145){
            if (resultCode == Activity.RESULT_OK) {
                LocationAutomation location = data.getParcelableExtra("added_location");
                // Removing and then inserting at the same index swaps the entry without shifting
                // its neighbours, so only editPosition needs redrawing.
                automations.remove(editPosition - 1);
                automations.add(editPosition - 1, location);
                adapter.setAutomations(automations);
                adapter.notifyItemChanged(editPosition);
                editPosition = 0;
            } else if (resultCode == 126) {
                automations.remove(editPosition - 1);
                adapter.setAutomations(automations);
                adapter.notifyItemRemoved(editPosition);
                editPosition = 0;
            }
        }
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
        setContentView(LayoutRes.activitySelectLocationAutomation);
        // Saved state wins only when it has both the list and the pick; otherwise the pick comes
        // from the intent extra and the static list keeps whatever it held.
        if (savedInstanceState != null && savedInstanceState.containsKey("locations_automations")
                        && savedInstanceState.containsKey("selected_location_automation")) {
            automations = savedInstanceState.getParcelableArrayList("locations_automations");
            selectedAutomation = savedInstanceState.getParcelable("selected_location_automation");
        } else if (getIntent().hasExtra("selected_location_automation")) {
            selectedAutomation = getIntent().getParcelableExtra("selected_location_automation");
        }
        if (savedInstanceState != null) {
            editPosition = savedInstanceState.getInt("edit_position", 0);
        }
        initViews();
    }

    /**
     * This and the next three lifecycle hooks forward to the adapter after super, skipping the
     * call if no adapter was built.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            adapter.destroyMaps();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (adapter != null) {
            adapter.lowMemoryMaps();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adapter != null) {
            adapter.pauseMaps();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adapter != null) {
            adapter.resumeMaps();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("locations_automations", automations);
        outState.putInt("edit_position", editPosition);
        if (adapter != null) {
            adapter.saveMapState(outState);
            outState.putParcelable("selected_location_automation", adapter.getSelected());
        }
    }
}
