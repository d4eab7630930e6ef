/*
 * Lets the user pick a car by year, make and model from a catalogue fetched from the server, then
 * name it, set its energy-per-distance figure and licence plate, and save it as a VEHICLE
 * appliance of a site. onCreate binds the views and calls loadCarModels. That method parses the
 * nested JSON catalogue into the manufacturers map and the list of distinct years, fills the three
 * spinners, and then calls loadCarDetails to prefill an existing car when editing. The spinners
 * cascade: a year rebuilds the make list, a make rebuilds the model list, and a model looks up the
 * catalogue id and default energy figure and enables the text fields and the done button. The done
 * handler validates the inputs, converts units, and either updates the loaded appliance or saves a
 * new one, in one flow connecting it to a charger afterwards. selectedCar, manufacturers and
 * manufacturerYears are shared by all of these steps and are written to and read back from the
 * saved instance state.
 */
package com.evnelio.homeautomation.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.ui.adapters.DisabledFirstItemAdapter;
import api.CallEnqueuer;
import api.HomeAutomationApiClient;
import core.AppContextHolder;
import res.ColorRes;
import res.DrawableRes;
import res.IdRes;
import res.LayoutRes;
import app.dashboard.charts3.AnalyticsProvider;
import app.dashboard.charts3.LocaleProvider;
import app.dashboard.charts3.TranslationManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.evnelio.common.models.Appliance;
import com.evnelio.common.models.AppliancesResponse;
import com.evnelio.common.models.HAValidationResult;
import com.evnelio.common.models.SaveApplianceDetailsResult;
import com.evnelio.common.models.selreRo.CarManufacturer;
import com.evnelio.common.models.selreRo.CarYear;
import com.evnelio.common.models.siteApplianceRequest;
import com.evnelio.common.utils.FileLogger;
import com.evnelio.common.utils.UiUtils;
import com.evnelio.common.views.FloatingLabelInSpinner;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SelectCarActivity extends HomeAutomationBaseActivity {

	private LinearLayout contentLayout;
	private ProgressBar progressBar;
	private FloatingLabelInSpinner manufacturerSpinner, yearSpinner, modelSpinner;
	private Button doneButton, remindLaterButton, notListedButton;
	/**
	 * Catalogue keyed by manufacturer name; each CarManufacturer maps model names to the CarYear
	 * entries offered for that model. It is built by loadCarModels or restored from saved state,
	 * and stays null until one of those happens.
	 */
	private HashMap<String, CarManufacturer> manufacturers;
	/**
	 * The car assembled from the spinner choices and the inputs. Its year, make and model drive
	 * preselection in the adapters, and it is parcelled across recreation.
	 */
	private Appliance selectedCar = new Appliance();
	/**
	 * One CarYear per distinct year string across the whole catalogue, used to fill the year
	 * spinner; populateYears sorts it in place.
	 */
	private List<CarYear> manufacturerYears = new ArrayList<>();
	private EditText aliasInput, milesPerKwhInput, licensePlateInput;
	/**
	 * Prefix for generated names. makeListener sets it to "My ", so for a make X the generated
	 * name defaultFriendlyName becomes "My X".
	 */
	private String prefix = "";

	private String alias = "";
	private String selectedAlias = "";
	private ImageView resetButton;
	private String milesPerKwh = "";
	/**
	 * Catalogue id of the chosen year, make and model, filled by modelListener and sent when
	 * saving a new car or connecting it to a charger.
	 */
	private String carId;
	private String defaultFriendlyName = "";
	/**
	 * Fallback for an empty energy input; onSaveInstanceState also uses it to carry the field's
	 * text across recreation.
	 */
	private String defaultMilesPerKwh = "0.0";
	private String defaultLicensePlate = "";
	private String licensePlate = "";
	private Appliance originalAppliance;
	/**
	 * Alias text captured when a make is chosen. modelListener compares it with the previous
	 * generated name to decide whether the alias may be overwritten.
	 */
	private String currentAlias;
	/**
	 * Make and model that selectedCar held before the latest make selection. They are used to tell
	 * whether the alias and energy figure still hold generated defaults that may be replaced.
	 */
	private String oldManufacturer;
	private String oldModel;
	private TextView resetLabel;
	/**
	 * Never reassigned in this class, so fillCarDetails always locks the spinners through it.
	 */
	private Boolean spinnersLocked = true;
	List<Appliance> appliances;
	/**
	 * Index of the car to prefill in the site's appliance list, read from the APPLIANCE_POSITION
	 * extra when editing; otherwise it stays 0.
	 */
	private int appliancePosition;
	private Tracker tracker = AnalyticsProvider.getInstance().getTracker();
	private FirebaseAnalytics analytics;
	/**
	 * Catalogue energy figure of the chosen car multiplied by 1000. The reset button writes it
	 * into the input, converted for metric, and the text watcher compares the input against it.
	 */
	private Float energyDistance = (float) 0.0;
	/**
	 * Flags read from intent extras in onCreate. In the activation flow the up arrow is hidden and
	 * back is ignored. In the empty-list flow a newly saved car is connected to a charger. In the
	 * editing flow the spinners are locked and the car is updated instead of created.
	 */
	private boolean isFromActivation = false;
	private boolean isFromEmptyList = false;
	/**
	 * Device to connect the car to. It is read from the intent only in the empty-list flow and
	 * stays null otherwise.
	 */
	private Long deviceId;
	private boolean isEditing = false;
	private String savedApplianceId = "";
	private long siteId;
	private String siteCountry;
	private String selreroId;


	/**
	 * Year spinner handler. Index 0 is the hint row: it clears the label and disables make and
	 * model. A real year is stored on selectedCar, the make list is rebuilt for that year, and
	 * done stays disabled until a model is chosen.
	 */
	private AdapterView.OnItemSelectedListener yearListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			if (position == 0) {
				yearSpinner.setLabel("");
				manufacturerSpinner.setSpinnerState(false);
				modelSpinner.setSpinnerState(false);
			} else {
				// Each row view is a LinearLayout whose first child is the TextView holding the
				// item text, so the chosen value is read back from the view rather than looked up
				// by position.
				LinearLayout layout = (LinearLayout) view;
				if (layout != null) {
					String year = ((TextView) layout.getChildAt(0)).getText().toString();
					if (selectedCar != null)
						selectedCar.setManufacturerYear(Integer.valueOf(year));

					yearSpinner.setLabel(TranslationManager.getInstance().translate("API_SelreRo_Car_Details_Year"));
					// Passing the year string restricts the makes to those with at least one model
					// built in that year.
					populateManufacturers(manufacturers, year);
					manufacturerSpinner.setSpinnerState(true);
					modelSpinner.setSpinnerState(false);
					setViewEnabled(doneButton, false);

				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {

		}
	};
	/**
	 * Make spinner handler. The hint row disables done and the model spinner and moves the model
	 * spinner back to its hint. A real make updates selectedCar, refreshes the generated alias and
	 * rebuilds the model list for the chosen year.
	 */
	private AdapterView.OnItemSelectedListener makeListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			if (position == 0) {
				manufacturerSpinner.setLabel("");
				setViewEnabled(doneButton, false);
				// Posted to the UI thread's queue so the reset runs after the current selection
				// callback has finished.
				modelSpinner.post(new Runnable() {
					@Override
					public void run() {
						modelSpinner.setSelection(0);
					}
				});
				modelSpinner.setSpinnerState(false);
			} else {
				LinearLayout layout = (LinearLayout) view;
				if (layout != null) {
					String make = ((TextView) layout.getChildAt(0)).getText().toString();
					// The previous make and model are remembered before being overwritten, so
					// later steps replace the alias and energy figure only while they still hold
					// the generated defaults.
					oldManufacturer = selectedCar.getManufacturer();
					oldModel = selectedCar.getModel();
					FileLogger.logDebug("oldCarModel" + oldModel);
					selectedCar.setManufacturer(make);
					prefix = "My ";
					defaultFriendlyName = prefix + make;
					currentAlias = getAliasText().trim();
					// The alias is replaced only while it equals the name generated for the
					// previous make. For example, alias "My A" with old make A and new make B
					// becomes "My B", but an alias the user typed is kept.
					if (currentAlias.equals(prefix + oldManufacturer)) aliasInput.setText(defaultFriendlyName);
					// The year set by yearListener is turned into a string because the catalogue
					// keys years as strings.
					populateModels(manufacturers, make, String.valueOf(selectedCar.getManufacturerYear()));
					// When editing, the make spinner is locked again as soon as the preselected
					// make has been applied.
					if (isEditing)
						manufacturerSpinner.setSpinnerState(false);
					manufacturerSpinner.setLabel(TranslationManager.getInstance().translate("API_SelreRo_Car_Details_Make"));
					modelSpinner.setSpinnerState(true);
					setViewEnabled(doneButton, false);
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {

		}
	};
	/**
	 * Model spinner handler. The hint row disables the three text inputs and hides the reset
	 * control. A real model completes the selection, fills the default energy figure when needed,
	 * and enables the inputs and done.
	 */
	private AdapterView.OnItemSelectedListener modelListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			if (position == 0) {
				modelSpinner.setLabel("");
				setViewEnabled(aliasInput, false);
				setViewEnabled(milesPerKwhInput, false);
				setViewEnabled(licensePlateInput, false);
				resetLabel.setVisibility(View.INVISIBLE);
				resetButton.setVisibility(View.INVISIBLE);


			} else {
				LinearLayout layout = (LinearLayout) view;
				if (layout != null) {
					String model = ((TextView) layout.getChildAt(0)).getText().toString();
					if (selectedCar != null) {
						selectedCar.setModel(model);
						String make = selectedCar.getManufacturer();
						// Walks the whole catalogue for the entry matching the make, model and
						// chosen year. When several CarYear entries match, the last one wins and
						// sets carId and the scaled energy figure.
						for (Map.Entry<String, CarManufacturer> carManufacturerEntry : manufacturers.entrySet()) {
							Map<String, List<CarYear>> carModels = carManufacturerEntry.getValue().getModels();

							if (carManufacturerEntry.getValue().getName().equals(make)) {
								for (Map.Entry<String, List<CarYear>> carModelEntry : carModels.entrySet()) {
									if (carModelEntry.getKey().equals(model)) {
										List<CarYear> carYears = carModelEntry.getValue();

										for (CarYear carYear : carYears) {
											if (carYear.getYear().equals(String.valueOf(selectedCar.getManufacturerYear()))) {
												carId = carYear.getId();
												energyDistance = carYear.getEnergyDistance();
												// The figure is stored times 1000 and the done
												// handler divides by 1000 before saving, so the
												// field shows the catalogue value scaled up.
												energyDistance = energyDistance * 1000;

											}
										}
									}
								}


							}

						}
					}
					if (isEditing) {
						manufacturerSpinner.setSpinnerState(false);
						modelSpinner.setSpinnerState(false);
					}
					FileLogger.logDebug("oldCarModel2" + oldModel);
					// The default figure is written by running the reset button's click handler
					// when the field is empty or "0.0", or when the model differs from the one
					// held before the last make change.
					if (getMilesPerKwhText().equals("0.0") || getMilesPerKwhText().equals("") || !selectedCar.getModel().equals(oldModel)) {
						resetButton.callOnClick();
						resetButton.setVisibility(View.VISIBLE);
						resetLabel.setVisibility(View.VISIBLE);

					}
					// currentAlias is null until a make has been picked in this session. Once it
					// is set, the alias is overwritten only if it is blank or still the generated
					// name for the previous make.
					if (currentAlias != null && (currentAlias.equals(prefix + oldManufacturer) || currentAlias.equals(""))) {

						aliasInput.setText(defaultFriendlyName);
					}
					modelSpinner.setLabel(TranslationManager.getInstance().translate("API_SelreRo_Car_Details_Model"));
					setViewEnabled(aliasInput, true);
					setViewEnabled(milesPerKwhInput, true);
					setViewEnabled(licensePlateInput, true);
					setViewEnabled(doneButton, true);
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {

		}
	};
	/**
	 * Year strings already collected while parsing the catalogue, used to keep manufacturerYears
	 * free of duplicate years.
	 */
	private List<String> yearNames = new ArrayList<>();

	/**
	 * A disabled view is drawn at half opacity and blocks clicks. Buttons also switch between the
	 * enabled and disabled background drawables.
	 */
	private void setViewEnabled(View view, boolean enable) {
		view.setEnabled(enable);
		view.setClickable(enable);
		view.setAlpha(enable ? 1f : 0.5f);

		if (view instanceof Button) {
			view.setBackground(enable
			                   ? getResources().getDrawable(DrawableRes.button_enabled)
			                   : getResources().getDrawable(DrawableRes.button_disabled));
		}
	}


	/**
	 * Links the newly saved appliance, whose id comes from the save response, to deviceId at
	 * siteId as a VEHICLE. A successful response returns RESULT_OK and goes back through
	 * onBackPressed. A failure shows a toast and logs to both analytics services. Only a
	 * successful response changes the screen.
	 */
	private void connectCarToCharger(String applianceId) {

		CallEnqueuer.enqueue(HomeAutomationApiClient.getInstance3().getApiService().connectAppliance(deviceId, new siteApplianceRequest(selectedCar.getAlias(), carId, "VEHICLE", null, applianceId, ""), siteId), new Callback<AppliancesResponse>() {
			@Override
			public void onFailure(Call<AppliancesResponse> call, Throwable t) {
				FileLogger.showShortToast(SelectCarActivity.this, TranslationManager.getInstance().translate("API_Error_Something_Went_Wrong"));
				tracker.send(new HitBuilders.EventBuilder("Error", "Error_Connect_Car").setLabel(t.getMessage()).setValue(siteId).build());
				Bundle bundle = new Bundle();
				bundle.putString("info", t.getMessage());
				bundle.putString("label", "" + siteId);
				analytics.logEvent("Error_Connect_Car", bundle);
			}

			@Override
			public void onResponse(Call<AppliancesResponse> call, Response<AppliancesResponse> response) {
				if (response.isSuccessful()) {
					setResult(RESULT_OK);
					onBackPressed();
					showLoading(false);
				}
			}
		});

	}

	// Detects emoji and pictographic symbols, including surrogate pairs in U+1D000..U+1F77F
	private boolean containsEmoji(String source) {
		int len = source.length();

		for (int i = 0; i < len; i++) {
			char codePoint = source.charAt(i);

			// A high surrogate is merged with the following char into one supplementary code point
			// before the range test.
			if ('\ud800' <= codePoint && codePoint <= '\udbff') {
				// combine the surrogate pair into a supplementary code point
				int uc = (codePoint - 0xd800) * 0x400 + (source.charAt(i + 1) - 0xdc00) + 0x10000;
				// Worked example: the pair D83D DE00 gives 0x3D * 0x400 + 0x200 + 0x10000 =
				// 0x1F600, which falls inside the range.
				if (0x1d000 <= uc && uc <= 0x1f77f) {
					return true;
				}
			} else if (Character.isHighSurrogate(codePoint)) {
				if (source.charAt(i + 1) == '\u20e3') {
					return true;
				}
			} else {
				// Chars in the Basic Multilingual Plane are matched against symbol and arrow
				// ranges; for example 0x2600 lies inside 2100..27FF.
				if ('\u2100' <= codePoint && codePoint <= '\u27ff') {
					return true;
				}
				if ('\u2b05' <= codePoint && codePoint <= '\u2b07') {
					return true;
				}
				if ('\u2934' <= codePoint && codePoint <= '\u2935') {
					return true;
				}
				if ('\u3297' <= codePoint && codePoint <= '\u3299') {
					return true;
				}
				if (codePoint == '\u00a9' || codePoint == '\u00ae' || codePoint == '\u303d' || codePoint == '\u3030'
						|| codePoint == '\u2b55' || codePoint == '\u2b1c' || codePoint == '\u2b1b' || codePoint == '\u2b50') {
					return true;
				}
			}
		}
		// Plain letters, digits and punctuation pass every check, and an empty string returns
		// false.
		return false;
	}


	/**
	 * Fetches the site's appliances. When editing, the form is prefilled from the entry at
	 * position; otherwise only the year spinner is filled. On a successful response the content is
	 * then shown and the progress bar hidden.
	 */
	private void loadCarDetails(final int position) {
		CallEnqueuer.enqueue(HomeAutomationApiClient.getInstance3().getApiService().getSiteAppliances(siteId), new Callback<AppliancesResponse>() {

			@Override
			public void onFailure(Call<AppliancesResponse> call, Throwable t) {
				FileLogger.showShortToast(SelectCarActivity.this, TranslationManager.getInstance().translate("API_SelreRo_Car_Details_Loading_Error"));
				tracker.send(new HitBuilders.EventBuilder("Error", "Get Car Details").setLabel(t.getMessage()).setValue(siteId).build());
				Bundle bundle = new Bundle();
				bundle.putString("info", t.getMessage());
				bundle.putString("label", "" + siteId);
				analytics.logEvent("Error_Get_Car_Details", bundle);
			}

			@Override
			public void onResponse(Call<AppliancesResponse> call, Response<AppliancesResponse> response) {
				if (response.isSuccessful()) {
					AppliancesResponse appliancesResponse = response.body();
					// An empty list is stored as null so that the following null check covers both
					// the null and the empty case.
					appliances = appliancesResponse.getAppliances() != null && !appliancesResponse.getAppliances().isEmpty() ? appliancesResponse.getAppliances() : null;
					if (appliances != null) {
						// Entries whose manufacturer is "Default" are removed before an entry is
						// picked.
						removeDefaultAppliances(appliances);
					}
					Appliance appliance = null;
					if (appliancesResponse.getAppliances() != null && appliancesResponse.getAppliances().size() > 0) {
						appliance = appliancesResponse.getAppliances().get(position);
					}
					// In create mode the fetched car is discarded, so the form starts empty and
					// the year spinner is filled instead.
					if (!isEditing) appliance = null;

					appliances = appliancesResponse.getAppliances() != null && appliancesResponse.getAppliances().size() > 0 ? appliancesResponse.getAppliances() : null;
					if (appliance != null) {
						fillCarDetails(appliance);
					} else {
						populateYears(manufacturerYears);
					}
					contentLayout.setVisibility(View.VISIBLE);
					contentLayout.setAlpha(1f);
					progressBar.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Parses the VEHICLE catalogue. The JSON nests as "manufacturers", then make name, then an
	 * intermediate object whose keys are not used, then model name, then "yearsOfManufacture",
	 * then a year key holding CarYear fields. After parsing, the spinners are filled and
	 * loadCarDetails is chained.
	 */
	private void loadCarModels() {
		CallEnqueuer.enqueue(HomeAutomationApiClient.getInstance3().getApiService().getApplianceModels("VEHICLE"), new Callback<JsonObject>() {


			@Override
			public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
				if (response.isSuccessful()) {

					manufacturers = new HashMap<>();
					Gson converter = new Gson();

					JsonObject responseBody = response.body();

					Set<Map.Entry<String, JsonElement>> objects = responseBody.getAsJsonObject("manufacturers").entrySet();


					yearNames = new ArrayList<>();
					manufacturerYears = new ArrayList<>();


					for (Map.Entry<String, JsonElement> entry : objects) {
						CarManufacturer carManufacturer = new CarManufacturer();
						carManufacturer.setName(entry.getKey());
						Map<String, List<CarYear>> carModels = new HashMap<>();


						Set<Map.Entry<String, JsonElement>> allCarModels = entry.getValue().getAsJsonObject().entrySet();

						for (Iterator<Map.Entry<String, JsonElement>> iter = allCarModels.iterator(); iter.hasNext(); ) {
							Map.Entry<String, JsonElement> allCarModelsEntry = iter.next();

							JsonElement value = allCarModelsEntry.getValue();

							Set<Map.Entry<String, JsonElement>> carModelEntries = value.getAsJsonObject().entrySet();
							for (Map.Entry<String, JsonElement> entry2 : carModelEntries) {
								// A model without yearsOfManufacture ends the screen with result
								// code 1 and an intent naming CarsActivity. finish() does not stop
								// the loop, so the remaining entries are still parsed in this
								// callback.
								if (entry2.getValue().getAsJsonObject().get("yearsOfManufacture") != null) {
									Set<Map.Entry<String, JsonElement>> carYearsEntries = entry2.getValue().getAsJsonObject().get("yearsOfManufacture").getAsJsonObject().entrySet();
									List<CarYear> carYears = new ArrayList<>();
									for (Map.Entry<String, JsonElement> entry3 : carYearsEntries) {
										CarYear carDetailsYear = (CarYear) converter.fromJson(entry3.getValue().getAsJsonObject(), new TypeToken<CarYear>() {
										}.getType());
										// The year exists only as the JSON key, so it is copied
										// into the parsed object.
										carDetailsYear.setYear(entry3.getKey());
										carYears.add(carDetailsYear);
									}
									// Only the first CarYear seen for each year string enters
									// manufacturerYears; the year spinner reads nothing but its
									// year.
									for (CarYear mYear : carYears) {
										if (!yearNames.contains(mYear.getYear())) {
											yearNames.add(mYear.getYear());
											manufacturerYears.add(mYear);
										}
									}
									carModels.put(entry2.getKey(), carYears);
								} else {
									Intent intent1 = new Intent(SelectCarActivity.this, CarsActivity.class);
									setResult(1, intent1);
									finish();
								}
							}

						}
						carManufacturer.setModels(carModels);
						manufacturers.put(entry.getKey(), carManufacturer);

					}


					// Editing reads which appliance to prefill. Otherwise appliancePosition stays
					// 0 and loadCarDetails discards the fetched car anyway.
					if (isEditing) {
						appliancePosition = getIntent().getIntExtra("APPLIANCE_POSITION", 0);
					}
					// With a null year every make is listed. The model list gets only its hint,
					// because no make key is null. loadCarDetails then reveals the form.
					populateYears(manufacturerYears);
					populateManufacturers(manufacturers, null);
					populateModels(manufacturers, null, null);
					loadCarDetails(appliancePosition);
				} else {
					FileLogger.showShortToast(SelectCarActivity.this, TranslationManager.getInstance().translate("API_SelreRo_Car_Details_Loading_Error"));
					tracker.send(new HitBuilders.EventBuilder("Error", "Get Car Models").setLabel(response.message()).setValue(siteId).build());
					Bundle bundle = new Bundle();
					bundle.putString("info", response.message());
					bundle.putString("label", "" + siteId);
					analytics.logEvent("Error_Get_Car_Models", bundle);
				}
			}

			@Override
			public void onFailure(Call<JsonObject> call, Throwable t) {
				FileLogger.showShortToast(SelectCarActivity.this, TranslationManager.getInstance().translate("API_SelreRo_Car_Details_Loading_Error"));
				tracker.send(new HitBuilders.EventBuilder("Error", "Get Car Models").setLabel(t.getMessage()).setValue(siteId).build());
				Bundle bundle = new Bundle();
				bundle.putString("info", t.getMessage());
				bundle.putString("label", "" + siteId);
				analytics.logEvent("Error_Get_Car_Models", bundle);
			}
		});
	}

	/**
	 * Orders strings by their lower-cased forms, so "apple" sorts before "Banana". Both arguments
	 * are cast to String.
	 */
	public class CaseInsensitiveComparator implements Comparator<Object>

	{
		@Override
		public int compare(Object s2, Object s1) {
			String first = (String) s2;
			String second = (String) s1;

			return first.toLowerCase().compareTo(second.toLowerCase());

		}
	}


	/**
	 * Builds the make list for year: a make is included if any of its models has a CarYear with
	 * exactly that year string. With a null year nothing matches and all manufacturer keys are
	 * used instead. The translated hint goes at index 0.
	 */
	private void populateManufacturers(Map<String, CarManufacturer> manufacturers, String year) {
		List<String> items = new ArrayList<>();
		for (Map.Entry<String, CarManufacturer> carManufacturerEntry : manufacturers.entrySet()) {
			Map<String, List<CarYear>> carModels = carManufacturerEntry.getValue().getModels();

			for (Map.Entry<String, List<CarYear>> carModelEntry : carModels.entrySet()) {
				for (int i = 0; i < carModelEntry.getValue().size(); i++) {
					if (carModelEntry.getValue().get(i).getYear().equals(year)) {
						if (!items.contains(carManufacturerEntry.getValue().getName()))
							items.add(carManufacturerEntry.getValue().getName());
					}
				}
			}
		}
		if (year == null)
			items = new ArrayList<>(manufacturers.keySet());


		// Default String ordering is case-sensitive, unlike the model list, which uses
		// CaseInsensitiveComparator.
		Collections.sort(items);

		items.add(0, TranslationManager.getInstance().translate("API_SelreRo_Car_Details_Make"));
		// A size of 2 means the hint plus one real make. Selecting index 1 after layout fires
		// makeListener as if the user had picked it.
		if (items.size() == 2) {
			manufacturerSpinner.post(new Runnable() {
				@Override
				public void run() {
					manufacturerSpinner.setSelection(1);

				}
			});
		}
		setMakeAdapter(items);
		manufacturerSpinner.setOnItemSelectedListener(makeListener);

	}


	/**
	 * The model parameter carries a make name. Models of that make offering year are collected
	 * only when the make is a key in manufacturers; otherwise the list holds just the hint.
	 */
	private void populateModels(Map<String, CarManufacturer> manufacturers, String model, String year) {
		List<String> items = new ArrayList<>();


		if (manufacturers == null || manufacturers.get(model) != null) {
			items = new ArrayList<>();
			for (Map.Entry<String, CarManufacturer> carManufacturerEntry : manufacturers.entrySet()) {
				Map<String, List<CarYear>> carModels = carManufacturerEntry.getValue().getModels();

				if (carManufacturerEntry.getValue().getName().equals(model)) {
					for (Map.Entry<String, List<CarYear>> carModelEntry : carModels.entrySet()) {
						for (int i = 0; i < carModelEntry.getValue().size(); i++) {
							if (carModelEntry.getValue().get(i).getYear().equals(year)) {
								if (!items.contains(carManufacturerEntry.getValue().getName()))
									items.add(carModelEntry.getKey());
							}
						}
					}
				}

			}

		}


		// The list is sorted ignoring case, and the hint is inserted after sorting so it stays at
		// index 0.
		Collections.sort(items, new CaseInsensitiveComparator());

		items.add(0, TranslationManager.getInstance().translate("API_SelreRo_Car_Details_Model"));

		// A single real model is auto-selected, which fires modelListener and enables the inputs.
		if (items.size() == 2) {
			modelSpinner.post(new Runnable() {
				@Override
				public void run() {
					modelSpinner.setSelection(1);

				}
			});
		}
		setModelAdapter(items);
		modelSpinner.setOnItemSelectedListener(modelListener);
	}

	/**
	 * Sorts the years as strings in descending order, puts the hint at index 0, and disables the
	 * three text inputs until a model is picked. A null or empty list yields an adapter with no
	 * rows at all, not even the hint. Because the sort is in place, manufacturerYears keeps this
	 * order, and the position searches in onCreate and fillCarDetails rely on that.
	 */
	private void populateYears(List<CarYear> yearsList) {
		List<String> items = new ArrayList<>();
		if (yearsList == null)
			yearsList = new ArrayList<>();

		List<CarYear> newList = new ArrayList<>();

		if (yearsList.size() > 0) {
			Collections.sort(yearsList, new Comparator<CarYear>() {
				@Override
				public int compare(CarYear p1, CarYear p2) {
					return p1.getYear().compareToIgnoreCase(p2.getYear());
				}
			});
			// For example, "2019" and "2021" first sort ascending, and reversing gives "2021",
			// "2019". This string ordering matches numeric order only while all years have the
			// same number of digits.
			Collections.reverse(yearsList);
			items.add(0, TranslationManager.getInstance().translate("API_SelreRo_Car_Details_Year"));
		}
		for (CarYear item2 : yearsList) {
			items.add(item2.getYear());

		}

		setViewEnabled(licensePlateInput, false);
		setViewEnabled(milesPerKwhInput, false);
		setViewEnabled(aliasInput, false);

		setYearAdapter(items);
		yearSpinner.setOnItemSelectedListener(yearListener);
	}


	/**
	 * Chooses one of two toolbar layouts by the app's package name, inflates the stub and installs
	 * it as the action bar. It reads isFromActivation, so onCreate calls it only after the intent
	 * extras are read.
	 */
	private void setupToolbar() {
		boolean isHomeowner = AppContextHolder.getInstance().getContext().getPackageName().equals("com.evnelio.homeowner");

		ViewStub vs = (ViewStub) findViewById(IdRes.toolbar_stub);

		if (isHomeowner) {
			vs.setLayoutResource(LayoutRes.homeowner_toolbar);
			getWindow().setStatusBarColor(androidx.core.content.ContextCompat.getColor(this, ColorRes.status_bar));
		} else {
			vs.setLayoutResource(LayoutRes.default_toolbar);
		}

		vs.inflate();
		setSupportActionBar((Toolbar) findViewById(IdRes.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(!isFromActivation);
		getSupportActionBar().setTitle(TranslationManager.getInstance().translate("API_SelreRo_Car_Details"));
	}

	/**
	 * Finds the views, translates their labels and hints, and shows the remind-later button in the
	 * activation flow and the not-listed button otherwise. The energy hint uses the miles wording
	 * for an Imperial or unknown unit system and the km wording for any other.
	 */
	private void bindViews() {
		getSharedPreferences("sp_user_details", MODE_PRIVATE);

		contentLayout = findViewById(IdRes.content_layout);
		progressBar = findViewById(IdRes.progress_bar);

		manufacturerSpinner = findViewById(IdRes.manufacturer_spinner);
		modelSpinner = findViewById(IdRes.model_spinner);
		yearSpinner = findViewById(IdRes.year_spinner);
		aliasInput = findViewById(IdRes.alias_input);
		milesPerKwhInput = findViewById(IdRes.miles_per_kwh_input);
		licensePlateInput = findViewById(IdRes.license_plate_input);
		resetButton = findViewById(IdRes.reset_button);
		resetLabel = findViewById(IdRes.reset_label);
		resetLabel.setText(TranslationManager.getInstance().translate("API_SelreRo_Car_Details_Reset_To_Default__MAX_25"));
		resetButton.setVisibility(View.INVISIBLE);
		resetLabel.setVisibility(View.INVISIBLE);
		aliasInput.getBackground().setColorFilter(getResources().getColor(ColorRes.input_underline), PorterDuff.Mode.SRC_IN);
		milesPerKwhInput.getBackground().setColorFilter(getResources().getColor(ColorRes.input_underline), PorterDuff.Mode.SRC_IN);
		licensePlateInput.getBackground().setColorFilter(getResources().getColor(ColorRes.input_underline), PorterDuff.Mode.SRC_IN);

		doneButton = findViewById(IdRes.done_button);
		remindLaterButton = findViewById(IdRes.remind_later_button);
		notListedButton = findViewById(IdRes.not_listed_button);
		TextInputLayout carNameLabel = findViewById(IdRes.car_name_label);
		TextInputLayout milesPerKwhLabel = findViewById(IdRes.miles_per_kwh_label);
		TextInputLayout licensePlateNumberLabel = findViewById(IdRes.license_plate_label);
		// The keyboard action on the alias field submits the form through the done handler. The
		// value returned is whether a click listener was attached.
		aliasInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				return doneButton.callOnClick();
			}
		});
		doneButton.setText(TranslationManager.getInstance().translate("API_Done"));
		remindLaterButton.setText(TranslationManager.getInstance().translate("API_SelreRo_Car_Details_Remind_Later"));
		notListedButton.setText(TranslationManager.getInstance().translate("API_SelreRo_Car_Details_Car_Not_Listed_Button"));


		carNameLabel.setHint(TranslationManager.getInstance().translate("API_SelreRo_Car_Details_Name"));
		licensePlateNumberLabel.setHint(TranslationManager.getInstance().translate("API_SelreRo_Car_Details_License_Plate__MAX_25"));
		String locale = LocaleProvider.getInstance().getUnitSystem(AppContextHolder.getInstance().getContext());
		if (locale == null || locale.equals("Imperial")) {
			milesPerKwhLabel.setHint(TranslationManager.getInstance().translate("API_SelreRo_Car_Details_Miles_Per_KWh__MAX_25"));

		} else {
			milesPerKwhLabel.setHint(TranslationManager.getInstance().translate("API_SelreRo_Car_Details_KM_Per_KWh__MAX_25"));
		}

		remindLaterButton.setVisibility(isFromActivation ? View.VISIBLE : View.GONE);
		notListedButton.setVisibility(isFromActivation ? View.GONE : View.VISIBLE);
	}

	/**
	 * While a save is in flight the progress bar shows and the content is faded to half opacity
	 * but stays visible.
	 */
	private void showLoading(boolean isLoading) {
		progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
		contentLayout.setAlpha(isLoading ? .5f : 1f);
	}

	/**
	 * Installs the make list. If selectedCar already has a make, its index is found ignoring case
	 * and selected after layout, which fires makeListener again. This restores the make after
	 * recreation or prefill.
	 */
	private void setMakeAdapter(final List<String> items) {

		int spinnerItem = LayoutRes.spinner_item;
		ArrayAdapter<String> adapter = new DisabledFirstItemAdapter(SelectCarActivity.this, spinnerItem, IdRes.spinner_item_text, items);
		adapter.setDropDownViewResource(spinnerItem);
		manufacturerSpinner.setHintSpinnerAdapter(adapter);
		if (selectedCar.getManufacturer() != null) {

			for (int i = 0; i < items.size(); i++) {
				if (selectedCar.getManufacturer().equalsIgnoreCase(items.get(i))) {
					final int index = i;
					manufacturerSpinner.post(new Runnable() {
						@Override
						public void run() {
							manufacturerSpinner.setSelection(index);

						}
					});
					break;
				}
			}

		}
	}

	/**
	 * Works like setMakeAdapter for models. When the stored model is not in the list and only one
	 * real model exists, that model is selected instead.
	 */
	private void setModelAdapter(final List<String> items) {

		int spinnerItem = LayoutRes.spinner_item;
		ArrayAdapter<String> adapter = new DisabledFirstItemAdapter(SelectCarActivity.this, spinnerItem, IdRes.spinner_item_text, items);
		adapter.setDropDownViewResource(spinnerItem);
		modelSpinner.setHintSpinnerAdapter(adapter);
		if (selectedCar.getModel() != null) {

			for (int i = 0; i < items.size(); i++) {
				if (selectedCar.getModel().equalsIgnoreCase(items.get(i))) {
					final int index = i;
					modelSpinner.post(new Runnable() {
						@Override
						public void run() {
							modelSpinner.setSelection(index);

						}
					});
					return;
				}
			}

		}
		if (items.size() == 2) {
			modelSpinner.post(new Runnable() {
				@Override
				public void run() {
					modelSpinner.setSelection(1);

				}
			});
		}
	}

	/**
	 * Year selection is posted separately by onCreate and fillCarDetails, so this method only
	 * installs the adapter.
	 */
	private void setYearAdapter(final List<String> items) {

		int spinnerItem = LayoutRes.spinner_item;
		ArrayAdapter<String> adapter = new DisabledFirstItemAdapter(SelectCarActivity.this, spinnerItem, IdRes.spinner_item_text, items);
		adapter.setDropDownViewResource(spinnerItem);
		yearSpinner.setHintSpinnerAdapter(adapter);
	}


	/**
	 * Request code 2 belongs to the not-listed screen. If that screen reports RESULT_OK, this one
	 * closes with RESULT_OK as well.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 2 && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}


	}

	/**
	 * In the activation flow back is ignored, so the user leaves through done or remind-later. The
	 * up button and connectCarToCharger both go through this same check.
	 */
	@Override
	public void onBackPressed() {
		if (!isFromActivation)
			super.onBackPressed();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean xlargeTablet = UiUtils.isLargeTablet(AppContextHolder.getInstance().getContext());
		boolean isHomeowner = AppContextHolder.getInstance().getContext().getPackageName().equals("com.evnelio.homeowner");
		// The homeowner package locks phones to portrait and leaves large tablets free to rotate;
		// other packages keep the orientation they already have.
		if (isHomeowner)
			if (xlargeTablet)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(LayoutRes.activity_select_car);


		analytics = FirebaseAnalytics.getInstance(this);
		isFromActivation = getIntent().getBooleanExtra("is_from_ev_charger_activation", false);
		isFromEmptyList = getIntent().getBooleanExtra("is_from_ev_charger_empty_list", false);

		if (isFromEmptyList) {
			// getLongExtra yields 0 when the extra is absent. Outside the empty-list flow deviceId
			// stays null.
			deviceId = getIntent().getLongExtra("selrero_id", 0);
		}
		isEditing = getIntent().getBooleanExtra("is_from_edit_appliance", false);

		siteId = getIntent().getLongExtra("site_id", 0);
		siteCountry = getIntent().getStringExtra("site_country");
		selreroId = getIntent().getStringExtra("selrero_id");
		// The toolbar and views must exist before any listener or population code below touches
		// them.
		setupToolbar();
		bindViews();
		// Writes the catalogue figure into the energy field. It is used as stored for Imperial or
		// unknown units and multiplied by 1.609344 otherwise; for example 3.5 becomes about 5.63.
		resetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (energyDistance != null) {
					String locale = LocaleProvider.getInstance().getUnitSystem(AppContextHolder.getInstance().getContext());
					if (locale == null || locale.equals("Imperial")) {
						milesPerKwhInput.setText(String.valueOf(energyDistance));
					} else {
						milesPerKwhInput.setText(String.valueOf(Float.valueOf(energyDistance) * 1.609344F));
					}
				} else milesPerKwhInput.setText(String.valueOf(0.0));
			}
		});
		// Validates and collects the alias, energy figure and plate, then updates the car when
		// editing or saves a new one. A validation failure shows a toast and returns before any
		// request is sent.
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alias = getAliasText().trim();
				if (containsEmoji(alias)) {
					FileLogger.showShortToast(SelectCarActivity.this, TranslationManager.getInstance().translate("API_SelreRo_Car_Details__Invalid_Name_Message"));
					return;
				}
				// An empty alias falls back to the generated name, which is still empty if no make
				// was ever chosen.
				if (TextUtils.isEmpty(alias)) {
					alias = defaultFriendlyName;
				}
				selectedAlias = alias;

				selectedCar.setAlias(selectedAlias);
				milesPerKwh = getMilesPerKwhText().trim();
				if (TextUtils.isEmpty(milesPerKwh)) {
					milesPerKwh = defaultMilesPerKwh;
				}
				// The field shows the figure scaled by 1000, so it is divided back; for example
				// "4000" becomes "4.0".
				milesPerKwh = String.valueOf(Float.valueOf(milesPerKwh) / 1000);
				String locale = LocaleProvider.getInstance().getUnitSystem(AppContextHolder.getInstance().getContext());
				// Input from a non-Imperial unit system is converted from km to miles before
				// saving; for example 4.0 times 0.6213712 is about 2.485.
				if (locale != null && !locale.equals("Imperial")) {
					milesPerKwh = String.valueOf(Float.valueOf(milesPerKwh) * 0.6213712F);
				}
				if (containsEmoji(milesPerKwh)) {
					FileLogger.showShortToast(SelectCarActivity.this, TranslationManager.getInstance().translate("API_SelreRo_Car_Details__Invalid_Miles_Per_KWh_Message__MAX_50"));
					return;
				}
				if (TextUtils.isEmpty(milesPerKwh)) {
					milesPerKwh = defaultMilesPerKwh;
				}

				licensePlate = getLicensePlateText().trim();
				// A plate longer than 20 characters after trimming, or one containing emoji, is
				// rejected.
				if (containsEmoji(licensePlate) || licensePlate.length() > 20) {
					FileLogger.showShortToast(SelectCarActivity.this, TranslationManager.getInstance().translate("API_SelreRo_Car_Details__Invalid_License_Plate_Message__MAX_50"));
					return;
				}
				if (TextUtils.isEmpty(licensePlate)) {
					licensePlate = defaultLicensePlate;
				}

				selectedCar.setEnergyDistance(Float.valueOf(milesPerKwh));

				selectedCar.setLicensePlate(licensePlate);

				// The analytics label separates first saves from edits by whether fillCarDetails
				// loaded an existing appliance.
				String action = originalAppliance == null ? "Initial" : "EDIT";
				tracker.send(new HitBuilders.EventBuilder("EV Charger", "Save Car Details").setLabel(action).build());
				Bundle bundle = new Bundle();
				bundle.putString("action", action);
				analytics.logEvent("EV_Save_Car_Details", bundle);

				// A rename event is logged only when the final alias differs, ignoring case, from
				// the generated or loaded name.
				if (!alias.equalsIgnoreCase(defaultFriendlyName)) {
					tracker.send(new HitBuilders.EventBuilder("EV Charger", "Change Car Name").build());
					bundle = new Bundle();
					analytics.logEvent("EV_Change_Car_Name", bundle);
				}
				showLoading(true);
				// An update is keyed by the loaded appliance's id and site-appliance UUID. Only a
				// body with status PASSED closes the screen with RESULT_OK; anything else shows
				// the save error and clears the loading state.
				if (isEditing) {
					CallEnqueuer.enqueue(HomeAutomationApiClient.getInstance3().getApiService().updateAppliance(new siteApplianceRequest(alias, selectedCar.getId(), "VEHICLE", new siteApplianceRequest.OverriddenDetailRequest(selectedCar.getEnergyDistance()), selectedCar.getSiteApplianceUUID(), selectedCar.getLicensePlate()), siteId), new Callback<HAValidationResult>() {
						@Override
						public void onFailure(Call<HAValidationResult> call, Throwable t) {
							FileLogger.showShortToast(SelectCarActivity.this, t.getMessage());
							tracker.send(new HitBuilders.EventBuilder("Error", "Update Car Details").setLabel(t.getMessage()).setValue(siteId).build());
							Bundle bundle = new Bundle();
							bundle.putString("info", t.getMessage());
							bundle.putString("label", "" + siteId);
							analytics.logEvent("Error_Update_Car_Details", bundle);

							showLoading(false);
						}

						@Override
						public void onResponse(Call<HAValidationResult> call, Response<HAValidationResult> response) {
							if (response.isSuccessful()) {
								HAValidationResult result = response.body();
								if (result != null && result.getStatus().equals("PASSED")) {
									setResult(RESULT_OK);
									finish();
								} else {
									FileLogger.showLongToast(SelectCarActivity.this, TranslationManager.getInstance().translate("API_SelreRo_Car_Details_Save_Error"));
									showLoading(false);
								}
							} else {
								FileLogger.showLongToast(SelectCarActivity.this, TranslationManager.getInstance().translate("API_SelreRo_Car_Details_Save_Error"));
								showLoading(false);
								tracker.send(new HitBuilders.EventBuilder("Error", "Update Car Details").setLabel(response.message()).setValue(siteId).build());
								Bundle bundle = new Bundle();
								bundle.putString("info", response.message());
								bundle.putString("label", "" + siteId);
								analytics.logEvent("Error_Update_Car_Details", bundle);
							}
						}
					});
				} else {
					// A new car is sent with the catalogue carId and an empty UUID. On PASSED, the
					// returned id is connected to the charger in the empty-list flow; otherwise
					// the screen closes.
					CallEnqueuer.enqueue(HomeAutomationApiClient.getInstance3().getApiService().saveAppliance(siteId, new siteApplianceRequest(alias, carId, "VEHICLE", new siteApplianceRequest.OverriddenDetailRequest(selectedCar.getEnergyDistance()), "", selectedCar.getLicensePlate())), new Callback<SaveApplianceDetailsResult>() {

						@Override
						public void onFailure(Call<SaveApplianceDetailsResult> call, Throwable t) {
							FileLogger.showShortToast(SelectCarActivity.this, t.getMessage());
							tracker.send(new HitBuilders.EventBuilder("Error", "Update Car Details").setLabel(t.getMessage()).setValue(siteId).build());
							Bundle bundle = new Bundle();
							bundle.putString("info", t.getMessage());
							bundle.putString("label", "" + siteId);
							analytics.logEvent("Error_Update_Car_Details", bundle);

							showLoading(false);
						}

						@Override
						public void onResponse(Call<SaveApplianceDetailsResult> call, Response<SaveApplianceDetailsResult> response) {
							if (response.isSuccessful()) {
								SaveApplianceDetailsResult result = response.body();
								if (result != null && result.getStatus().equals("PASSED")) {
									// The saving toast is skipped in the activation flow.
									if (!isFromActivation)
										FileLogger.showLongToast(SelectCarActivity.this, TranslationManager.getInstance().translate("API_SelreRo_Schedule_Saving_Toast"));
									savedApplianceId = result.getId();
									if (isFromEmptyList) {
										connectCarToCharger(savedApplianceId);
									} else {

										setResult(RESULT_OK);
										finish();
									}
								} else {
									FileLogger.showLongToast(SelectCarActivity.this, TranslationManager.getInstance().translate("API_SelreRo_Car_Details_Save_Error"));
									showLoading(false);
								}
							} else {
								FileLogger.showLongToast(SelectCarActivity.this, TranslationManager.getInstance().translate("API_SelreRo_Car_Details_Save_Error"));
								showLoading(false);
								tracker.send(new HitBuilders.EventBuilder("Error", "Update Car Details").setLabel(response.message()).setValue(siteId).build());
								Bundle bundle = new Bundle();
								bundle.putString("info", response.message());
								bundle.putString("label", "" + siteId);
								analytics.logEvent("Error_Update_Car_Details", bundle);
							}
						}
					});

				}
			}
		});


		// Closes with RESULT_OK without saving anything.
		remindLaterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		});

		// Hands off to the manual car screen with the same site, device and country extras. Its
		// result comes back through onActivityResult under request code 2.
		notListedButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent selectOtherCarIntent = new Intent(SelectCarActivity.this, SelectOtherCarActivity.class);
				selectOtherCarIntent.putExtra("site_id", siteId);
				selectOtherCarIntent.putExtra("selrero_id", selreroId);
				selectOtherCarIntent.putExtra("device_id", deviceId);
				selectOtherCarIntent.putExtra("site_country", siteCountry);
				startActivityForResult(selectOtherCarIntent, 2);

			}
		});
		// Restoring after recreation uses the saved data, and loads from the network only when no
		// data was saved.
		if (savedInstanceState != null) {
			selectedCar = savedInstanceState.getParcelable("selected_car");
			manufacturers = (HashMap<String, CarManufacturer>) savedInstanceState.getSerializable("car_manufacturers");
			manufacturerYears = (List<CarYear>) savedInstanceState.getSerializable("car_manufacturers_years");
			defaultFriendlyName = savedInstanceState.getString("default_friendly_name");
			defaultMilesPerKwh = savedInstanceState.getString("default_miles_per_kwh");
			populateYears(manufacturerYears);
			if (manufacturers != null && selectedCar != null) {
				// A non-zero year means one was picked. It is reselected at its position in the
				// sorted list plus one for the hint row, so the third year lands on index 3.
				if (selectedCar.getManufacturerYear() != 0) {
					boolean isExist = false;
					int finalPosition = 0;
					List<String> yearList = new ArrayList<>();
					for (int i = 0; i < manufacturerYears.size(); i++) {
						yearList.add(manufacturerYears.get(i).getYear());
					}
					Integer year = selectedCar.getManufacturerYear();
					int position = 1;
					for (int i = 0; i < yearList.size(); i++) {
						if (yearList.get(i).equals(String.valueOf(year))) {
							finalPosition = position;
							isExist = true;
							final int finalPosition1 = finalPosition;
							yearSpinner.post(new Runnable() {
								@Override
								public void run() {
									yearSpinner.setSelection(finalPosition1);
								}
							});
							break;
						}
						position++;
					}

					if (!isExist) {
						yearSpinner.post(new Runnable() {
							@Override
							public void run() {
								yearSpinner.setSelection(0);
							}
						});
					}

					// Rebuilding the makes and models lets setMakeAdapter and setModelAdapter
					// reselect the saved make and model from selectedCar.
					populateManufacturers(manufacturers, String.valueOf(selectedCar.getManufacturerYear()));
					populateModels(manufacturers, selectedCar.getManufacturer(), String.valueOf(selectedCar.getManufacturerYear()));
					aliasInput.setText(selectedCar.getAlias());
					// The energy field gets back the text onSaveInstanceState stored, not a
					// recomputed default.
					milesPerKwhInput.setText(String.valueOf(defaultMilesPerKwh));
					contentLayout.setVisibility(View.VISIBLE);
					showLoading(false);

				} else {
					populateYears(manufacturerYears);
					// With no year chosen the lists are filtered by the string "0", so unless the
					// catalogue uses that key, the make list holds only its hint.
					populateManufacturers(manufacturers, String.valueOf(selectedCar.getManufacturerYear()));
					populateModels(manufacturers, selectedCar.getManufacturer(), String.valueOf(selectedCar.getManufacturerYear()));
				}
				contentLayout.setVisibility(View.VISIBLE);
				showLoading(false);
			} else if (manufacturers == null) {
				loadCarModels();
			}
		} else {
			loadCarModels();

		}

		// Editing locks all three spinners however the form was filled; makeListener and
		// modelListener lock them again after they fire.
		if (isEditing) {
			yearSpinner.setSpinnerState(false);
			manufacturerSpinner.setSpinnerState(false);
			modelSpinner.setSpinnerState(false);
		}
		// Every edit shows the reset control. The control is dimmed and unclickable when the text
		// equals the default figure, formatted with at most three decimals rounded down, and
		// active otherwise. For example 12.34567 formats as "12.345", so typing exactly that dims
		// reset.
		milesPerKwhInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				Float defaultDodMax;

				String locale = LocaleProvider.getInstance().getUnitSystem(AppContextHolder.getInstance().getContext());
				if (locale == null || locale.equals("Imperial")) {
					// energyDistance holds the figure scaled by 1000, the same value the reset
					// button writes.
					defaultDodMax = energyDistance;
				} else {
					defaultDodMax = Float.valueOf(energyDistance) * 1.609344F;
				}
				String formatdefaultDodMax = "";
				DecimalFormat df = new DecimalFormat("##.###");
				df.setRoundingMode(RoundingMode.DOWN);

				formatdefaultDodMax = df.format(defaultDodMax);

				// Empty text, or text equal to either translated hint, leaves the reset control
				// unchanged.
				if (getMilesPerKwhText().trim() != null
						&& !getMilesPerKwhText().trim().equals(TranslationManager.getInstance().translate("API_SelreRo_Car_Details_KM_Per_KWh__MAX_25"))
						&& !getMilesPerKwhText().trim().equals(TranslationManager.getInstance().translate("API_SelreRo_Car_Details_Miles_Per_KWh__MAX_25"))
						&& !getMilesPerKwhText().trim().equals("")
				)
					if (getMilesPerKwhText() != null && getMilesPerKwhText().trim().equals(String.valueOf(formatdefaultDodMax))) {

						resetButton.setVisibility(View.VISIBLE);
						resetLabel.setVisibility(View.VISIBLE);
						resetButton.setClickable(false);
						resetButton.setAlpha(.5f);
						resetLabel.setClickable(false);
						resetLabel.setAlpha(.5f);

					} else {

						resetButton.setVisibility(View.VISIBLE);
						resetLabel.setVisibility(View.VISIBLE);
						resetButton.setClickable(true);
						resetButton.setAlpha(1f);
						resetLabel.setClickable(true);
						resetLabel.setAlpha(1f);
					}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});


	}

	/**
	 * Decides from per-device preferences whether to prompt for car details. It returns false once
	 * the don't-notify flag is set and true when either attempt time is missing. Within 30 days of
	 * the first attempt it returns true once a full day has passed since the last attempt. After
	 * those 30 days it needs eight days. Example: first attempt on day 0 and last on day 40 gives
	 * false on day 45 and true on day 49.
	 */
	public static boolean shouldShowCarReminder(Context context, long deviceId) {
		SharedPreferences appPrefs = context.getSharedPreferences("sp_select_car_reminder", Context.MODE_PRIVATE);

		boolean dontNotify = appPrefs.getBoolean("dont_notify_user_" + deviceId, false);
		if (dontNotify) {
			return false;
		}

		long lastAttemptTime = appPrefs.getLong("last_car_details_attempt_" + deviceId, -1);
		long firstAttemptTime = appPrefs.getLong("first_car_details_attempt_" + deviceId, -1);




		Calendar calendar = Calendar.getInstance();
		Date now = new Date();

		// The dates are computed before the -1 check. When a time is missing they are based on the
		// epoch, and the check below returns before they are compared.
		calendar.setTimeInMillis(firstAttemptTime);
		calendar.add(Calendar.DAY_OF_YEAR, 30);
		Date day30 = calendar.getTime();
		calendar.setTimeInMillis(lastAttemptTime);
		calendar.add(Calendar.DAY_OF_YEAR, 1);

		Date dayAfter = calendar.getTime();

		calendar.setTimeInMillis(lastAttemptTime);
		calendar.add(Calendar.DAY_OF_YEAR, 8);


		Date day8 = calendar.getTime();

		if (firstAttemptTime == -1 || lastAttemptTime == -1) {
			return true;
		}


		if (now.before(day30) && now.after(dayAfter)) {
			return true;
		}
		if (now.after(day30) && now.after(day8))
			return true;

		return false;
	}

	/**
	 * Never returns null, so callers can trim the result directly.
	 */
	public String getAliasText() {
		if (aliasInput.getText() != null)
			return aliasInput.getText().toString();
		return "";
	}

	/**
	 * Returns the raw field text, or null when the field has no Editable.
	 */
	public String getMilesPerKwhText() {
		if (milesPerKwhInput.getText() != null)
			return milesPerKwhInput.getText().toString();
		return null;
	}

	public String getLicensePlateText() {
		if (licensePlateInput.getText() != null)
			return licensePlateInput.getText().toString();
		return null;
	}


	/**
	 * Removes, in place, entries whose manufacturer equals "Default" exactly.
	 */
	public void removeDefaultAppliances(List<Appliance> list) {

		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getManufacturer().equals("Default"))
				list.remove(list.get(i));
		}
	}

	/**
	 * Prefills the form from an existing appliance. It copies the car into selectedCar and
	 * originalAppliance, selects its year, locks all spinners, and writes the alias, energy figure
	 * and plate into the inputs. In the activation flow it sets RESULT_OK and finishes first, but
	 * does not return, so the remaining steps still run.
	 */
	public void fillCarDetails(Appliance car) {
		String locale = LocaleProvider.getInstance().getUnitSystem(AppContextHolder.getInstance().getContext());
		boolean isImperial = locale == null || locale.equals("Imperial");

		if (car != null) {

			if (isFromActivation) {
				setResult(RESULT_OK);
				finish();
			}
			selectedCar = new Appliance(car);
			originalAppliance = new Appliance(car);
			if (selectedCar.getManufacturerYear() != null) {
				List<String> yearList = new ArrayList<>();
				for (int i = 0; i < manufacturerYears.size(); i++) {
					yearList.add(manufacturerYears.get(i).getYear());
				}
				Integer year = selectedCar.getManufacturerYear();
				int position = 1;
				boolean isExist = false;

				// The spinner index is the year's position in the sorted manufacturerYears plus
				// one for the hint row; a year that is missing falls back to the hint.
				for (int i = 0; i < yearList.size(); i++) {
					if (yearList.get(i).equals(String.valueOf(year))) {
						final int finalPosition = position;
						isExist = true;
						yearSpinner.post(new Runnable() {
							@Override
							public void run() {
								yearSpinner.setSelection(finalPosition);
							}
						});
						break;

					}
					position++;
				}

				if (!isExist) {
					yearSpinner.post(new Runnable() {
						@Override
						public void run() {
							yearSpinner.setSelection(0);
						}
					});
				}
			}
			// The figure is kept times 1000, like the catalogue value in modelListener, so reset
			// and the text watcher treat loaded cars the same way.
			energyDistance = car.getEnergyDistance();
			energyDistance = energyDistance * 1000;


			manufacturerSpinner.setSpinnerState(false);
			yearSpinner.setSpinnerState(false);
			modelSpinner.setSpinnerState(false);



			defaultFriendlyName = selectedCar.getAlias();
			// An alias of "default" in any case is cleared and the lists are rebuilt for the car's
			// year with an empty make. That leaves the model list with only its hint, and
			// populateYears(null) empties the year spinner.
			if (defaultFriendlyName.equalsIgnoreCase("default")) {
				defaultFriendlyName = "";
				populateManufacturers(manufacturers, String.valueOf(car.getManufacturerYear()));
				populateModels(manufacturers, "", String.valueOf(car.getManufacturerYear()));
				populateYears(null);
			}
			// The field shows the stored figure times 1000; for example 0.5 gives "500.0".
			defaultMilesPerKwh = String.valueOf(selectedCar.getEnergyDistance() * 1000);
			if (defaultMilesPerKwh == null) {
				defaultMilesPerKwh = "0.0";
				populateManufacturers(manufacturers, String.valueOf(car.getManufacturerYear()));
				populateModels(manufacturers, "", String.valueOf(car.getManufacturerYear()));
				populateYears(null);
			}

			aliasInput.setText(defaultFriendlyName);
			selectedAlias = defaultFriendlyName;
			if (spinnersLocked) {
				manufacturerSpinner.setSpinnerState(false);
				yearSpinner.setSpinnerState(false);
				modelSpinner.setSpinnerState(false);
			}
			if (selectedCar.getLicensePlate() != null) {
				licensePlate = selectedCar.getLicensePlate();

			}


			// Metric users see the figure times 1.609344, the inverse of the 0.6213712 applied
			// when saving; for example "500.0" becomes about 804.67.
			if (!isImperial)
				defaultMilesPerKwh = String.valueOf(Float.valueOf(defaultMilesPerKwh) * 1.609344F);
			milesPerKwhInput.setText(defaultMilesPerKwh);

			licensePlateInput.setText(licensePlate);
		}
	}


	/**
	 * The toolbar's up arrow goes through onBackPressed, so it is ignored in the activation flow
	 * too.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Copies the current alias into selectedCar and the energy text into defaultMilesPerKwh, then
	 * saves them with the catalogue and the year list. This lets onCreate rebuild the form without
	 * a network call.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// An empty alias is saved as null rather than as an empty string.
		selectedCar.setAlias(getAliasText().equals("") ? null : getAliasText());
		defaultMilesPerKwh = getMilesPerKwhText().trim();
		outState.putParcelable("selected_car", selectedCar);
		outState.putSerializable("car_manufacturers_years", (Serializable) manufacturerYears);
		outState.putSerializable("car_manufacturers", manufacturers);
		outState.putString("default_friendly_name", defaultFriendlyName);
		outState.putString("default_miles_per_kwh", defaultMilesPerKwh);
		outState.putString("default_license_plate", defaultLicensePlate);
	}
}
