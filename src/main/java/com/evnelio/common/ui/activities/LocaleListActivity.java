/*
 * Shows the known locales in a list, with one of them marked as chosen, and reports any change to
 * the caller when the screen is left. The initial mark comes from the intent extra, or after
 * recreation from the saved state under the same key. originalLocale always holds the intent
 * value, so the comparison on leaving is against what the caller sent. The adapter owns the
 * current pick, and both the back and up actions end in onBackPressed, which sets the result and
 * finishes.
 */
package com.evnelio.common.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.solaregde.apps.monitoring.R;

import app.dashboard.charts3.TranslationManager;
import app.ui.adapters.LocaleAdapter;

/**
 * Lists the locales last synced into TranslationManager (UserDataSync.syncLocales runs before
 * this screen opens) and marks the one passed in "key_chosen_locale". Leaving returns RESULT_OK
 * with the picked locale code when it differs from the one on entry; otherwise RESULT_CANCELED.
 */
public class LocaleListActivity extends AppCompatActivity {

    /**
     * One key names the incoming extra, the saved-state entry and the result extra.
     */
    private static final String KEY_CHOSEN_LOCALE = "key_chosen_locale";

    private LocaleAdapter adapter;
    private String originalLocale;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_locale_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Translations are loaded before the translate call below, so the title resolves.
        TranslationManager.getInstance().ensureTranslations(getApplicationContext());
        TextView title = toolbar.findViewById(R.id.toolbar_title);
        title.setVisibility(View.VISIBLE);
        title.setText(TranslationManager.getInstance().translate("API_Configuration_Locale"));

        originalLocale = getIntent().getStringExtra(KEY_CHOSEN_LOCALE);
        // After recreation the saved pick wins over the intent, so a choice made before rotation
        // is not lost.
        String selected = state != null && state.containsKey(KEY_CHOSEN_LOCALE) ? state.getString(KEY_CHOSEN_LOCALE) : originalLocale;

        adapter = new LocaleAdapter(this, selected, TranslationManager.getInstance().getLocaleInfos());
        ListView list = findViewById(R.id.locale_list);
        list.setAdapter(adapter);
    }

    @Override
    public void onBackPressed() {
        String selected = adapter.getSelectedCode();
        // A null pick, or the same code as on entry, counts as no change; entering with "en" and
        // leaving with "en" gives RESULT_CANCELED.
        if (selected != null && !selected.equals(originalLocale)) {
            Intent result = new Intent();
            result.putExtra(KEY_CHOSEN_LOCALE, selected);
            setResult(RESULT_OK, result);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the adapter's current mark, which onCreate reads back ahead of the intent extra.
        outState.putString(KEY_CHOSEN_LOCALE, adapter.getSelectedCode());
        super.onSaveInstanceState(outState);
    }
}
