/*
 * Lets the user choose the actions of a scenario from the site's scenario-capable devices and
 * returns the selection as the "scenario_actions" extra. Setup is a chain: onCreate reads the
 * prior actions and site id, loadDeviceIcons fills the static icon map if it is empty, loadDevices
 * fetches and filters the devices, and only then setupViews builds the list and toolbar. Each step
 * moves on to the next even when its request fails, so the screen still opens with what was
 * gathered. The adapter reports changes back through updateSaveButton, which makes save clickable
 * only while at least one operation is selected.
 */
package com.evnelio.homeautomation.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.evnelio.common.models.LoadControlElement;
import com.evnelio.common.models.LoadDeviceIcon;
import com.evnelio.common.models.LoadDeviceResponse;
import com.evnelio.common.models.ScenarioOperation;
import com.evnelio.common.models.selreRo.SelreRo;
import com.evnelio.common.utils.FileLogger;
import com.evnelio.common.utils.UiUtils;
import com.evnelio.homeautomation.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.dashboard.charts3.AnalyticsProvider;
import app.dashboard.charts3.TranslationManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import api.CallEnqueuer;
import api.HomeAutomationApiClient;

import app.adapters.ScenarioAdapter;

import core.AppContextHolder;

public class AddScenarioActionsActivity extends AppCompatActivity {
	private FirebaseAnalytics analytics;
	private long siteId;
	/**
	 * Static colour used for the enabled save button text; setupToolbar sets it to the client's
	 * accent before updateSaveButton reads it.
	 */
	private static int accentColor = R.color.se_primary;

	private RecyclerView actionList;
	/**
	 * Actions passed in or restored; the adapter starts from them, and they are saved back only
	 * while the adapter is not yet built.
	 */
	private ArrayList<ScenarioOperation> actions;
	/**
	 * Mixed list of SelreRo and LoadControlElement devices that support scenarios; null until
	 * loadDevices fills it.
	 */
	private List<Object> devices;

	private Button saveButton;
	private ImageButton backButton;

	private ScenarioAdapter adapter;

	public AddScenarioActionsActivity() {
		AnalyticsProvider.getInstance().getAnalytics();
	}

	private void loadDeviceIcons() {
		// The icon map is static, so once it is filled later screens skip straight to loadDevices.
		if (LoadDeviceResponse.icons == null) {
			Call<List<LoadDeviceIcon>> iconsCall = HomeAutomationApiClient.getInstance3().getApiService().getDeviceIcons("DEVICES_IMAGES");
			CallEnqueuer.enqueue(iconsCall, new Callback<List<LoadDeviceIcon>>() {
				@Override
				public void onResponse(Call<List<LoadDeviceIcon>> call, Response<List<LoadDeviceIcon>> response) {
					// Responses arriving after the screen started closing are dropped without
					// loading devices.
					if (isFinishing()) {
						return;
					}

					if (response.isSuccessful()) {
						LoadDeviceResponse.icons = new HashMap<>();
						// Maps icon name to URL; a repeated name keeps the last URL.
						for (LoadDeviceIcon icon : response.body()) {
							LoadDeviceResponse.icons.put(icon.getName(), icon.getUrl());
							FileLogger.logDebug(icon.getName());
						}
					} else {
						Bundle bundle = new Bundle();
						bundle.putString("info", response.message());
						analytics.logEvent("Error_Get_Scenarios_Icons", bundle);
					}
					// Devices are loaded whether or not the icons arrived.
					loadDevices();
				}

				@Override
				public void onFailure(Call<List<LoadDeviceIcon>> call, Throwable t) {
					if (isFinishing()) {
						return;
					}

					Bundle bundle = new Bundle();
					bundle.putString("info", t.getMessage());
					analytics.logEvent("Error_Get_Scenarios_Icons", bundle);
					loadDevices();
				}
			});
		} else {
			loadDevices();
		}
	}

	private void loadDevices() {
		// An existing non-empty list is reused; otherwise the site's devices are requested.
		if (devices == null || devices.isEmpty()) {
			Call<LoadDeviceResponse> loadDevicesCall = HomeAutomationApiClient.getInstance3().getApiService().getLoadDevices(siteId, 0L);
			loadDevicesCall.enqueue(new Callback<LoadDeviceResponse>() {
				@Override
				public void onResponse(Call<LoadDeviceResponse> call, Response<LoadDeviceResponse> response) {
					if (isFinishing()) {
						return;
					}

					// A fresh list, so a response without a body still leaves devices empty rather
					// than null for the adapter.
					devices = new ArrayList<>();

					if (response != null && response.body() != null) {
						if (response.body().getDevicesByType() != null && response.body().getDevicesByType().getSelreRoDevices() != null) {
							// SelreRo devices are added before the other load devices, and in both
							// groups only those reporting scenario support.
							for (SelreRo device : response.body().getDevicesByType().getSelreRoDevices()) {
								if (device.isScenarioSupported()) {
									devices.add(device);
								}
							}
						}
						if (response.body().getDevices() != null) {
							for (LoadControlElement cont : response.body().getDevices()) {
								if (cont.isScenarioSupported()) {
									devices.add(cont);
								}
							}
						}
					} else {
						// Reached when the response body is null.
						Bundle bundle = new Bundle();
						bundle.putString("info", response.message());
						analytics.logEvent("Error_Get_Load_Devices", bundle);
					}

					// The views are built only at this point, so the adapter always has a device
					// list.
					setupViews();
				}

				@Override
				public void onFailure(Call<LoadDeviceResponse> call, Throwable t) {
					if (isFinishing()) {
						return;
					}

					Bundle bundle = new Bundle();
					bundle.putString("info", t.getMessage());
					analytics.logEvent("Error_Get_Load_Devices", bundle);
					devices = new ArrayList<>();
					setupViews();
				}
			});
		} else {
			setupViews();
		}
	}

