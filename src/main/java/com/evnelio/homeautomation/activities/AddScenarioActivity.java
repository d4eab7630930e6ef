/*
 * Edits one Scenario (its name, icon and list of operations) and hands it back to the caller as a
 * parcelable "scenario" result. onCreate takes the scenario from saved state or from the launching
 * intent, and edit mode means the intent carried one. refreshViews then copies the scenario into
 * the views. Sub-screens for actions (request 123), icon (124) and location automation (125) are
 * started for result, and onActivityResult writes their output into the shared scenario field
 * before redrawing. In edit mode a new operations list is also posted to the server at once, and
 * scenarioChanged then makes the back button return the scenario instead of cancelling.
 */
package com.evnelio.homeautomation.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.evnelio.common.api.MainApiClient;
import com.evnelio.common.models.HAValidationResult;
import com.evnelio.common.models.Scenario;
import com.evnelio.common.models.response.CreateScenarioResponse;
import com.evnelio.common.utils.UiUtils;

import java.util.ArrayList;

import api.HomeAutomationApiClient;

import compat.ContextColors;

import core.AppContextHolder;

import res.ColorRes;
import res.DrawableRes;
import res.IdRes;
import res.LayoutRes;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import app.dashboard.charts3.NetworkChecker;
import app.dashboard.charts3.TranslationManager;

public class AddScenarioActivity extends AppCompatActivity {

    private ImageButton backButton;
    private TextView toolbarTitle;
    private Button saveButton;
    private EditText nameInput;
    private LinearLayout actionsRow;
    private TextView actionCountText;
    private TextView onListText;
    private TextView offListText;

    private LinearLayout locationAutomationRow;
    private TextView locationAutomationHint;

    private FrameLayout iconContainer;
    private ImageView iconImage;
    private TextView iconPlaceholder;
    private Button deleteButton;
    private ProgressBar progressBar;

    /**
     * Site the scenario belongs to; it is forwarded to the action and icon screens and to
     * createScenario, and it is -1 when the launching intent has none.
     */
    private long siteId;

    /**
     * Working copy shared by every handler; it must be non-null before any name text is set,
     * because setting the text fires the name watcher, which reads it.
     */
    private Scenario scenario;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * True when the launching intent carried a scenario; it shows the delete button, picks the
     * analytics event name and makes action changes post to the server.
     */
    private boolean editMode;
    /**
     * Static, so every instance shares it; setupToolbar sets it from the app package and
     * updateSaveButton uses it as the enabled text colour.
     */
    private static int accentColor = ColorRes.accent_secondary;

    /**
     * Set only after an edited action list has been posted; it makes onBackPressed return the
     * scenario with RESULT_OK rather than RESULT_CANCELED.
     */
    private boolean scenarioChanged = false;

