/*
 * Provides a search screen that hosts a site list fragment. Typed queries either filter that list
 * or, for users flagged in preferences, fetch one site by number through an "id:" query. onCreate
 * reads the flag, wires the text field, clear button and editor action, then puts the fragment in
 * place. Every search path ends in onSiteSelected. When the screen was started with the
 * widget-selection extra, it returns the chosen field to the caller; otherwise it opens site
 * detail. onActivityResult resets several shared singletons after any returned result.
 */
package com.evnelio.monitor.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import api.NorvoMex;

import app.norvomex.NorvoMexSheet;

import com.evnelio.common.api.ApiRequestTracker;
import com.evnelio.common.api.MainApiClient;
import com.evnelio.common.models.LowCostSingleton;
import com.evnelio.common.models.SolarField;
import com.evnelio.common.models.SolarSite;
import com.solaregde.apps.monitoring.R;

import compat.ContextColors;

import app.layout.builder.LayoutManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SearchActivity extends AppCompatActivity implements SiteListFragment.Callbacks {
    private Toolbar toolbar;
    private EditText searchInput;
    private ImageView clearButton;
    private boolean evneLioUser = false;
    private SiteListFragment siteListFragment;
    /**
     * Event times of the latest volume-down and volume-up presses, compared in onKeyDown; both
     * start at 0.
     */
    private long volumeUpTime = 0;
    private long volumeDownTime = 0;

    //region AppCompatActivity implementation
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 2, result 100 or 101 and non-null data open the detail; the resets
        // below run for every result that arrives here.
        if (requestCode == 2 && (resultCode == 100 || resultCode == 101) && data != null) {
            //open site detail
            SolarField solarField = data.getParcelableExtra("solar_field");
            SiteListActivity.openSiteDetail(this, solarField);
        }
        //reset globals
        LowCostSingleton.getInstance().init(null);
        ApiRequestTracker.getInstance().clear();
        LayoutManager.getInstance().reset();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        searchInput = findViewById(R.id.search_input);
        clearButton = findViewById(R.id.search_clear_input);
        SharedPreferences mPreferences = getSharedPreferences("user_type", MODE_PRIVATE);
        evneLioUser = mPreferences.getBoolean("is_evnelio_user", false);
        setupSearch();
        showSiteList();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When the debugger flag is off, every key goes straight to the default handling.
        if (!NorvoMex.debuggerActive) {
            return super.onKeyDown(keyCode, event);
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                volumeDownTime = event.getEventTime();
            } else {
                volumeUpTime = event.getEventTime();
            }
            // Example: volume-down at 10200 ms and volume-up at 10450 ms give an elapsed time of
            // 250, which is at most 500, so the sheet opens. The first press after start compares
            // against 0, so it normally exceeds 500.
            long elapsed = Math.abs(volumeUpTime - volumeDownTime);
            if (elapsed <= 500) {
                NorvoMexSheet.showSheet(getSupportFragmentManager());
                // Returns false without passing the key to the superclass, so this press gets no
                // default volume handling.
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow simply closes the search screen.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //no menu items are inflated
        return true;
    }

    //endregion

    //region SiteListFragment.Callbacks implementation
    @Override
    public void onSiteSelected(long siteId, SolarField solarField, boolean showHeader) {
        // A null field is ignored, so no result is set and no detail screen opens.
        if (solarField == null) {
            return;
        }
        // Only the presence of this extra matters. The launching intent is reused as the result
        // and carries the field under "solar_field", the same key onActivityResult reads.
        if (getIntent().hasExtra("is widget selection")) {
            //set result
            Intent intent = getIntent();
            intent.putExtra("solar_field", solarField);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            SiteListActivity.openSiteDetail(this, solarField);
        }
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }
    //endregion

    //region Instance functions
    private void setupClearIcon() {
        Drawable clearIcon = DrawableCompat.wrap(ContextColors.getDrawable(this, R.drawable.ic_clear));
        DrawableCompat.setTint(clearIcon, ContextColors.getColor(this, R.color.text_secondary));
        clearButton.setImageDrawable(clearIcon);
    }

    private void setupSearch() {
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // INVISIBLE keeps the button's space in the layout. Emptying the field also resets
                // the fragment's search, so deleting text by hand restores the full list without
                // pressing the action key.
                clearButton.setVisibility(s.length() == 0 ? View.INVISIBLE : View.VISIBLE);
                if (s.length() == 0) {
                    siteListFragment.clearSearch();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The text is trimmed before the checks. Blank text clears the search, while one
                // or two characters are consumed but ignored; for example "ab" does nothing.
                String searchText = v.getText().toString().trim();
                if (searchText.isEmpty()) {
                    siteListFragment.clearSearch();
                    // Setting null empties the field, which fires onTextChanged with length 0 and
                    // calls clearSearch a second time.
                    searchInput.setText(null);
                    return true;
                }
                if (searchText.length() < 3) {
                    return true;
                }
                // The keyboard is hidden only for queries that are actually run, with 3 or more
                // characters.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                //check for optional query input
                if (evneLioUser && searchText.matches("^id:[0-9]+")) {
                    // matches needs the whole text to fit, so "id:42" qualifies but "id:42x" falls
                    // through to a normal search. For "id:42" the site id is 42 and the string
                    // "42" is sent to the service.
                    final Long siteId = Long.parseLong(searchText.substring(3));
                    Call<SolarSite> call = MainApiClient.getInstance().getSiteDataService().getSiteById(searchText.substring(3));
                    call.enqueue(new Callback<SolarSite>() {
                        @Override
                        public void onResponse(Call<SolarSite> call, Response<SolarSite> response) {
                            // Unsuccessful responses, empty bodies and failures end silently with
                            // no feedback to the user.
                            if (response.isSuccessful()) {
                                if (response.body() != null) {
                                    SolarSite solarSite = response.body();
                                    // Builds a list-style field from the site's name, peak power,
                                    // image and location parts, with an empty first argument.
                                    SolarField solarField = new SolarField("", solarSite.getName(),
                                            solarSite.getPeakPower(),
                                            solarSite.getFieldImageUrl(),
                                            solarSite.getLocation().getCountry(),
                                            solarSite.getLocation().getState(),
                                            solarSite.getLocation().getCity(),
                                            solarSite.getLocation().getZipCode(),
                                            solarSite.getLocation().getAddressLine1());
                                    solarField.setSiteId(siteId);
                                    // Routing through onSiteSelected gives the id lookup the same
                                    // widget-result and detail behaviour as tapping a list row.
                                    onSiteSelected(siteId, solarField, false);
                                }
                            }

                        }

                        @Override
                        public void onFailure(Call<SolarSite> call, Throwable t) {

                        }
                    });
                } else {
                    // Every other query of 3 or more characters, including "id:" text from users
                    // without the flag, is handed to the fragment.
                    siteListFragment.setSearchQuery(searchText);
                }
                return true;
            }
        });
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text triggers the watcher above, which hides this button and resets
                // the search; the keyboard is then reopened on the field.
                searchInput.setText(null);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(searchInput, 0);
            }
        });
        setupClearIcon();
        searchInput.requestFocus();
        // Together with requestFocus, this opens the keyboard as soon as the screen appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    private void showSiteList() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // replace swaps out whatever fragment is in the container. The field is assigned after
        // setupSearch has attached its listeners, which only use it once the user types.
        siteListFragment = SiteListFragment.newInstance(true);
        transaction.replace(R.id.site_list, siteListFragment);
        transaction.commit();
    }
    //endregion
}