	private void setupRecyclerView() {
		actionList.setHasFixedSize(true);
		actionList.setNestedScrollingEnabled(false);
		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
		actionList.setLayoutManager(layoutManager);
		actionList.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

		// The adapter gets the prior actions and the devices; each change in its selection
		// re-evaluates the save button.
		adapter = new ScenarioAdapter(AddScenarioActionsActivity.this, actions, devices, new ScenarioAdapter.OnOperationChangeListener() {
			@Override
			public void onOperationsChanged() {
				updateSaveButton();
			}
		});
		actionList.setAdapter(adapter);
	}

	private void setupToolbar() {
		boolean isHomeOwner = AppContextHolder.getInstance().getContext().getPackageName().equals("com.evnelio.homeowner");
		ViewStub toolbarStub = findViewById(R.id.toolbar_stub);

		if (isHomeOwner) {
			toolbarStub.setLayoutResource(R.layout.toolbar_small_orange);
			Window window = this.getWindow();
			window.setStatusBarColor(ContextCompat.getColor(this, R.color.ho_statusbar));
			// The save button accent follows the client: orange for the homeowner package, primary
			// otherwise.
			accentColor = R.color.orange600;
		} else {
			toolbarStub.setLayoutResource(R.layout.toolbar_small_admin);
			accentColor = R.color.se_primary;
		}
		toolbarStub.inflate();
		Toolbar toolbar = findViewById(R.id.toolbar);

		TextView titleView = findViewById(R.id.name);
		saveButton = findViewById(R.id.ontext);

		backButton = findViewById(R.id.back_button);

		saveButton.setText(TranslationManager.getInstance().translate("API_Save"));

		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});

		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The click is guarded too: an empty selection shows a translated toast and keeps
				// the screen open.
				if (adapter.getSelectedOperations().isEmpty()) {
					Toast.makeText(AddScenarioActionsActivity.this, TranslationManager.getInstance().translate("API_Scenarios_Actions_Error_No_Actions_Set__MAX_70"), Toast.LENGTH_SHORT).show();
					return;
				}
				Bundle bundle = new Bundle();
				analytics.logEvent("Scenarios_Set_Actions", bundle);

				Intent intent = new Intent();
				// Returns the adapter's current selection under the same key the caller passed the
				// prior actions in.
				intent.putParcelableArrayListExtra("scenario_actions", adapter.getSelectedOperations());
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}

	private void setupViews() {
		//get recycler view from the layout
		actionList = findViewById(R.id.actions);
		// The recycler is set up before the toolbar, and updateSaveButton comes last because
		// saveButton is only assigned in setupToolbar.
		setupRecyclerView();

		setupToolbar();

		updateSaveButton();
	}

	public void updateSaveButton() {
		// Grey and unclickable while there is no adapter or no selected operation.
		if (adapter == null || adapter.getSelectedOperations() == null || adapter.getSelectedOperations().isEmpty()) {
			//disable button
			saveButton.setTextColor(getResources().getColor(R.color.gray800));
			saveButton.setClickable(false);
		} else {
			//enable button
			saveButton.setTextColor(getResources().getColor(accentColor));
			saveButton.setClickable(true);
		}
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean isTablet = UiUtils.isLargeTablet(AppContextHolder.getInstance().getContext());
		boolean isHomeOwner = AppContextHolder.getInstance().getContext().getPackageName().equals("com.evnelio.homeowner");
		if (isHomeOwner) {
			if (isTablet) {
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			} else {
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}

		this.setContentView(R.layout.add_scenario_actions_activity);
		analytics = FirebaseAnalytics.getInstance(this);
		// Saved state takes precedence over the intent; a site id missing from the intent becomes
		// -1.
		if (savedInstanceState != null) {
			actions = savedInstanceState.getParcelableArrayList("scenario_actions");
			siteId = savedInstanceState.getLong("site_id");
		} else {
			actions = getIntent().getParcelableArrayListExtra("scenario_actions");
			siteId = getIntent().getLongExtra("site_id", -1);
		}
		// Missing actions become an empty list, so the adapter always starts from a non-null list.
		if (actions == null) {
			actions = new ArrayList<>();
		}

		// Starts the chain of icon loading, device loading and view setup.
		loadDeviceIcons();
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		// the adapter only exists once the devices have been loaded
		outState.putParcelableArrayList("scenario_actions", adapter != null ? adapter.getSelectedOperations() : actions);
		// The site id is kept so loadDevices can query the same site after recreation.
		outState.putLong("site_id", siteId);
	}
}
