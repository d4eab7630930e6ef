/*
 * Displays and edits one load-control device: its status line, power draw, temperature, schedule
 * list and excess-solar-power setting. The device, site id, time zone and starting state come from
 * the launching intent or from saved instance state. Child screens for schedules, device
 * properties and priorities report back through onActivityResult. Each change is sent to the
 * server with a Retrofit callback. Before each schedule change, the device is serialized into the
 * "backup" SharedPreferences entry so that revertBack can restore the trigger list when a save
 * fails. A 403 reply, or a child result of 100 or 101, closes this screen and passes that code to
 * the caller.
 */
package com.evnelio.homeautomation.models;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.analytics.c_2;
import com.google.android.gms.analytics.g_2;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.evnelio.common.models.DevicePriority;
import com.evnelio.common.models.DeviceStatus;
import com.evnelio.common.models.ExcessPvPriorities;
import com.evnelio.common.models.LoadActivationStateRequestBody;
import com.evnelio.common.models.LoadControlElement;
import com.evnelio.common.models.LoadDeviceExcessPVConfiguration;
import com.evnelio.common.models.LoadDeviceResponse;
import com.evnelio.common.models.LoadDeviceTrigger;
import com.evnelio.common.models.ValidationResult;
import com.evnelio.common.ui.ViewFonts.TextViewFonts.OpenSansBoldTextView;
import com.evnelio.common.utils.AppLogger;
import com.evnelio.common.utils.CommonUtils;
import com.evnelio.common.utils.Serializer;
import com.evnelio.homeautomation.activities.HomeAutomationBaseActivity;
import com.evnelio.homeautomation.activities.LoadControlDevicePropertyActivity;
import com.evnelio.homeautomation.activities.ScheduleActivity;
import com.evnelio.homeautomation.activities.SolarPrioritiesActivity;
import com.evnelio.homeautomation.views.ScheduleView;
import com.squareup.picasso.e_2;
import com.squareup.picasso.x;

import d.f.a.AppContextProvider;
import d.f.a.r.ApiCalls;
import d.f.a.r.ApiClients;
import d.f.a.w.LocaleHelper;
import d.f.a.w.LocalStrings;
import app.dashboard.charts3.NetworkChecker;
import app.dashboard.charts3.ToastHelper;
import d.f.a.w.TrackerFactory;
import d.f.b.HomeAutomationClient;
import d.f.b.R;
import d.f.b.o.LoadControlConstants;
import d.f.b.v.RefreshManager;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Converter;
import retrofit2.Response;

/**
 * Shared-element transitions are postponed in onCreate until the device icon has been set, so the
 * list-to-details animation starts with the final image.
 */
public class LoadControlDeviceDetails extends HomeAutomationBaseActivity {

	/**
	 * Used as the request code when excess-PV active days come back with the chosen day list;
	 * onActivityResult handles it like the other request codes.
	 */
	public static final int EXCESS_SOLAR_POWER_RESULT_CODE = 15;
	/**
	 * Extra and saved-state key for the serialized LoadControlElement; the same key carries the
	 * device back to the caller in onBackPressed.
	 */
	public static final String ARG_DEVICE_DETAILS = "Device_Details";
	/**
	 * Key for the LoadControlExpandingButton.State the caller showed; it decides whether a first
	 * schedule or an enabled excess PV also switches the device to AUTO.
	 */
	public static final String ARG_DEVICE_STATE = "device_state";
	private static final int REQUEST_NEW_SCHEDULE = 12;
	private static final int REQUEST_EDIT_SCHEDULE = 13;
	/**
	 * Request code for the device property screen; its result replaces name, icon, rated power and
	 * minimum on-time in the local device config.
	 */
	private static final int EDIT_DEVICE_OPTION = 14;
	/**
	 * Request code for the priorities screen; after it returns, the excess-PV flag is reloaded
	 * from the server whatever the result code was.
	 */
	public static final int REQUEST_CODE_PRIORITY = 16;
	public static final String SHARED_ELEMENT_LOAD_CONTROL_TEXT = "shared_element_load_control_text";
	public static final String SHARED_ELEMENT_LOAD_CONTROL_IMAGE_EDIT = "shared_element_load_control_image_edit";
	/**
	 * Read by the trigger-save callback; when it is true and the device was OFF, a successful save
	 * is followed by a delayed AUTO activation request.
	 */
	private Boolean isFirstSchedule = false;

	/********************** Excess Solar Power **************************/
	private TextView excessSolarPowerHeader;
	/**
	 * Shown only when the caller passed ExcessPVSupported as true.
	 */
	private LinearLayout excessSolarPowerWrapper;
	private ToggleButton excessSolarPowerToggleButton;
	private TextView excessSolarPowerTextPriority;
	private LinearLayout excessSolarPowerFirstRowLayout;
	/**
	 * Read-only text shown in view-only mode in place of the toggle; it shows the current
	 * excess-PV flag.
	 */
	private TextView EnablePVTextView;
	/**
	 * Restored from the intent or saved state and written back in onSaveInstanceState, so it
	 * survives rotation.
	 */
	private boolean excessPVSupported;
	private boolean isExcessPVSupported;
	/**
	 * Created lazily by showExcessProgress; onPause dismisses it and sets it to null, so a new one
	 * is built the next time.
	 */
	private ProgressDialog excessSolarPowerToggleChangeProgress;
	/**
	 * Pending excess-PV configuration sent in the last PUT; it is copied into the device only on a
	 * successful response and is cleared after every non-null response.
	 */
	private LoadDeviceExcessPVConfiguration mUpdatedDeviceExcessPV = null;
	/*********************************************************************/
	private boolean viewOnlyMode;
	/**
	 * Most recent excess-PV PUT; it is cancelled before a new one starts, so only the latest
	 * toggle change can update the screen.
	 */
	private Call<ValidationResult> mPutLoadDeviceExcessPVCall;
	private ImageView deviceIcon;
	private TextView deviceName;
	private TextView deviceTemp;
	private TextView deviceTempUnit;
	private View deviceTempWrapper;
	private TextView deviceTempTitle;
	private ImageButton deviceEdit;
	private Long siteID;
	/**
	 * List position of the device on the caller's screen, returned unchanged so the caller can
	 * replace the right entry.
	 */
	private Integer devicePosition;
	/**
	 * Site time zone used to format schedule start and end times in the status line.
	 */
	private TimeZone timeZone;
	private LoadControlElement device;
	private Button addSchedButton;
	private ProgressDialog saveDialog;
	/**
	 * State the caller showed for the device; used only to decide whether to send the AUTO
	 * activation after a change.
	 */
	private LoadControlExpandingButton.State currentState;
	private LinearLayout SchedulesLayout;
	private TextView schedulesHeaderText;
	private LinearLayout schedulesView;
	private View noScheduleView;
	private LinearLayout statusLayout;
	private ImageView deviceDetailstatusImage;
	private OpenSansBoldTextView deviceDetailStatus_1;
	private OpenSansBoldTextView deviceDetailStatus_2;
	private FirebaseAnalytics mFirebaseAnalytics;
	private LinearLayout powerUsageView;
	private TextView powerUsageViewText;
	private Locale locale;
	private g_2 tracker;


