/*
 * Fills a list with one feature's notification types, taken from the intent, and hands it to
 * NotificationsSettingsAdapter together with the site id and the user's email; the adapter then
 * handles the rows and their toggles. A missing feature leaves an empty title and an empty list
 * instead of failing.
 */
package com.evnelio.common.ui.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evnelio.common.models.NotificationsSettingsFeature;
import com.solaregde.apps.monitoring.R;

import java.util.ArrayList;
import java.util.List;

import app.dashboard.charts3.LocaleProvider;
import app.dashboard.charts3.TranslationManager;
import app.ui.adapters.NotificationsSettingsAdapter;

/**
 * The notification types of one feature (extras "site_id" and "feature", as the
 * NotificationsSettingsAdapter row that opens it passes them), each with its own toggle.
 */
public class NotificationsSettingsInnerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications_settings_inner);

        NotificationsSettingsFeature feature = (NotificationsSettingsFeature) getIntent().getSerializableExtra("feature");
        // Falls back to 0 when no site id was passed.
        long siteId = getIntent().getLongExtra("site_id", 0);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView title = toolbar.findViewById(R.id.toolbar_title);
        // The feature's title key is translated through getString.
        title.setText(feature != null ? TranslationManager.getInstance().getString(feature.getTitleKey()) : "");

        // The adapter takes a List<Object>, so the types are copied into a fresh list; a null type
        // list leaves it empty.
        List<Object> items = new ArrayList<>();
        if (feature != null && feature.getTypes() != null) {
            items.addAll(feature.getTypes());
        }
        NotificationsSettingsAdapter adapter = new NotificationsSettingsAdapter(this, items, siteId,
                LocaleProvider.getInstance().getUserEmail(this));
        if (feature != null) {
            // The feature id is set only when a feature arrived, so without one the adapter keeps
            // whatever id it starts with.
            adapter.setFeatureId(feature.getFeatureId());
        }
        RecyclerView list = findViewById(R.id.notification_types_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up is handled as back, so it closes this screen.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