    /**
     * Enables the location automation row only when the scenario has at least one operation and
     * the name field is not empty; unlike updateSaveButton, no icon is required. When disabled,
     * the click listener is removed as well as the row being dimmed, so taps do nothing.
     */
    private void updateLocationAutomationRow() {
        boolean enabled = scenario.getScenarioOperations() != null
                && !scenario.getScenarioOperations().isEmpty()
                && !nameInput.getText().toString().isEmpty();

        if (enabled) {
            locationAutomationRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(AddScenarioActivity.this, CreateLocationAutomationActivity.class);
                    // Uses request code 125, distinct from the actions screen (123) and the icon
                    // screen (124).
                    startActivityForResult(intent, 125);
                }
            });
            locationAutomationRow.setAlpha(1.0f);
            locationAutomationRow.setBackgroundColor(getResources().getColor(ColorRes.accent_primary));
            locationAutomationHint.setVisibility(View.VISIBLE);
        } else {
            locationAutomationRow.setOnClickListener(null);
            locationAutomationRow.setAlpha(0.5f);
            locationAutomationRow.setBackgroundColor(getResources().getColor(ColorRes.disabled_background));
            locationAutomationHint.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a toast in every case, using the first error message's code when the body carries one.
     * The analytics event is logged in every case with the HTTP status message.
     */
    private void handleSaveError(Response<? extends HAValidationResult> response, String event) {
        // HTTP status message from the response line; it goes to analytics, not into the toast.
        String msg = response.message();
        if (response.body() != null && response.body().getErrorMessages() != null && !response.body().getErrorMessages().isEmpty()) {
            String message = TranslationManager.getInstance().translate("API_Error_Something_Went_Wrong");
            // Only the first error message is used; when its code is null, the generic text set
            // just above is kept.
            if (response.body().getErrorMessages().get(0).getMessageCode() != null) {
                message = TranslationManager.getInstance().format("API_Error_Something_Went_Wrong_With_Error_Code__MAX_70", response.body().getErrorMessages().get(0).getMessageCode() + "");
            }
            Toast.makeText(AddScenarioActivity.this, message, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(AddScenarioActivity.this, TranslationManager.getInstance().translate("API_Error_Something_Went_Wrong"), Toast.LENGTH_SHORT).show();
        }
        Bundle analyticsBundle = new Bundle();
        analyticsBundle.putString("info", msg);
        mFirebaseAnalytics.logEvent(event, analyticsBundle);
    }

    /**
     * Keeps the toolbar title, location row and save button in step with the name. It is
     * registered in bindViews before setupToolbar assigns toolbarTitle and saveButton, and the
     * callback only reads them on later text changes.
     */
    private void setupNameWatcher() {
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int before, int count) { }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable editable) {
                // An empty name shows the translated default name in the title, the same default
                // that the save button writes into the scenario.
                if (editable.toString().isEmpty()) {
                    toolbarTitle.setText(TranslationManager.getInstance().translate("API_Scenarios_Scenario_Default_Name__MAX_20"));
                } else {
                    toolbarTitle.setText(editable);
                }
                updateLocationAutomationRow();
                updateSaveButton();
            }
        });
    }

    private void setupToolbar() {
        // Toolbar layout, status bar colour and accent colour depend on the host app's package
        // name; the accent chosen here later colours an enabled save button.
        boolean isHomeowner = AppContextHolder.getInstance().getContext().getPackageName().equals("com.evnelio.homeowner");
        ViewStub stub = findViewById(IdRes.toolbar_stub);
        if (isHomeowner) {
            stub.setLayoutResource(LayoutRes.toolbar_homeowner);
            getWindow().setStatusBarColor(ContextColors.getColor(this, ColorRes.homeowner_status_bar));
            accentColor = ColorRes.accent_primary;
        } else {
            stub.setLayoutResource(LayoutRes.toolbar_default);
            accentColor = ColorRes.accent_secondary;
        }
        // The layout resource must be chosen before inflate, and the toolbar's own views only
        // exist afterwards, so the lookups below must follow this call.
        stub.inflate();

        Toolbar toolbar = findViewById(IdRes.toolbar);
        backButton = findViewById(IdRes.toolbar_back_button);
        toolbarTitle = findViewById(IdRes.toolbar_title);
        saveButton = findViewById(IdRes.toolbar_save_button);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // updateSaveButton also makes the button unclickable, but this check still blocks
                // saving with no operations; the icon is not checked here.
                if (scenario.getScenarioOperations() != null && !scenario.getScenarioOperations().isEmpty()) {
                    Bundle analyticsBundle = new Bundle();
                    mFirebaseAnalytics.logEvent(editMode ? "Scenarios_Edit_Scenario" : "Scenarios_Create_Scenario", analyticsBundle);
                    // An empty name is replaced by the translated default name before the scenario
                    // is returned.
                    scenario.setScenarioName(nameInput.getText().toString().isEmpty() ?
                            TranslationManager.getInstance().translate("API_Scenarios_Scenario_Default_Name__MAX_20") :
                            nameInput.getText().toString());
                    Intent intent = new Intent();
                    intent.putExtra("scenario", scenario);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    Toast.makeText(AddScenarioActivity.this,
                            TranslationManager.getInstance().translate("API_Scenarios_Actions_Error_No_Actions_Set__MAX_70"),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Routing through onBackPressed makes the toolbar back button return the same
                // result as the system back key.
                onBackPressed();
            }
        });
    }

    /**
     * Looks up the views, sets translated labels and wires the click handlers; it must run after
     * setContentView and before refreshViews, which uses the fields it assigns.
     */
    private void bindViews() {
        nameInput = findViewById(IdRes.scenario_name_input);
        actionsRow = findViewById(IdRes.actions_row);
        actionCountText = findViewById(IdRes.actions_count);
        onListText = findViewById(IdRes.on_list_text);
        offListText = findViewById(IdRes.off_list_text);

        LinearLayout durationHint = findViewById(IdRes.duration_hint);
        locationAutomationRow = findViewById(IdRes.location_automation_row);
        TextView locationAutomationTitle = findViewById(IdRes.location_automation_title);
        locationAutomationHint = findViewById(IdRes.location_automation_hint);
        TextView locationAutomationSubtitle = findViewById(IdRes.location_automation_subtitle);

        progressBar = findViewById(IdRes.progress_bar);
        iconContainer = findViewById(IdRes.icon_container);
        iconImage = findViewById(IdRes.icon_image);
        iconPlaceholder = findViewById(IdRes.icon_placeholder);
        TextView actionsHeader = findViewById(IdRes.actions_header);
        deleteButton = findViewById(IdRes.delete_button);

        nameInput.setHint(TranslationManager.getInstance().translate("API_Scenarios_Scenario_Name_Hint__MAX_30"));
        actionsHeader.setText(TranslationManager.getInstance().translate("API_Scenarios_Actions_Title__MAX_20"));
        iconPlaceholder.setText(TranslationManager.getInstance().translate("API_Scenarios_Select_Icon__MAX_15"));
        deleteButton.setText(TranslationManager.getInstance().translate("API_Scenarios_Delete_Scenario__MAX_30"));

        setupNameWatcher();
        setupToolbar();

        actionsRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AddScenarioActivity.this, AddScenarioActionsActivity.class);
                intent.putExtra("site_id", siteId);
                // The current operations are passed so the actions screen starts from them; its
                // reply is read back under the same extra name.
                intent.putParcelableArrayListExtra("scenario_actions", (ArrayList) scenario.getScenarioOperations());
                startActivityForResult(intent, 123);
            }
        });

        iconContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AddScenarioActivity.this, SelectScenarioIconActivity.class);
                intent.putExtra("site_id", siteId);
                // Passes the current icon name under the same key that the picker's reply is read
                // from in onActivityResult.
                intent.putExtra("selected_icon", scenario.getIconName());
                startActivityForResult(intent, 124);
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(AddScenarioActivity.this);
                builder.setMessage(TranslationManager.getInstance().translate("API_Scenarios_Delete_Confirmation__MAX_50"))
                        .setPositiveButton(TranslationManager.getInstance().translate("API_Delete"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Deletion is signalled only by the custom result code 199 with no
                                // data; the scenario itself is not sent back.
                                setResult(199);
                                finish();
                            }
                        })
                        .setNegativeButton(TranslationManager.getInstance().translate("API_Cancel"), null);
                builder.create().show();
            }
        });
    }

    /**
     * Copies the scenario into every view. Setting the name text fires the name watcher, which
     * refreshes the title, location row and save button. Callers that need to keep a typed name
     * must save it first and set it back afterwards, as onActivityResult does.
     */
    private void refreshViews() {
        deleteButton.setVisibility(editMode ? View.VISIBLE : View.GONE);

        nameInput.setText(scenario.getScenarioName());
        loadIcon(scenario.getIconName());

        // On and off lists come from the scenario as HTML strings, and each is hidden when its
        // string is empty.
        if (!scenario.getOnListAsString().isEmpty()) {
            onListText.setText(Html.fromHtml(scenario.getOnListAsString()));
            onListText.setVisibility(View.VISIBLE);
        } else {
            onListText.setVisibility(View.GONE);
        }

        if (!scenario.getOffListAsString().isEmpty()) {
            offListText.setText(Html.fromHtml(scenario.getOffListAsString()));
            offListText.setVisibility(View.VISIBLE);
        } else {
            offListText.setVisibility(View.GONE);
        }

        boolean noActions = scenario.getScenarioOperations() == null || scenario.getScenarioOperations().isEmpty();
        // A null or empty list shows the translated "none" text in the empty_value_text colour;
        // three operations show as "3".
        actionCountText.setText(noActions ? TranslationManager.getInstance().translate(TranslationManager.smartHomeAccessListNone)
                : String.valueOf(scenario.getScenarioOperations().size()));
        actionCountText.setTextColor(getResources().getColor(noActions ? ColorRes.empty_value_text : ColorRes.value_text));

        updateLocationAutomationRow();
    }

    /**
     * Posted so that it runs after the current layout and focus work; moving focus to the
     * focus_holder view leaves the name field unfocused when an existing scenario is opened.
     */
    private void clearNameFocus() {
        nameInput.post(new Runnable() {
            @Override
            public void run() {
                nameInput.clearFocus();
                findViewById(IdRes.focus_holder).requestFocus();
            }
        });
    }

    /**
     * An empty name shows the placeholder text, and INVISIBLE rather than GONE keeps the hidden
     * view's space. A name found in the icons map is loaded by Picasso; an unknown name or a null
     * map gets the placeholder drawable.
     */
    private void loadIcon(String iconName) {
        if (!TextUtils.isEmpty(iconName)) {
            iconPlaceholder.setVisibility(View.INVISIBLE);
            iconImage.setVisibility(View.VISIBLE);
            if (Scenario.icons != null && Scenario.icons.containsKey(iconName)) {
                // The icon URL is the API base URL passed through UiUtils.replaceLast with "/" and
                // "", followed by the path the icons map holds for this name.
                String baseUrl = UiUtils.replaceLast(HomeAutomationApiClient.getInstance3().baseUrl, "/", "");
                String iconUrl = baseUrl + Scenario.icons.get(iconName);
                MainApiClient.getPicasso()
                        .load(iconUrl)
                        .placeholder(DrawableRes.scenario_icon_placeholder)
                        .fit().centerInside()
                        .into(iconImage);
            } else {
                iconImage.setImageResource(DrawableRes.scenario_icon_placeholder);
            }
        } else {
            iconPlaceholder.setVisibility(View.VISIBLE);
            iconImage.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Focuses the field, puts the cursor after the last character, and asks for the soft keyboard
     * 100 ms later so that the request comes after the focus change.
     */
    private void focusAndShowKeyboard(final EditText editText) {
        editText.requestFocus();
        editText.setSelection(editText.getText().length());
        editText.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 100);
    }

    /**
     * Enabled only when the name is non-empty, an icon is set and at least one operation exists; a
     * named scenario with two operations but no icon stays disabled. Disabled means the
     * disabled_text colour and setClickable(false).
     */
    public void updateSaveButton() {
        boolean enabled = !nameInput.getText().toString().isEmpty()
                && scenario.getIconName() != null
                && scenario.getScenarioOperations() != null
                && !scenario.getScenarioOperations().isEmpty();
        if (enabled) {
            saveButton.setTextColor(getResources().getColor(accentColor));
            saveButton.setClickable(true);
        } else {
            saveButton.setTextColor(getResources().getColor(ColorRes.disabled_text));
            saveButton.setClickable(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Actions screen: the list is replaced only on RESULT_OK with the extra present, but the
        // save button and focus are updated for any result code.
        if (requestCode == 123) {
            if (resultCode == RESULT_OK && data.hasExtra("scenario_actions")) {
                ArrayList operations = data.getParcelableArrayListExtra("scenario_actions");
                scenario.setScenarioOperations(operations);

                // refreshViews resets the name field from the scenario, so the typed name is kept
                // here and restored so that unsaved edits are not lost.
                String currentName = nameInput.getText().toString();
                refreshViews();
                nameInput.setText(currentName);

                // In edit mode the new list is posted straight away with createScenario;
                // scenarioChanged is set before the reply arrives, so leaving returns the scenario
                // even if the request fails.
                if (editMode) {
                    progressBar.setVisibility(View.VISIBLE);
                    scenarioChanged = true;
                    HomeAutomationApiClient.getInstance3().getApiService().createScenario(siteId, scenario)
                            .enqueue(new Callback<CreateScenarioResponse>() {
                        @Override
                        public void onResponse(Call<CreateScenarioResponse> call, Response<CreateScenarioResponse> response) {
                            progressBar.setVisibility(View.GONE);
                            // Only failures are reported; a successful reply just hides the
                            // progress bar.
                            if (!response.isSuccessful()) {
                                handleSaveError(response, "Error_Post_Scenario");
                            }
                        }

                        @Override
                        public void onFailure(Call<CreateScenarioResponse> call, Throwable throwable) {
                            progressBar.setVisibility(View.GONE);
                            Bundle analyticsBundle = new Bundle();
                            analyticsBundle.putString("info", throwable.getMessage());
                            mFirebaseAnalytics.logEvent("Error_Post_Scenario", analyticsBundle);
                            // A lost connection is told apart from other failures by checking
                            // connectivity when the failure arrives.
                            if (!NetworkChecker.getInstance().isConnected(AppContextHolder.getInstance().getContext())) {
                                Toast.makeText(AddScenarioActivity.this,
                                        TranslationManager.getInstance().translate("API_List_No_Internet_Connection"),
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(AddScenarioActivity.this,
                                        TranslationManager.getInstance().translate("API_Error_Something_Went_Wrong"),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
            updateSaveButton();
            clearNameFocus();
        } else if (requestCode == 124 && resultCode == RESULT_OK) {
            scenario.setIconName(data.getStringExtra("selected_icon"));
            String currentName = nameInput.getText().toString();
            if (TextUtils.isEmpty(currentName)) {
                currentName = data.getStringExtra("selected_icon_name");
            }
            String finalName = currentName;

            refreshViews();
            nameInput.setText(finalName);
            // The keyboard is shown so that the name can be adjusted right after an icon is
            // picked.
            focusAndShowKeyboard(nameInput);
            updateSaveButton();
        }
    }

    @Override
    public void onBackPressed() {
        // Returns the scenario only when an edit has already been posted; otherwise the caller
        // sees a cancel, and unsaved changes are dropped.
        if (scenarioChanged) {
            Intent intent = new Intent();
            intent.putExtra("scenario", scenario);
            setResult(RESULT_OK, intent);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the homeowner app locks phones to portrait; tablets and other packages keep the
        // default orientation.
        boolean isTablet = UiUtils.isTablet(AppContextHolder.getInstance().getContext());
        boolean isHomeowner = AppContextHolder.getInstance().getContext().getPackageName().equals("com.evnelio.homeowner");
        if (isHomeowner) {
            setRequestedOrientation(isTablet ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(LayoutRes.activity_add_scenario);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // bindViews runs before the scenario is known; its handlers only read the scenario on a
        // later click or text change.
        bindViews();

        if (savedInstanceState != null) {
            scenario = savedInstanceState.getParcelable("scenario");
            // Saved state restores all four fields under the keys written in onSaveInstanceState,
            // so edit mode keeps its stored value rather than being worked out again.
            editMode = savedInstanceState.getBoolean("is_edit_mode");
            siteId = savedInstanceState.getLong("site_id");
            scenarioChanged = savedInstanceState.getBoolean("scenario_changed");
        } else {
            scenario = getIntent().getParcelableExtra("scenario");
            siteId = getIntent().getLongExtra("site_id", -1L);
            editMode = scenario != null;
        }

        // A new scenario gets an empty object and the keyboard for naming it; an existing one is
        // shown with focus cleared so that no keyboard appears.
        if (scenario == null) {
            scenario = new Scenario();
            refreshViews();
            focusAndShowKeyboard(nameInput);
        } else {
            refreshViews();
            clearNameFocus();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("scenario", scenario);
        outState.putBoolean("is_edit_mode", editMode);
        outState.putLong("site_id", siteId);
        outState.putBoolean("scenario_changed", scenarioChanged);
    }
}