	/**
	 * The match position comes from a literal lastIndexOf, then the tail is changed with a regex
	 * replaceFirst. Example: text "on-off-on", regex "on", replacement "ON" gives lastIndex 7,
	 * tail "on" becomes "ON", result "on-off-ON". If there is no literal match, the text comes
	 * back unchanged.
	 */
	private String replaceLast(String text, String regex, String replacement) {
		int lastIndex = text.lastIndexOf(regex);
		if (lastIndex < 0) {
			return text;
		}

		String end = text.substring(lastIndex).replaceFirst(regex, replacement);
		return text.substring(0, lastIndex) + end;
	}

	/**
	 * Sets the whole window's layout direction to right-to-left on API 17 and later; older
	 * versions keep their default direction.
	 */
	private void forceRTLIfSupported() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			getWindow().getDecorView().setLayoutDirection(android.util.LayoutDirection.RTL);
		}
	}

	/**
	 * The power row needs all three: a status, a level above zero (the device is on) and a meter
	 * reading. Otherwise the row is hidden, so an off device never shows a stale wattage.
	 */
	private void initPowerUsageView() {
		powerUsageView = (LinearLayout) findViewById(R.id.load_device_power_usage_wrapper);
		powerUsageViewText = (TextView) findViewById(R.id.load_device_power_usage_text);

		if ((device.getStatus() != null) && (device.getStatus().getLevel() > 0) &&
				(device.getStatus().getActivePowerMeter() != null)) {
			powerUsageView.setVisibility(View.VISIBLE);
			powerUsageViewText.setText(LocalStrings.d().a("API_LoadControl_Power_Usage", String.valueOf(device.getStatus().getActivePowerMeter())));
		} else {
			powerUsageView.setVisibility(View.GONE);
		}
	}

	/**
	 * Binds the excess-solar views and sets their visibility through setExcessPV. The toggle
	 * listener and the clickable priorities link are attached only when the device has an
	 * excess-PV configuration with a non-null flag, so an unconfigured device shows a toggle that
	 * does nothing.
	 */
	private void initExcessSolarPowerView() {

		excessSolarPowerHeader = (TextView) findViewById(R.id.excess_solar_power_header);
		excessSolarPowerHeader.setText(LocalStrings.d().a("API_LoadControl_Excess_Header"));
		excessSolarPowerWrapper = (LinearLayout) findViewById(R.id.excess_solar_power_wrapper);
		excessSolarPowerToggleButton = (ToggleButton) findViewById(R.id.excess_solar_power_toggle_button);
		excessSolarPowerFirstRowLayout = (LinearLayout) findViewById(R.id.first_row_layout);
		excessSolarPowerTextPriority = (TextView) findViewById(R.id.excess_solar_power_text);
		EnablePVTextView = (TextView) findViewById(R.id.enable_pv_text);

		// Must run after the views above are bound, because it sets their visibility and text.
		setExcessPV();

		boolean isExcessPVConfigured = (device.getDeviceExcessPVConfiguration() != null && device.getDeviceExcessPVConfiguration().isUseExcessPV() != null);
		excessSolarPowerWrapper.setVisibility(excessPVSupported ? View.VISIBLE : View.GONE);

		// updateExcessSolarPowerView runs before the listener is attached, so setting the toggle
		// to its starting value does not send a request.
		if (isExcessPVConfigured) {
			updateExcessSolarPowerView();

			excessSolarPowerToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

					// The toggle stays disabled until the callback re-enables it, which stops a
					// second change while a request is running.
					excessSolarPowerToggleButton.setEnabled(false);

					showExcessProgress();

					// Cancelling the older call makes its onFailure see isCanceled and return at
					// once, so a stale reply never changes the toggle.
					if (mPutLoadDeviceExcessPVCall != null) {
						mPutLoadDeviceExcessPVCall.cancel();
					}

					// Works on a copy so that the device keeps its old configuration until the
					// server accepts the change; the failure path restores the toggle from that
					// old value.
					mUpdatedDeviceExcessPV = new LoadDeviceExcessPVConfiguration(device.getDeviceExcessPVConfiguration());
					mUpdatedDeviceExcessPV.setUseExcessPV(isChecked);
					ValidationResult vResult = new ValidationResult();
					vResult.setStatus("Passed");

					//Tracking: Change Excess PV State

					c_2 event = new c_2("Home Automation", "Change Excess PV State");
					event.c(mUpdatedDeviceExcessPV.isUseExcessPV() ? "ENABLE" : "DISABLE");
					event.a(siteID.longValue());
					tracker.a(event.a());

					Bundle bundle;
					bundle = new Bundle();
					bundle.putString("action", mUpdatedDeviceExcessPV.isUseExcessPV() ? "ENABLE" : "DISABLE");
					bundle.putString("label", "" + String.valueOf(siteID));
					mFirebaseAnalytics.a("HA_Change_Excess_PV_State", bundle);
					// Passes the site, device name and change reason to RefreshManager before the
					// PUT; the success callback calls RefreshManager again with no arguments.
					RefreshManager.d().b(LoadControlDeviceDetails.this, siteID.longValue(), device.getDeviceName(), "Excess PV Change" );

					// The PUT is keyed by site id and the device's reporter id; the reply goes to
					// mUpdateDeviceExcessPVCallback.
					mPutLoadDeviceExcessPVCall = HomeAutomationClient.n().q().a(siteID, device.getReporterId(), mUpdatedDeviceExcessPV);
					ApiCalls.a(mPutLoadDeviceExcessPVCall, mUpdateDeviceExcessPVCallback);
				}
			});

			// Only the last word of this text becomes a tappable link that opens the priorities
			// screen.
			String priorities = LocalStrings.d().a(LocalStrings.z);
			SpannableString spannableString = new SpannableString(priorities);
			ClickableSpan clickableSpan = new ClickableSpan() {
				@Override
				public void onClick(View widget) {

					// new activity here
					Intent intent = new Intent(LoadControlDeviceDetails.this, SolarPrioritiesActivity.class);
					intent.putExtra("site_id", siteID);
					startActivityForResult(intent, REQUEST_CODE_PRIORITY);
					//Tracking: Open Priorities

					c_2 event = new c_2("Home Automation", "Open Priorities");
					event.c("Device");
					tracker.a(event.a());
					Bundle bundle = new Bundle();
					bundle.putString("action", "Device");
					mFirebaseAnalytics.a("HA_Open_Priorities", bundle);

				}
			};
			// The span runs from after the last space to the end. Example: "Set priorities here"
			// has its last space at 14, so the span covers indices 15 to 19, the word "here". With
			// no space, lastIndexOf gives -1 and the span covers the whole text.
			spannableString.setSpan(clickableSpan, priorities.lastIndexOf(' ') + 1, priorities.length(), 0);
			spannableString.setSpan(new ForegroundColorSpan(androidx.core.content.a.a(AppContextProvider.f().b(), R.color.load_control_gain_control)), priorities.lastIndexOf(' ') + 1, priorities.length(), 0);

			// LinkMovementMethod is required, or the TextView ignores taps on the ClickableSpan.
			excessSolarPowerTextPriority.setMovementMethod(LinkMovementMethod.getInstance());
			excessSolarPowerTextPriority.setText(spannableString);
		}
	}

	/**
	 * Handles the reply to an excess-PV PUT, from either the toggle or the active-days result.
	 * Each path that returns to the screen re-enables the toggle and dismisses the progress
	 * dialog.
	 */
	private Callback<ValidationResult> mUpdateDeviceExcessPVCallback = new Callback<ValidationResult>() {

		@Override
		public void onFailure(Call<ValidationResult> call, Throwable t) {
			// A cancelled call was replaced by a newer one, so nothing is shown or tracked for it.
			if (!call.isCanceled()) {
				if (excessSolarPowerToggleChangeProgress != null && excessSolarPowerToggleChangeProgress.isShowing()) {
					excessSolarPowerToggleChangeProgress.dismiss();
				}

				// The dialog is dismissed first so it does not outlive a finishing activity; after
				// that the views are no longer touched.
				if (isFinishing()) {
					return;
				}

				excessSolarPowerToggleButton.setEnabled(true);

				t.printStackTrace();

				String errorMessage = LocalStrings.d().a("API_LoadControl_Schedule_Failed_to_Update_Error");
				// When the network check fails, a lowercase no-connection note is added, for
				// example "Failed to update - no internet connection".
				if (!NetworkChecker.a().a(AppContextProvider.f().b())) {
					errorMessage = String.format("%s - %s", errorMessage, LocalStrings.d().a("API_List_No_Internet_Connection").toLowerCase());
				}

				// Tracking: Error -> PV Excess

				c_2 event = new c_2("Error", "Excess PV");
				event.c(String.format("%s, %s", errorMessage, t.getMessage()));
				event.a(siteID.longValue());
				tracker.a(event.a());
				Bundle bundle_error = new Bundle();
				bundle_error.putString("info", String.format("%s, %s", errorMessage, t.getMessage()));
				bundle_error.putString("label", "" + String.valueOf(siteID));
				mFirebaseAnalytics.a("Error_Excess_PV", bundle_error);

				ToastHelper.a().a(errorMessage, Toast.LENGTH_LONG);
				// Resets the toggle from the device's unchanged configuration, undoing the user's
				// switch on screen.
				updateExcessSolarPowerView();
				mUpdatedDeviceExcessPV = null;
			}
		}

		@Override
		public void onResponse(Call<ValidationResult> call, Response<ValidationResult> response) {
			if (excessSolarPowerToggleChangeProgress != null && excessSolarPowerToggleChangeProgress.isShowing()) {
				excessSolarPowerToggleChangeProgress.dismiss();
			}

			if (isFinishing()) {
				return;
			}

			excessSolarPowerToggleButton.setEnabled(true);

			// A null response only logs and tracks the error; the toggle is re-enabled but keeps
			// its state, and mUpdatedDeviceExcessPV stays set.
			if (response != null) {
				if (response.isSuccessful()) {

					RefreshManager.d().b();

					// The device takes the pending configuration only here, after the server
					// accepted it.
					if ((device != null) && (mUpdatedDeviceExcessPV != null)) {
						device.setDeviceExcessPVConfiguration(mUpdatedDeviceExcessPV);
						updateExcessSolarPowerView();

						// Switches the device to AUTO only when all hold: the trigger list is
						// empty, the active trigger is MANUAL, the caller showed it OFF and excess
						// PV was just enabled. Without a schedule, this lets excess PV turn the
						// device on.
						if (device.getDeviceTriggers() != null
								&& device.getDeviceTriggers().size() == 0
								&& device.getStatus() != null && "MANUAL".equalsIgnoreCase(device.getStatus().getActiveTrigger())
								&& currentState == LoadControlExpandingButton.State.OFF
								&& mUpdatedDeviceExcessPV.isUseExcessPV()) {
							sendLoadDeviceActionStateAfterTrigger(new LoadActivationStateRequestBody("AUTO", null, null), siteID, device.getReporterId());
						}
					}

				} else {
					String failedToUpdateExcessPVError = LocalStrings.d().a("API_LoadControl_Activate_Failed_to_Change_Configuration");
					AppLogger.b("unSuccessful: " + response.code());

					// A 403 ends the screen with result 100, the same code this screen passes on
					// when a child returns 100.
					if (response.code() == 403) {
						setResult(100);
						finish();
						return;

					} else if (response.errorBody() != null) {

						// Error bodies are parsed with the API client's ValidationResult converter
						// to get a localized message from the server.
						Converter<ResponseBody, ValidationResult> errorConverter =
								ApiClients.n().c().responseBodyConverter(ValidationResult.class, new Annotation[0]);

						try {
							ValidationResult vResult = errorConverter.convert(response.errorBody());
							failedToUpdateExcessPVError = vResult.getLocalizedErrorDescription();
						} catch (IOException e) {
							e.printStackTrace();
						}

						// Tracking: Error -> PV Excess
						c_2 event = new c_2("Error", "Excess PV");
						event.c(response.message());
						event.a(siteID.longValue());
						tracker.a(event.a());
						Bundle bundle_error = new Bundle();
						bundle_error.putString("info", response.message());
						bundle_error.putString("label", "" + String.valueOf(siteID));
						mFirebaseAnalytics.a("Error_Excess_PV", bundle_error);

						// An empty server message falls back to CommonUtils.f(); any other message
						// is shown as a long toast.
						if (TextUtils.isEmpty(failedToUpdateExcessPVError)) {
							CommonUtils.f();

						} else {
							ToastHelper.a().a(failedToUpdateExcessPVError, Toast.LENGTH_LONG);
						}
					} else {
						CommonUtils.f();
					}
				}
				// On any non-null reply, the toggle is redrawn from the device, so a rejected
				// change shows the old value again.
				updateExcessSolarPowerView();
				mUpdatedDeviceExcessPV = null;
			} else {
				AppLogger.b("unSuccessful: response was null");

				// Tracking: Error -> PV Excess
				c_2 event = new c_2("Error", "Excess PV");
				event.c("Response was null");
				event.a(siteID.longValue());
				tracker.a(event.a());
				Bundle bundle_error = new Bundle();
				bundle_error.putString("info", "Response was null");
				bundle_error.putString("label", "" + String.valueOf(siteID));
				mFirebaseAnalytics.a("Error_Excess_PV", bundle_error);
			}
		}
	};

	/**
	 * Requires a non-null excess-PV configuration with a non-null flag; both callers check this
	 * first, through isExcessPVConfigured or the success path.
	 */
	private void updateExcessSolarPowerView() {
		excessSolarPowerToggleButton.setChecked(device.getDeviceExcessPVConfiguration().isUseExcessPV());
		setupDayButtons(device.getDeviceExcessPVConfiguration().getExcessPVActiveDays());
	}

	/**
	 * Positions a calendar at the first day of the week for the app locale and builds short and
	 * full day-name formats, one localized and one in US English.
	 */
	private void setupDayButtons(List<String> scheduledDays) {
		Calendar currentDay = Calendar.getInstance(locale);

		SimpleDateFormat dayNameFormat = new SimpleDateFormat("EEE", locale);

		SimpleDateFormat dayNameEnFormat = new SimpleDateFormat("EEEE", Locale.US);

		currentDay.set(Calendar.DAY_OF_WEEK, currentDay.getFirstDayOfWeek());
	}

	/**
	 * Returns the possibly edited device and its list position with RESULT_OK, so the caller can
	 * update its list without reloading.
	 */
	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.putExtra(ARG_DEVICE_DETAILS, device);
		intent.putExtra("position", devicePosition);

		if (device != null) {
			intent.putExtra(ARG_DEVICE_DETAILS, device);
		}
		setResult(Activity.RESULT_OK, intent);
		// finishAfterTransition plays the shared-element return animation on Lollipop and later;
		// older versions just finish.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			finishAfterTransition();
		} else {
			finish();
		}
	}

	/**
	 * Reads the device and site from saved state or the intent, binds the views and builds the
	 * toolbar. It sets the icon, which starts the postponed transition, then draws the schedules
	 * and localizes labels. Most of this expects device to be set by one of the two sources.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Postponed here and started again only in the icon callbacks or the fallback branch
		// below.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			postponeEnterTransition();
		}
		setContentView(R.layout.activity_load_control_device_details);
		forceRTLIfSupported();
		// The locale here is used for day-name formatting; setDeviceStatusLine gets its own
		// locale.
		locale = LocaleHelper.c().b(AppContextProvider.f().b());

		tracker = TrackerFactory.b().a();

		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		// Saved state takes precedence, so after rotation the edited device is used and not the
		// original intent extra.
		if (savedInstanceState != null) {
			//if exist after rotation
			viewOnlyMode = savedInstanceState.getBoolean("VIEW_ONLY_MODE", false);
			// These keys match the ones written in onSaveInstanceState.
			excessPVSupported = savedInstanceState.getBoolean("ExcessPVSupported", false);
			device = (LoadControlElement) savedInstanceState.getSerializable(ARG_DEVICE_DETAILS);
			devicePosition = savedInstanceState.getInt("position", -1);
			currentState = (LoadControlExpandingButton.State) savedInstanceState.getSerializable(ARG_DEVICE_STATE);
			siteID = savedInstanceState.getLong("site_id", 0L);
			timeZone = (TimeZone) savedInstanceState.getSerializable("time_zone");

		} else if (getIntent() != null && getIntent().hasExtra("site_id")) {
			//if exist in first time
			viewOnlyMode = getIntent().getBooleanExtra("VIEW_ONLY_MODE", false);
			// Defaults: view-only false, position -1, site id 0 when the extras are absent.
			excessPVSupported = getIntent().getBooleanExtra("ExcessPVSupported", false);
			device = (LoadControlElement) getIntent().getSerializableExtra(ARG_DEVICE_DETAILS);
			devicePosition = getIntent().getIntExtra("position", -1);
			currentState = (LoadControlExpandingButton.State) getIntent().getSerializableExtra(ARG_DEVICE_STATE);
			siteID = getIntent().getLongExtra("site_id", 0L);
			timeZone = (TimeZone) getIntent().getSerializableExtra("time_zone");

		} else {
			// Neither source had data, so the fields keep their defaults.
			AppLogger.b("nothing exist");
		}

		// The empty-schedule placeholder opens the schedule editor like the add button, but it is
		// disabled in view-only mode.
		noScheduleView = findViewById(R.id.no_schedule_add_schedule_wrapper);
		noScheduleView.setEnabled(!viewOnlyMode);
		noScheduleView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoadControlDeviceDetails.this, ScheduleActivity.class);
				intent.putExtra("device name", device.getDeviceName());
				startActivityForResult(intent, REQUEST_NEW_SCHEDULE);
			}
		});

		deviceDetailStatus_1 = (OpenSansBoldTextView) findViewById(R.id.load_device_text_status_1);
		deviceDetailStatus_2 = (OpenSansBoldTextView) findViewById(R.id.load_device_text_status_2);
		deviceDetailstatusImage = (ImageView) findViewById(R.id.load_device_status_image);
		statusLayout = (LinearLayout) findViewById(R.id.load_device_status_wrapper);
		schedulesView = (LinearLayout) findViewById(R.id.schedules_wrapper);
		SchedulesLayout = (LinearLayout) findViewById(R.id.schedules_list);
		schedulesHeaderText = (TextView) findViewById(R.id.schedules_header);
		schedulesHeaderText.setText(LocalStrings.d().a("API_LoadControl_Schedule_Header").toUpperCase());
		initPowerUsageView();
		initExcessSolarPowerView();

		addSchedButton = (Button) findViewById(R.id.schedule_add_button);
		addSchedButton.setVisibility(viewOnlyMode ? View.GONE : View.VISIBLE);
		addSchedButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// At most four schedules: taps do nothing once the list has four entries, and
				// localize changes the button text to the max-schedules message.
				if (device.getDeviceTriggers().size() < 4) {
					Intent intent = new Intent(LoadControlDeviceDetails.this, ScheduleActivity.class);
					intent.putExtra("device name", device.getDeviceName());
					startActivityForResult(intent, REQUEST_NEW_SCHEDULE);
				}
			}
		});
		// True only when the device starts with no schedules; a new schedule sets it true again in
		// onActivityResult.
		isFirstSchedule = device.getDeviceTriggers().size() == 0;
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setDeviceStatusLine();
		setSupportActionBar(toolbar);
		getSupportActionBar().f(false);
		getSupportActionBar().d(true);
		getSupportActionBar().g(true);
		getSupportActionBar().a("");


		// The title is cleared and a custom toolbar layout is inflated in its place; WRAP_CONTENT
		// lets the toolbar grow to fit that layout.
		final androidx.appcompat.app.a ab = getSupportActionBar();
		ab.f(false);
		ab.g(false);
		toolbar.setBackgroundColor(getResources().getColor(R.color.White));
		ab.a(LayoutInflater.from(this).inflate(R.layout.load_control_details_toolbar, null));
		ab.e(true);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) toolbar.getLayoutParams();
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		toolbar.setLayoutParams(params);

		deviceName = (TextView) findViewById(R.id.load_device_name);
		deviceIcon = (ImageView) findViewById(R.id.deviceIcon);
		deviceTempWrapper = findViewById(R.id.load_control_temperature_wrapper);
		deviceTempTitle = (TextView) findViewById(R.id.load_control_temperature_title);
		deviceTemp = (TextView) findViewById(R.id.load_control_temperature);
		deviceTempUnit = (TextView) findViewById(R.id.load_control_temperature_unit);

		// These names must match those the list screen used for the shared elements, or the enter
		// transition finds no views.
		if (Build.VERSION.SDK_INT >= 21) {
			deviceIcon.setTransitionName("load_control_shared_image");
			deviceName.setTransitionName(SHARED_ELEMENT_LOAD_CONTROL_TEXT);
		}
		String iconName = device.getConfig().getIconName();
		// A remote icon is loaded only when the name is non-empty and listed in
		// LoadDeviceResponse.icons; otherwise the bundled device_ico is used.
		if (!TextUtils.isEmpty(iconName) && LoadDeviceResponse.icons != null && LoadDeviceResponse.icons.containsKey(iconName)) {

			// The icon URL joins the client base address, after CommonUtils.a on it, with the path
			// from the icons map.
			String url = CommonUtils.a(HomeAutomationClient.n().f, "/", "") + LoadDeviceResponse.icons.get(iconName);
			x creator = ApiClients.o().a(url);
			creator.a(R.drawable.device_ico);
			creator.d();

			creator.b();
			// Success and error both start the postponed transition, so a failed download does not
			// leave the screen waiting.
			creator.a(deviceIcon, new e_2() {

				@Override
				public void onSuccess() {

					if (Build.VERSION.SDK_INT >= 21) {
						startPostponedEnterTransition();
					}
				}

				@Override
				public void onError(Exception e) {
					if (Build.VERSION.SDK_INT >= 21) {
						startPostponedEnterTransition();
					}
				}
			});
		} else {
			// No network load here, so the transition starts at once.
			deviceIcon.setImageResource(R.drawable.device_ico);
			if (Build.VERSION.SDK_INT >= 21) {
				startPostponedEnterTransition();
			}
		}

		// The property screen gets the device, mode, position and site, and its result comes back
		// under EDIT_DEVICE_OPTION.
		deviceEdit = (ImageButton) findViewById(R.id.device_edit_button);
		deviceEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoadControlDeviceDetails.this, LoadControlDevicePropertyActivity.class);
				intent.putExtra(ARG_DEVICE_DETAILS, device);
				intent.putExtra("VIEW_ONLY_MODE", viewOnlyMode);
				intent.putExtra("position", devicePosition);
				intent.putExtra("site_id", siteID);

				if (Build.VERSION.SDK_INT >= 21) {
					// The icon is given the edit screen's shared-element name before launch;
					// onStart restores the list name after 100 ms.
					deviceIcon.setTransitionName(SHARED_ELEMENT_LOAD_CONTROL_IMAGE_EDIT);
					c.h.l.d_2 imagePair = c.h.l.d_2.a(deviceIcon, SHARED_ELEMENT_LOAD_CONTROL_IMAGE_EDIT);

					androidx.core.app.c_2 options =
							androidx.core.app.c_2.a(LoadControlDeviceDetails.this, imagePair);
					startActivityForResult(intent, EDIT_DEVICE_OPTION, options.a());
				} else {

					startActivityForResult(intent, EDIT_DEVICE_OPTION);
				}

			}
		});

		// Sets the add-button text for fewer than or more than four schedules; localize at the end
		// of onCreate sets the text again by the under-four rule.
		if (device.getDeviceTriggers().size() != 4) {
			addSchedButton.setText(LocalStrings.d().a("API_LoadControl_Schedule_Add_Schedule"));
			addSchedButton.setTextColor(getResources().getColor(R.color.action_red));

		}

		deviceName.setText(device.getConfig().getDeviceName());

		// Temperature is shown only when the status has a measured value; CommonUtils.a turns its
		// integer part into the number displayed, with the app's unit label beside it.
		if (device.getStatus() != null && device.getStatus().getMeasuredTemperature() != null) {
			deviceTempWrapper.setVisibility(View.VISIBLE);

			int temperature = CommonUtils.a(device.getStatus().getMeasuredTemperature().intValue());
			deviceTempTitle.setText(LocalStrings.d().a("API_LoadControl_Device_Temperature_Text") + " ");
			deviceTemp.setText(Integer.toString(temperature));
			deviceTempUnit.setText(LocaleHelper.c().f(getApplicationContext()));
		} else {
			deviceTempWrapper.setVisibility(View.GONE);
		}

		// setupScheduleView must come before localize, which sets texts on the views that
		// setupScheduleView shows or hides.
		setupScheduleView();
		localize();
	}

	/**
	 * Sets texts and colours that depend on view-only mode and on the schedule count. Called again
	 * after a schedule is added or deleted, so the add button follows the four-schedule limit.
	 */
	private void localize() {

		TextView noScheduleTextView = (TextView) findViewById(R.id.no_schedule_add_Schedule_label);
		// View-only users see a grey no-schedule message; editors see an accent tap-to-add prompt.
		noScheduleTextView.setText(viewOnlyMode ? LocalStrings.d().a("API_LoadControl_Schedule_No_Schedule_Set") : LocalStrings.d().a("API_LoadControl_Schedule_Tap_To_Add"));
		noScheduleTextView.setTextColor(viewOnlyMode ? getResources().getColor(R.color.load_control_standard_gray_label) : getResources().getColor(R.color.accent));
		if (device.getDeviceTriggers().size() < 4) {
			addSchedButton.setText(LocalStrings.d().a("API_LoadControl_Schedule_Add_Schedule"));
			addSchedButton.setTextColor(getResources().getColor(R.color.action_red));

		} else {
			addSchedButton.setText(LocalStrings.d().a("API_LoadControl_Device_Max_Schedules_Set"));
			addSchedButton.setTextColor(getResources().getColor(R.color.load_control_standard_gray_label));

		}
	}

	/**
	 * The toolbar's home arrow goes through onBackPressed, so it also returns the device to the
	 * caller.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home: {

				onBackPressed();
				return true;
			}

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {

		// A showing dialog is dismissed before pause so it does not leak the window; setting it to
		// null forces a new dialog next time.
		if (excessSolarPowerToggleChangeProgress != null && excessSolarPowerToggleChangeProgress.isShowing()) {
			excessSolarPowerToggleChangeProgress.dismiss();
		}
		excessSolarPowerToggleChangeProgress = null;

		super.onPause();
	}

	/**
	 * Stores every value onCreate reads back after rotation, under the same keys.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("VIEW_ONLY_MODE", viewOnlyMode);
		outState.putBoolean("ExcessPVSupported", excessPVSupported);
		outState.putSerializable(ARG_DEVICE_DETAILS, device);
		outState.putInt("position", devicePosition);
		outState.putSerializable(ARG_DEVICE_STATE, currentState);
		outState.putLong("site_id", siteID);
		outState.putSerializable("time_zone", timeZone);
	}

	/**
	 * After 100 ms, resets the icon's shared-element name to the list name that the edit click
	 * replaced, so the return animation to the list matches again.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {

				if (Build.VERSION.SDK_INT >= 21) {
					deviceIcon.setTransitionName("load_control_shared_image");
				}
			}
		}, 100);
	}

	/**
	 * Results 100 and 101 close this screen and pass the code on. Otherwise, RESULT_OK or 43
	 * carries data to apply, where 43 from the schedule editor means delete. The priorities
	 * request code also reloads the excess-PV flag for any other result.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode != 100 && resultCode != 101) {
			if (resultCode == Activity.RESULT_OK || resultCode == 43) {
				// Read for every request code, including those that do not use a trigger.
				final LoadDeviceTrigger trigger = (LoadDeviceTrigger) data.getSerializableExtra("device_trigger");

				// Snapshot of the device before any change, committed at once, so revertBack can
				// restore the trigger list if the save that follows fails.
				SharedPreferences settings_backup = getSharedPreferences("backup", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor_backup = settings_backup.edit();

				try {
					editor_backup.putString("backup", Serializer.a(device));
				} catch (IOException e) {
					e.printStackTrace();
				}
				editor_backup.commit();

				switch (requestCode) {

					// The new trigger is appended and the whole list is sent. isFirstSchedule true
					// means a device the caller showed OFF is switched to AUTO once the save
					// succeeds.
					case REQUEST_NEW_SCHEDULE:
						device.getDeviceTriggers().add(trigger);

						isFirstSchedule = true;
						sendUpdateDeviceTriggersRequest();

						setupScheduleView();
						localize();
						break;

					// The trigger id is its list position, set by setupScheduleView, so it picks
					// the entry to delete or replace.
					case REQUEST_EDIT_SCHEDULE:
						if (resultCode == 43) {
							device.getDeviceTriggers().remove(trigger.getId());
							localize();
						} else {
							// Not followed by localize, since replacing a schedule does not change
							// the count.
							device.getDeviceTriggers().set(trigger.getId(), trigger);
						}

						sendUpdateDeviceTriggersRequest();
						setupScheduleView();
						break;

					// The icon is reloaded from the new icon name; the name text view is updated
					// first and then copied back into the config.
					case EDIT_DEVICE_OPTION:
						LoadControlElement updatedDevice = (LoadControlElement) data.getSerializableExtra(ARG_DEVICE_DETAILS);
						deviceName.setText(updatedDevice.getConfig().getDeviceName());
						String url = CommonUtils.a(HomeAutomationClient.n().f, "/", "") + LoadDeviceResponse.icons.get(updatedDevice.getConfig().getIconName());

						x creator = ApiClients.o().a(url);
						creator.d();
						creator.b();
						creator.a(R.drawable.device_ico);
						creator.a(deviceIcon);

						device.getConfig().setDeviceName(deviceName.getText().toString());
						device.getConfig().setIconName(updatedDevice.getConfig().getIconName());
						device.getConfig().setRatedPower(updatedDevice.getConfig().getRatedPower());
						device.getConfig().setMinOnTime(updatedDevice.getConfig().getMinOnTime());
						// Called after the config setters, so the device model reflects the new
						// name, icon, power and on-time.
						device.updateConfigToModel();
						break;

					// The active days come back under ARG_SCHEDULED_DAYS, and excess PV is turned
					// on with them. The result uses the same PUT and callback as the toggle.
					case EXCESS_SOLAR_POWER_RESULT_CODE:
						ArrayList<String> scheduledDays = data.getStringArrayListExtra("ARG_SCHEDULED_DAYS");
						mUpdatedDeviceExcessPV = new LoadDeviceExcessPVConfiguration(device.getDeviceExcessPVConfiguration());
						mUpdatedDeviceExcessPV.setExcessPVActiveDays(scheduledDays);
						mUpdatedDeviceExcessPV.setUseExcessPV(true);

						// Cancels a running excess-PV PUT so only this newer configuration can
						// update the screen.
						if (mPutLoadDeviceExcessPVCall != null) {
							mPutLoadDeviceExcessPVCall.cancel();
						}

						ValidationResult vResult = new ValidationResult();
						vResult.setStatus("Passed");

						//Tracking
						c_2 event = new c_2("Home Automation", "Edit Excess PV");
						event.c("");
						event.a(siteID.longValue());
						tracker.a(event.a());
						Bundle bundle = new Bundle();
						bundle.putString("label", ""+ siteID);
						mFirebaseAnalytics.a("HA_Edit_Excess_PV", bundle);
						RefreshManager.d().b(LoadControlDeviceDetails.this, siteID.longValue(), device.getDeviceName(), "Excess PV Change");
						mPutLoadDeviceExcessPVCall = HomeAutomationClient.n().q().a(siteID, device.getReporterId(), mUpdatedDeviceExcessPV);
						ApiCalls.a(mPutLoadDeviceExcessPVCall, mUpdateDeviceExcessPVCallback);
						break;

					default:
						break;
				}
			}

			// The priorities screen can change this device's excess-PV flag, so it is fetched
			// again from the server.
			if (requestCode == REQUEST_CODE_PRIORITY) {
				HomeAutomationClient.n().q().d(siteID).enqueue(new Callback<ExcessPvPriorities>() {
					@Override
					public void onResponse(Call<ExcessPvPriorities> call, Response<ExcessPvPriorities> response) {
						// Unsuccessful replies or a missing device list leave the toggle as it is;
						// failures are ignored.
						if (!response.isSuccessful() || response.body().getDevices() == null) {
							return;
						}
						List<DevicePriority> devicePriority = response.body().getDevices();
						for (DevicePriority priority : devicePriority) {
							// Matches on reporter id. setChecked calls the toggle's change
							// listener when the value differs, and that listener sends the new
							// setting to the server.
							if (priority.getDeviceId() == device.getReporterId().longValue()) {
								excessSolarPowerToggleButton.setChecked(priority.getExcessPVEnabled());
							}
						}
					}

					@Override
					public void onFailure(Call<ExcessPvPriorities> call, Throwable t) {

					}
				});
			}
		} else {
			// Passes the child's 100 or 101 result up to this screen's caller.
			setResult(resultCode);
			finish();
		}
	}

	/**
	 * Handles the reply to a full trigger-list save. Failures restore the list from the backup
	 * with revertBack, and success may follow with the AUTO activation.
	 */
	private Callback<ValidationResult> mLoadTriggersRequestCallback = new Callback<ValidationResult>() {

		@Override
		public void onFailure(Call<ValidationResult> call, Throwable t) {
			// Fills in the stack trace of the throwable before its message is tracked.
			t.fillInStackTrace();

			if (saveDialog != null && saveDialog.isShowing()) {
				saveDialog.dismiss();
			}
			revertBack();

			// Tracking: Error -> Update Triggers
			c_2 event = new c_2("Error", "Update Triggers");
			event.c(t.getMessage());
			tracker.a(event.a());
			Bundle bundle_error = new Bundle();
			bundle_error.putString("info", t.getMessage());
			mFirebaseAnalytics.a("Error_Update_Triggers", bundle_error);
		}

		@Override
		public void onResponse(Call<ValidationResult> call, Response<ValidationResult> response) {
			// Dismissing can throw if the window is gone; finally still clears the field, so
			// sendUpdateDeviceTriggersRequest creates a new dialog.
			try {
				if (saveDialog != null && saveDialog.isShowing()) {
					saveDialog.dismiss();
				}
			} catch (Exception e) {
			} finally {
				saveDialog = null;
			}
			if (response != null) {
				if (response.isSuccessful()) {

					RefreshManager.d().b();

					// Sent only when a schedule was added to a device with none, or the device had
					// none at start, and the caller showed it OFF.
					if (isFirstSchedule && currentState == LoadControlExpandingButton.State.OFF) {
						sendLoadDeviceActionStateAfterTrigger(new LoadActivationStateRequestBody("AUTO", null, null), siteID, device.getReporterId());
					}

					// An HTTP success can still carry a non-"Passed" validation status; that also
					// restores the backup.
					if (response.body().getStatus() != null && !response.body().getStatus().equalsIgnoreCase("Passed")) {
						revertBack();
					}
				} else {
					String failedToUpdateErrorMsg = LocalStrings.d().a("API_LoadControl_Schedule_Failed_to_Update_Error");

					// 403 closes the screen with result 100 before any revert, the same as the
					// other callbacks.
					if (response.code() == 403) {
						setResult(100);
						finish();
						return;

					} else if (response.errorBody() != null) {

						// The server's localized description replaces the default message only
						// when it is non-empty.
						Converter<ResponseBody, ValidationResult> errorConverter =
								ApiClients.n().c().responseBodyConverter(ValidationResult.class, new Annotation[0]);

						try {
							ValidationResult vResult = errorConverter.convert(response.errorBody());
							if (!TextUtils.isEmpty(vResult.getLocalizedErrorDescription())) {
								failedToUpdateErrorMsg = vResult.getLocalizedErrorDescription();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					// Every non-403 failure restores the saved trigger list and shows the
					// update-failed toast.
					revertBack();
				}
			}
		}
	};

	/**
	 * Device clock time in milliseconds, used as "now" when the status timers are worked out.
	 */
	private long getCurrentTime() {
		return Calendar.getInstance().getTimeInMillis();
	}

	/**
	 * Builds the status line from the device status. MANUAL triggers show an on-for timer, with a
	 * time left when an end time exists, or OFF. Other triggers show a simple schedule range,
	 * excess PV or smart ready-by while on, and smart off otherwise. Both off cases turn the
	 * status background grey.
	 */
	private void setDeviceStatusLine() {
		Locale locale = LocaleHelper.c().b(this);
		SimpleDateFormat sdf;

		// Follows the system clock setting: 13:05 site time shows as "13:05" in 24-hour mode and
		// "01:05 PM" otherwise.
		if (DateFormat.is24HourFormat(AppContextProvider.f().b())) {
			sdf = new SimpleDateFormat("HH:mm", locale);
		} else {
			sdf = new SimpleDateFormat("hh:mm aa", locale);
		}

		// Formatting in the site's time zone makes schedule times show site time, not phone time.
		sdf.setTimeZone(timeZone);

		// A null status leaves the status views with their layout defaults.
		DeviceStatus stat = device.getStatus();
		if (stat != null) {

			if (DeviceStatus.triggerType.MANUAL.equalType(stat.getActiveTrigger())) {

				// On with no end time means an open-ended manual run, so only the time since the
				// start is shown.
				if ((stat.getLevel() > 0) && (stat.getEndTime() == null)) {
					// by timer

					deviceDetailStatus_1.setText(LoadControlExpandingButton.calculateRemainingTimer(getCurrentTime(), device.getStatus().getStartTime(), LoadControlConstants.TimerType.ON_FOR));
					deviceDetailstatusImage.setVisibility(View.GONE);
					deviceDetailStatus_2.setVisibility(View.GONE);
				} else if (stat.getLevel() > 0) {
					// by timer2

					deviceDetailstatusImage.setVisibility(View.VISIBLE);
					deviceDetailStatus_2.setVisibility(View.VISIBLE);
					String text = LoadControlExpandingButton.calculateRemainingTimer(getCurrentTime(), device.getStatus().getStartTime(), LoadControlConstants.TimerType.ON_FOR);
					deviceDetailStatus_1.setText(text.concat(" ("));
					deviceDetailstatusImage.setImageDrawable(getResources().getDrawable(R.drawable.timer_ico));
					deviceDetailStatus_2.setText(LoadControlExpandingButton.calculateRemainingTimer(device.getStatus().getEndTime(), getCurrentTime(), LoadControlConstants.TimerType.ON_FOR_LEFT).concat(" )"));
				} else {
					// Level zero or less counts as off.
					deviceDetailStatus_1.setText(LocalStrings.d().a("API_LoadControl_Status_OFF"));
					statusLayout.setBackground(getResources().getDrawable(R.color.load_control_standard_gray_label));
					deviceDetailstatusImage.setVisibility(View.GONE);
					deviceDetailStatus_2.setVisibility(View.GONE);
				}
			} else {
				// The branches below can hide views, so all three are made visible first.
				deviceDetailStatus_1.setVisibility(View.VISIBLE);
				deviceDetailstatusImage.setVisibility(View.VISIBLE);
				deviceDetailStatus_2.setVisibility(View.VISIBLE);

				// Start and end default to empty strings, so a missing time shows as a blank in
				// the range, for example "13:05 -  )".
				if (stat.getLevel() > 0) {
					// sched

					String startTime = "";
					String endTime = "";

					if (stat.getStartTime() != null) {
						startTime = sdf.format(new Date(stat.getStartTime()));
					}

					if (stat.getEndTime() != null) {
						endTime = sdf.format(new Date(stat.getEndTime()));
					}

					// SIMPLE schedules show the on-for timer and the start-end range.
					if (DeviceStatus.ScheduleType.SIMPLE.equalType(stat.getScheduleType())) {
						String text = LoadControlExpandingButton.calculateRemainingTimer(getCurrentTime(), device.getStatus().getStartTime(), LoadControlConstants.TimerType.ON_FOR);
						deviceDetailStatus_1.setText(text.concat(" ( "));
						deviceDetailstatusImage.setImageDrawable(getResources().getDrawable(R.drawable.sched_ico));
						deviceDetailStatus_2.setText(startTime + " - " + endTime + " )");
					} else if (DeviceStatus.ScheduleType.EXCESS_PV.equalType(stat.getScheduleType())) {
						// EXCESS_PV schedules show ON with the excess-solar label.
						deviceDetailStatus_1.setText(String.format("%s (", LocalStrings.d().a("API_LoadControl_Status_ON")));
						deviceDetailstatusImage.setImageDrawable(getResources().getDrawable(R.drawable.excess_icon_activa_state));
						deviceDetailStatus_2.setText(String.format("%s )", LocalStrings.d().a("API_LoadControl_Device_Excess_Solar_Power_Text")));
					} else {
						// Any other schedule type is treated as smart and shows a ready-by time
						// using the end time.
						deviceDetailStatus_1.setText(LocalStrings.d().a("API_LoadControl_Status_Smart_On").concat(" ("));
						deviceDetailstatusImage.setImageDrawable(getResources().getDrawable(R.drawable.smart_ic));
						deviceDetailStatus_2.setText((LocalStrings.d().a("API_LoadControl_Schedule_Schedule_Ready_By_Time", endTime).concat(" )")));
					}

				} else {
					// A scheduled device at level zero shows smart off with a grey background and
					// no icon.
					deviceDetailStatus_1.setText(LocalStrings.d().a("API_LoadControl_Status_Smart_Off"));
					statusLayout.setBackground(getResources().getDrawable(R.color.load_control_standard_gray_label));

					deviceDetailstatusImage.setVisibility(View.GONE);
					deviceDetailStatus_2.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Sends the whole trigger list, not a single change, and shows a blocking progress dialog
	 * until mLoadTriggersRequestCallback dismisses it. Callers save the backup before changing the
	 * list.
	 */
	private void sendUpdateDeviceTriggersRequest() {

		final Call<ValidationResult> triggersRequest = HomeAutomationClient.n().q().a(siteID, device.getReporterId(),
				new TriggersRequest(device.getDeviceTriggers()));

		// An older dialog is dismissed so only one progress dialog is on screen.
		if (saveDialog != null) {
			saveDialog.dismiss();
		}

		saveDialog = ProgressDialog.show(this, "", LocalStrings.d().a("API_Updating"), true);
		// Passes the site, device name and change reason to RefreshManager before the save.
		RefreshManager.d().b(this, siteID.longValue(), device.getDeviceName(), "Scheduler Trigger Change" );
		ApiCalls.a(triggersRequest, mLoadTriggersRequestCallback);
	}

	/**
	 * Waits 3000 ms before sending the activation state, giving the server time after the trigger
	 * or excess-PV change. The Handler posts on the thread that calls this method.
	 */
	private void sendLoadDeviceActionStateAfterTrigger(final LoadActivationStateRequestBody loadActivationState, final Long siteId, final Long deviceId) {

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {

				Call<ValidationResult> triggersRequest = HomeAutomationClient.n().q().a(siteId, deviceId, loadActivationState);

				ApiCalls.a(triggersRequest, mLoadActivationStateRequestCallback);
			}
		}, 3000);
	}

	//Change state after Trigger
	private Callback<ValidationResult> mLoadActivationStateRequestCallback = new Callback<ValidationResult>() {

		// Activation failures are only tracked; the screen shows nothing for them.
		@Override
		public void onFailure(Call<ValidationResult> call, Throwable t) {
			c_2 event = new c_2("Error", "Change HA State");
			event.c(t.getMessage());
			tracker.a(event.a());
			Bundle bundle_error = new Bundle();
			bundle_error.putString("info", t.getMessage());
			mFirebaseAnalytics.a("Error_Change_HA_State", bundle_error);
		}

		@Override
		public void onResponse(Call<ValidationResult> call, Response<ValidationResult> response) {

			// Success needs no work, since the status line is not redrawn here.
			if (response != null) {
				if (response.isSuccessful()) {
					return;

				} else {

					c_2 event = new c_2("Error", "Update Triggers");
					event.c(response.message());
					tracker.a(event.a());
					Bundle bundle_error = new Bundle();
					bundle_error.putString("info", response.message());
					mFirebaseAnalytics.a("Error_Update_Triggers", bundle_error);

					// 403 closes the screen with result 100, like the other callbacks.
					if (response.code() == 403) {
						setResult(100);
						finish();

					} else {
						// The default message is replaced by the server's localized description
						// when the error body parses.
						String failedToUpdateErrorMsg = LocalStrings.d().a("API_LoadControl_Activate_Failed_to_Change_State");

						if (response.errorBody() != null) {

							Converter<ResponseBody, ValidationResult> errorConverter =
									ApiClients.n().c().responseBodyConverter(ValidationResult.class, new Annotation[0]);

							try {
								ValidationResult vResult = errorConverter.convert(response.errorBody());
								failedToUpdateErrorMsg = vResult.getLocalizedErrorDescription();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}

						// The message is passed to AppLogger together with this activity; no toast
						// is shown here.
						AppLogger.b(LoadControlDeviceDetails.this, failedToUpdateErrorMsg);
					}

				}
			}
		}

	};

	/**
	 * Rebuilds the schedule rows from scratch each time, so the views always match the current
	 * trigger list after an add, edit, delete or revert.
	 */
	private void setupScheduleView() {
		SchedulesLayout.removeAllViews();

		// With no triggers, only the add-schedule placeholder shows.
		if (device.getDeviceTriggers().size() == 0) {
			noScheduleView.setVisibility(View.VISIBLE);
			schedulesView.setVisibility(View.GONE);
			schedulesHeaderText.setVisibility(View.GONE);
		} else {

			noScheduleView.setVisibility(View.GONE);
			schedulesView.setVisibility(View.VISIBLE);


			// The "Schedules" header is shown only when excess PV is configured, which separates
			// the list from the excess-solar section above it.
			final boolean isExcessPVConfigured = (device.getDeviceExcessPVConfiguration() != null && device.getDeviceExcessPVConfiguration().isUseExcessPV() != null);

			schedulesHeaderText.setVisibility(isExcessPVConfigured ? View.VISIBLE : View.GONE);
			for (int i = 0; i < device.getDeviceTriggers().size(); i++) {

				final LoadDeviceTrigger trigger = device.getDeviceTriggers().get(i);
				// Each trigger's id is reset to its index here; onActivityResult uses that id to
				// find the trigger again after an edit or delete.
				trigger.setId(i);
				final ScheduleView schedView = new ScheduleView(this);
				SchedulesLayout.addView(schedView);
				// Rows are labelled from 1, for example "Schedule - 1" for index 0.
				schedView.a(trigger, LocalStrings.d().a("API_LoadControl_Schedule_Schedule") + " - " + (i + 1), viewOnlyMode);
				schedView.setOnEditClickedListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// Editing opens only for editors and only on enabled schedules; disabled
						// schedules must be switched on first.
						if (!viewOnlyMode && schedView.getToggleButtonView().isChecked()) {

							Intent intent = new Intent(LoadControlDeviceDetails.this, ScheduleActivity.class);
							intent.putExtra("device_trigger", ((ScheduleView) v).getSchedule());
							intent.putExtra("device name", device.getDeviceName());
							startActivityForResult(intent, REQUEST_EDIT_SCHEDULE);
						}
					}
				});

				// Switching a schedule on or off saves a backup, flips the enable flag on the
				// trigger at that index and sends the full list, so a failed save restores the old
				// flag.
				schedView.setOnScheduleStateChangedListener(new ScheduleView.OnScheduleStateChangedListener() {

					@Override
					public void onStateChanged(int index, Boolean isEnabled) {
						SharedPreferences settings_backup = getSharedPreferences("backup", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor_backup = settings_backup.edit();
						try {
							editor_backup.putString("backup", Serializer.a(device));
						} catch (IOException e) {
							e.printStackTrace();
						}
						editor_backup.commit();

						LoadDeviceTrigger trig = device.getDeviceTriggers().get(index);
						trig.setEnable(isEnabled);
						sendUpdateDeviceTriggersRequest();
					}
				});
			}
		}
	}

	/**
	 * Sets the excess-PV visibility for the mode. Editors see the toggle and, when supported, the
	 * priorities link. View-only users see only a text label, dimmed to half opacity when excess
	 * PV is off.
	 */
	private void setExcessPV() {
		// INVISIBLE, not GONE, keeps the link's space in the row layout.
		excessSolarPowerTextPriority.setVisibility(!viewOnlyMode && excessPVSupported ? View.VISIBLE : View.INVISIBLE);
		excessSolarPowerToggleButton.setVisibility(viewOnlyMode ? View.GONE : View.VISIBLE);

		EnablePVTextView.setVisibility(viewOnlyMode ? View.VISIBLE : View.GONE);

		// Without a configured flag, the view-only label keeps its layout text.
		if (device.getDeviceExcessPVConfiguration() != null &&
				device.getDeviceExcessPVConfiguration().isUseExcessPV() != null) {

			if (device.getDeviceExcessPVConfiguration().isUseExcessPV()) {
				EnablePVTextView.setText(LocalStrings.d().a(LocalStrings.A));
				EnablePVTextView.setAlpha(1);
			} else {
				EnablePVTextView.setText(LocalStrings.d().a(LocalStrings.B));
				EnablePVTextView.setAlpha((float) 0.5);
			}
		}
	}

	/**
	 * Reuses one dialog. A dialog already showing is dismissed and shown again, so repeated
	 * toggles never stack dialogs. The dialog cannot be cancelled by the user, so only the
	 * callback or onPause closes it.
	 */
	private void showExcessProgress() {

		if (excessSolarPowerToggleChangeProgress == null) {
			excessSolarPowerToggleChangeProgress = new ProgressDialog(this);
			excessSolarPowerToggleChangeProgress.setMessage(LocalStrings.d().a("API_Updating"));
			excessSolarPowerToggleChangeProgress.setIndeterminate(true);
			excessSolarPowerToggleChangeProgress.setCancelable(false);
		} else if (excessSolarPowerToggleChangeProgress != null && excessSolarPowerToggleChangeProgress.isShowing()) {
			excessSolarPowerToggleChangeProgress.dismiss();
		}
		excessSolarPowerToggleChangeProgress.show();
	}

	/**
	 * Restores the trigger list from the "backup" snapshot saved before the change, rebuilds the
	 * rows and shows the update-failed toast. Only triggers are restored; other device fields keep
	 * their current values.
	 */
	private void revertBack() {
		SharedPreferences settings_backup = getSharedPreferences("backup", Context.MODE_PRIVATE);
		LoadControlElement backupDevices = new LoadControlElement();

		try {
			// When no backup is stored, the default is a serialized empty LoadControlElement, so
			// the list becomes that object's triggers.
			backupDevices = ((LoadControlElement) Serializer.b(settings_backup.getString(
					"backup", Serializer.a(new LoadControlElement()))));

		} catch (IOException e) {
			e.printStackTrace();
		}

		// Replaces the whole list, which undoes an add, delete, edit or enable switch made before
		// the failed save.
		device.setDeviceTriggers(backupDevices.getDeviceTriggers());
		setupScheduleView();

		// Adds the lowercase no-connection note when the network check fails, as in the excess-PV
		// failure path.
		String errorMsg = LocalStrings.d().a("API_LoadControl_Schedule_Failed_to_Update_Error");
		if (!NetworkChecker.a().a(AppContextProvider.f().b())) {
			errorMsg = String.format("%s - %s", errorMsg, LocalStrings.d().a("API_List_No_Internet_Connection").toLowerCase());
		}
		ToastHelper.a().a(errorMsg, Toast.LENGTH_LONG);
	}
}
